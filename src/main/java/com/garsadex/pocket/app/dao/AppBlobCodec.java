/*
 * Converts an App's object fields to and from byte arrays with ObjectSerializer, one pair of
 * fields for each kind: built-in info, web info, H5 info, icon attachment and third-party info.
 * decodeBlobs fills the object fields from the arrays, and encodeBlobs does the reverse. Each pair
 * is handled on its own: a null source is skipped and leaves the target unchanged, and a failure
 * prints its stack trace and leaves that target untouched while the remaining pairs still run.
 */
package com.garsadex.pocket.app.dao;

import com.garsadex.pocket.serialize.ObjectSerializer;
import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.app.pojo.ThirdAppInfo;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.app.pojo.BuiltInAppInfo;
import com.garsadex.pocket.app.pojo.H5AppInfo;
import com.garsadex.pocket.app.pojo.WebAppInfo;

import java.io.IOException;

public class AppBlobCodec {

	public static void decodeBlobs(App app) {
		byte[] bBuiltInAppInfo = app.bBuiltInAppInfo;
		// A null array leaves builtInAppInfo as it was before the call, without clearing it.
		if (bBuiltInAppInfo != null) {
			try {
				Object obj = ObjectSerializer.deserialize(bBuiltInAppInfo);
				// A null deserialization result also leaves the field unchanged.
				if (obj != null) {
					// 兼容旧版本的序列化类型
					if (obj instanceof BuiltInAppInfo) {
						app.builtInAppInfo = (BuiltInAppInfo) obj;
					} else {
						// Any type other than the two expected ones throws ClassCastException,
						// which the catch below logs.
						app.builtInAppInfo = (com.garsadex.pocket.app.pojo.BuiltInAppInfo) obj;
					}
				}
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				e.printStackTrace();
			}
		}
		byte[] bWebAppInfo = app.bWebAppInfo;
		if (bWebAppInfo != null) {
			try {
				Object obj = ObjectSerializer.deserialize(bWebAppInfo);
				if (obj != null) {
					// 兼容旧版本的序列化类型
					if (obj instanceof WebAppInfo) {
						app.webAppInfo = (WebAppInfo) obj;
					} else {
						app.webAppInfo = (com.garsadex.pocket.app.pojo.WebAppInfo) obj;
					}
				}
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				e.printStackTrace();
			}
		}

		byte[] bH5AppInfo = app.bH5AppInfo;
		if (bH5AppInfo != null) {
			try {
				Object obj = ObjectSerializer.deserialize(bH5AppInfo);
				if (obj != null) {
					// 兼容旧版本的序列化类型
					if (obj instanceof H5AppInfo) {
						app.h5AppInfo = (H5AppInfo) obj;
					} else {
						app.h5AppInfo = (com.garsadex.pocket.app.pojo.H5AppInfo) obj;
					}
				}
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				e.printStackTrace();
			}
		}
		byte[] bAppIcon = app.bAppIcon;
		if (bAppIcon != null) {
			try {
				Object obj = ObjectSerializer.deserialize(bAppIcon);
				if (obj != null) {
					// 兼容旧版本的序列化类型
					if (obj instanceof Attachment) {
						app.attachment = (Attachment) obj;
					} else {
						app.attachment = (com.garsadex.pocket.common.pojo.Attachment) obj;
					}
				}
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				e.printStackTrace();
			}
		}
		byte[] bThirdAppInfo = app.bThirdAppInfo;
		if (bThirdAppInfo != null) {
			try {
				Object obj = ObjectSerializer.deserialize(bThirdAppInfo);
				if (obj != null) {
					app.thirdAppInfo = (ThirdAppInfo) obj;
				}
			} catch (IOException | ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null object field does not clear its byte array, so the previous bytes stay, and a
	 * serialization failure also keeps them.
	 */
	public static void encodeBlobs(App app) {
		com.garsadex.pocket.app.pojo.BuiltInAppInfo builtInAppInfo = app.builtInAppInfo;
		if (builtInAppInfo != null) {
			try {
				app.bBuiltInAppInfo = ObjectSerializer.serialize(builtInAppInfo);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		com.garsadex.pocket.app.pojo.WebAppInfo webAppInfo = app.webAppInfo;
		if (webAppInfo != null) {
			try {
				app.bWebAppInfo = ObjectSerializer.serialize(webAppInfo);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		com.garsadex.pocket.app.pojo.H5AppInfo h5AppInfo = app.h5AppInfo;
		if (h5AppInfo != null) {
			try {
				app.bH5AppInfo = ObjectSerializer.serialize(h5AppInfo);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		com.garsadex.pocket.common.pojo.Attachment attachment = app.attachment;
		if (attachment != null) {
			try {
				app.bAppIcon = ObjectSerializer.serialize(attachment);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		ThirdAppInfo thirdAppInfo = app.thirdAppInfo;
		if (thirdAppInfo != null) {
			try {
				app.bThirdAppInfo = ObjectSerializer.serialize(thirdAppInfo);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
