/*
 * Reads and writes int values in the private "Settings" shared-preferences file through a lazily
 * created single instance. Both accessors go through m_instance, so getInstance() must have run
 * before either is called.
 */
package net.pelbetro.inettvplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SavePreference {
	private final static String TAG = "SavePreference";
	private static final boolean LOGD = false;
	
	private static final String PREFS_NAME = "Settings";
	private SharedPreferences mSharedPreferences;
	
	private static SavePreference m_instance = null;
	
	public static SavePreference getInstance(){
		if (m_instance == null){
			m_instance = new SavePreference();
		}
		return m_instance;
	}

	public int getSharedPref(Context context, String keyString){
		m_instance.mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// A missing key returns -1, so callers cannot tell a stored -1 from an absent value.
		return m_instance.mSharedPreferences.getInt(keyString, -1);
	}
	
	public void setSharedPref(Context context, String keyString, int value){
		m_instance.mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = m_instance.mSharedPreferences.edit();
		editor.putInt(keyString, value);
		// commit() writes synchronously, so the value is on disk when this method returns.
		editor.commit();
	}
}
