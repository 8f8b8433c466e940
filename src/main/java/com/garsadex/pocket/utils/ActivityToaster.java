/*
 * Tells whether an error code is ErrorCodes.DELETED and, if it is, shows the given string resource
 * through ErrorHandler on the activity's UI thread.
 */
package com.garsadex.pocket.utils;

import android.app.Activity;

import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.error.ErrorCodes;

/**
 *
  * @ClassName: ActivityToaster
  * @Function: #推送删除功能专用 用于在某个activity中判断异常是否是指定异常码
  *            #若是则在UI线程中显示提示
  *
 */
public class ActivityToaster
{
	// 返回异常 CODE 是否自己预期的异常
	public static boolean showStringOnCode(final Activity activity, int code, final int stringId)
	{
		boolean result = false;
		if (ErrorCodes.DELETED == code)
		{
			// Posting to the UI thread lets callers on worker threads use this method; true is
			// returned at once, before the message appears.
			activity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					new ErrorHandler().showMessage(activity, activity.getString(stringId));

				}
			});
			result = true;
		}
		return result;
	}

}
