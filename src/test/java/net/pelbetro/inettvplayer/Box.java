package net.pelbetro.inettvplayer;

import android.innoapi.InnoControlApi;

import java.io.File;

import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Does the box's part for the tests: the folders that the box has and this host lacks, a clean
 * channel store between tests, and (by a test's own call) a device that passes the check.
 */
public final class Box {
    public static final String DB = "/data/data/net.pelbetro.inettvplayer/databases/net_channel_db.db";
    public static final String BACKUP = "/data/_pref/net_channel_db.db";
    public static final String DOWNLOAD = "/data/tmp/down.m3u";

    private Box() {
    }

    /** Makes the box's folders and removes what an earlier run stored in them. */
    public static void makeFolders() {
        for (String dir : new String[] {"/data/data/net.pelbetro.inettvplayer/databases",
                "/data/_pref", "/data/tmp", "/mnt"}) {
            new File(dir).mkdirs();
        }
        for (String file : new String[] {DB, DB + "-journal", DB + "-wal", DB + "-shm", BACKUP, DOWNLOAD}) {
            new File(file).delete();
        }
        InnoControlApi.setVerifyAnswerForTest(InnoControlApi.REFUSED);
        // a new process: the main screen's shared state at its defaults
        NetworkChannelActivity.mSortScheme = NetworkChannelActivity.DEFAULT_SORT_SCHEME;
        NetworkChannelActivity.mSortSchemeFavorite = 0;
    }

    /** Makes this host look like a box that passes the device check. */
    public static void passDeviceCheck() {
        ShadowSystemProperties.override("ro.product.manufacturer", "Pelbetro");
        InnoControlApi.setVerifyAnswerForTest(10203);
    }

    /** Deletes a folder and all it holds. */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
