package net.pelbetro.inettvplayer.utils;

import android.util.Log;
import android.view.KeyEvent;

public class OldKeyLegacy {
    /**
     * These are scan codes, not key codes. KEY_CHANNEL_DOWN and KEY_CHANNEL_UP equal the values
     * returned for red and green, so results must not be compared against these constants.
     */
    public static final int KEY_TEXT 		= 388;
    public static final int KEY_INFO 		= 149;
    public static final int KEY_RED_KEY 	= 190;
    public static final int KEY_GREEN_KEY	= 191;
    public static final int KEY_YELLOW_KEY	= 192;
    public static final int KEY_BLUE_KEY	= 193;
	public static final int KEY_EPG_KEY		= 194;
	public static final int KEY_PREV		= 412;
    public static final int KEY_CHANNEL_DOWN = 183;
    public static final int KEY_CHANNEL_UP 	= 184;
    
    // Maps legacy scan codes to Android key codes
    public static int convertNewKeyCode(KeyEvent event) {
        int code;
        int scan_code = event.getScanCode();
        // Switches on the scan code only, so an event with an unlisted scan code returns 0
        // (KeyEvent.KEYCODE_UNKNOWN) even if its key code is valid.
        switch (scan_code) {
        case KEY_RED_KEY : code = 183; break;
        case KEY_GREEN_KEY : code = 184; break;
        case KEY_YELLOW_KEY : code = 185; break;
        case KEY_BLUE_KEY : code = 186; break;
        case KEY_CHANNEL_UP : code = 166; break;
        case KEY_CHANNEL_DOWN : code = 167; break;
        case KEY_TEXT : code = 175; break;
        case KEY_INFO : code = 165; break;
        case KEY_EPG_KEY : code = 172; break;
        case KEY_PREV : code = 88; break;
        default : 
        	Log.w("OldKeyLegacy", "Unknown key event : "+ scan_code); 
        	code = 0;
        	break;
        }
        return code;
    }
}
