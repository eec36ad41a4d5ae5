/*
 * Switches a device cursor on or off through InnoControlApi and keeps working where that class
 * cannot be loaded.
 */
package net.pelbetro.inettvplayer.utils;

import android.content.Context;
import android.innoapi.InnoControlApi;
import android.util.Log;

public class CursorUtils {

	private static final String TAG = "CursorUtils";
	private Context mContext;
	private InnoControlApi mInnoControlApi = null;

	/**
	 * Catching NoClassDefFoundError leaves the field null when the class is absent;
	 * setCursorEnable then only logs, and it ignores exceptions from the mode call.
	 */
	public CursorUtils(Context context) {
		mContext = context;
		try {
			mInnoControlApi = new InnoControlApi(mContext);
		} catch (Exception ex) {
		} catch (NoClassDefFoundError e) {
		}
	}

	public void setCursorEnable(boolean enable) {
		try {
			if (enable) {
				if (null != mInnoControlApi)
					mInnoControlApi.setCursorMode(2);
				else Log.d(TAG, " CursorEnable Null");
			} else {
				if (null != mInnoControlApi)
					mInnoControlApi.setCursorMode(0);
				else Log.d(TAG, " CursorEnable Null");
			}
		} catch (Exception ex) {
		}
	}
}
