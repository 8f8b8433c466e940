package com.garsadex.pocket.utils.jscall;

import android.content.Context;

import com.garsadex.pocket.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsCallFactory {
	public static final String TAG = JsCallFactory.class.getSimpleName();

	private JsCallFactory() {
	}

	/**
	 * Throws IllegalArgumentException for a URL without the scheme or with nothing after it.
	 * Returns null when the JSON cannot be parsed, has no "action", or names an unknown action
	 * without callback data.
	 */
	public static JsAction create(Context context, String url,
			JsCall.CallHost host) {
		Matcher matcher = Pattern.compile("^moa://.+$").matcher(url);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("invalid uri: " + url);
		}

		String json = url.substring("moa://".length());
		try {
			JSONObject params = new JSONObject(StringUtils.convert(json));
			// A missing "action" throws here and ends in the catch below, so the method returns
			// null.
			String mAction = params.getString("action");
			if("cancelDownload".equals(mAction)){
			    return new CancelDownloadCall(context, params, host);
			}else if("getAttachsState".equals(mAction)){
			    return new AttachsStateCall(context, params, host);
			}else if("downloadfile".equals(mAction)){
			    return new DownloadFileCall(context, params, host);
			}else if("toDownloadPage".equals(mAction)){
			    return new DownloadPageCall(context, params, host);
			}else if (mAction.equals("getPhotos")) {
				return new GetPhotosCall(context, params, host);
			}  else if("getHandOverPerson".equals(mAction)){
			    return new HandOverPersonCall(context, params, host);
			}else if ("exitProcess".equals(mAction)) {
				return new ExitProcessCall(context, params, host);
			} else if ("newActive".equals(mAction)) {
				return new NewActiveCall(context, params, host);
			} else if ("showPersonalData".equals(mAction)) {
				return new PersonalDataCall(context, params, host);
			}else if("showIM".equals(mAction)){
				return new ShowImCall(context, params, host);
			} else if("showCommRecord".equals(mAction)){
			    // The "showCommRecord" action maps to OpenMainCall, not to a like-named class.
			    return new OpenMainCall(context, params, host);
			}else if("alert".equals(mAction)){
			    return new AlertCall(context, params, host);
			}else if("confirm".equals(mAction)){
			    return new ConfirmCall(context, params, host);
			}else if("getVersion".equals(mAction)){
			    return new VersionCall(context, params, host);
			}else if("setTitle".equals(mAction)){
			    return new SetTitleCall(context, params, host);
			}else if("showInfo".equals(mAction)){
			    return new ShowInfoCall(context, params, host);
			}else if("selectPerson".equals(mAction)){
			    return new SelectPersonCall(context, params, host);
			}else if("openApplyPage".equals(mAction)){
			    return new OpenApplyPageCall(context, params, host);
			}else if ("getImgBase64".equals(mAction)) {
        return new ImgBase64Call(context, params, host);
      } else if("showPics" .equals(mAction)) {
        return new ShowPicsCall(context, params, host);
      } else if("locationNextExecutor".equals(mAction)){
      	return new ChooseApproverCall(context, params, host);
      } else if("locationRejectList".equals(mAction)){
      	return new RejectToListCall(context, params, host);
      } else if("appmask".equals(mAction)){
      	return new WorkflowDataCall(context, params, host);
      } else if("unmask".equals(mAction)){
      	return new UnmaskCall(context, params, host);
      } else if("apptip".equals(mAction)){
      	return new AppTipCall(context, params, host);
      } else if("isready".equals(mAction)){
      	return new IsReadyCall(context, params, host);
      }else if("refresh".equals(mAction)){
      	return new RefreshCall(context, params, host);
      }else if("httpProxy".equals(mAction)){
      	return new HttpProxyCall(context, params, host);
      }else if("showHistory".equals(mAction)){
      	return new HistoryRecordCall(context, params, host);
      }else if("getWebData".equals(mAction)){
      	return new WebDataCall(context, params, host);
      }else if("sucopt".equals(mAction)){
      	return new SucOptCall(context, params, host);
      } else if("showRecommendDetail".equals(mAction)){
    		return new RecommendDetailCall(context, params, host);
      } else if("shareWebpage".equals(mAction)){
      	return new ShareWebpageCall(context, params, host);
      }  else if("setShareTitle".equals(mAction)){
    		return new SetShareTitleCall(context, params, host);
    	}else {
            // 默认回调接口
            if(params.isNull("defCallBackData")){
                return null;
            } else {
                return new DefCallbackCall(context, params, host);
            }
        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
