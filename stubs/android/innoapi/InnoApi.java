/*
 * Stand-in for the set-top box firmware's android.innoapi.InnoApi, which no registry serves.
 * It has only the members that the app calls. This host is no box: it has no model name and
 * no buyer code, so both answer an empty string.
 */
package android.innoapi;

public class InnoApi {
    private static InnoApi sInstance;

    public static synchronized InnoApi getInstance() {
        if (sInstance == null) {
            sInstance = new InnoApi();
        }
        return sInstance;
    }

    public String getModelName() {
        return "";
    }

    public String getBuyerCode() {
        return "";
    }
}
