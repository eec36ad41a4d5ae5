/*
 * Turns a remote key's raw scan code into an Android KeyEvent key code. The constants are scan
 * codes matched against getScanCode; they are not Android key codes. They cover the colour keys,
 * channel up and down, text, info, guide and previous. Any scan code not in the table is logged as
 * a warning and mapped to KEYCODE_UNKNOWN, so callers can tell it apart from a recognised key.
 */
package net.pelbetro.inettvplayer.utils;

import android.util.Log;
import android.view.KeyEvent;

public class OldKeyLegacy {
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
        // Switches on the scan code only, so an event with an unlisted scan code returns
        // KEYCODE_UNKNOWN even if its key code is valid.
        switch (scan_code) {
        case KEY_RED_KEY : code = KeyEvent.KEYCODE_PROG_RED; break;
        case KEY_GREEN_KEY : code = KeyEvent.KEYCODE_PROG_GREEN; break;
        case KEY_YELLOW_KEY : code = KeyEvent.KEYCODE_PROG_YELLOW; break;
        case KEY_BLUE_KEY : code = KeyEvent.KEYCODE_PROG_BLUE; break;
        case KEY_CHANNEL_UP : code = KeyEvent.KEYCODE_CHANNEL_UP; break;
        case KEY_CHANNEL_DOWN : code = KeyEvent.KEYCODE_CHANNEL_DOWN; break;
        case KEY_TEXT : code = KeyEvent.KEYCODE_CAPTIONS; break;
        case KEY_INFO : code = KeyEvent.KEYCODE_INFO; break;
        case KEY_EPG_KEY : code = KeyEvent.KEYCODE_GUIDE; break;
        case KEY_PREV : code = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
        default : 
        	Log.w("OldKeyLegacy", "Unknown key event : "+ scan_code); 
        	code = KeyEvent.KEYCODE_UNKNOWN;
        	break;
        }
        return code;
    }
}
