/*
 * Wraps android.util.Log so that every call logs only when LOGD is true; LOGD is false and nothing
 * here changes it.
 */
package net.pelbetro.inettvplayer.utils;

import android.util.Log;

public class nLog {
	private static boolean LOGD = false;
	
	public static void e(String TAG, String s){
		if(LOGD) Log.e(TAG, s);
	}
	
	public static void v(String TAG, String s){
		if(LOGD) Log.v(TAG, s);
	}
	
	public static void i(String TAG, String s){
		if(LOGD) Log.i(TAG, s);
	}
	
	public static void d(String TAG, String s){
		if(LOGD) Log.d(TAG, s);
	}
	/**
	 * The one-argument form always uses the tag "nLog".
	 */
	public static void e(String s) {
		if(LOGD) Log.e("nLog", s);
	}
}
