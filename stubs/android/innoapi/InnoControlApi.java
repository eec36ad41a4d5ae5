/*
 * Stand-in for the set-top box firmware's android.innoapi.InnoControlApi, which no registry
 * serves. It has only the members that the app calls.
 *
 * setVerify() is the device check in front of the main screen. This stand-in refuses it: it
 * answers REFUSED, never the box's 10203. Only a test's own call to setVerifyAnswerForTest
 * changes that answer; no start, property, setting or class of the product does.
 */
package android.innoapi;

import android.content.Context;

public class InnoControlApi {
    public static final int REFUSED = -1;

    private static int sVerifyAnswer = REFUSED;

    public InnoControlApi(Context context) {
    }

    /** The cursor is drawn by the box's firmware; this host has none to switch. */
    public void setCursorMode(int mode) {
    }

    public int setVerify() {
        return sVerifyAnswer;
    }

    /** For tests only: sets what setVerify answers. */
    public static void setVerifyAnswerForTest(int answer) {
        sVerifyAnswer = answer;
    }
}
