package net.pelbetro.inettvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.innoapi.InnoControlApi;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Does the box's part for the tests: the folders that the box has and this host lacks, a clean
 * channel store between tests, and (by a test's own call) a device that passes the check.
 */
public final class Box {
    public static final String DB = "/data/data/net.pelbetro.inettvplayer/databases/net_channel_db.db";
    public static final String BACKUP = "/data/_pref/net_channel_db.db";
    public static final String DOWNLOAD = "/data/tmp/down.m3u";
    /** Where ro.inettv.permanent=true or ro.buyer.name=hitech keep the database. */
    public static final String SDCARD_DB = "/sdcard/.net_channel_db.db";

    private Box() {
    }

    /** Makes the box's folders and removes what an earlier run stored in them. */
    public static void makeFolders() {
        for (String dir : new String[] {"/data/data/net.pelbetro.inettvplayer/databases",
                "/data/_pref", "/data/tmp", "/mnt", "/sdcard", "/data/inno_dtv_backup"}) {
            new File(dir).mkdirs();
        }
        for (String file : new String[] {DB, DB + "-journal", DB + "-wal", DB + "-shm", BACKUP, DOWNLOAD,
                SDCARD_DB, SDCARD_DB + "-journal", "/data/inno_dtv_backup/.net_channel_db.db"}) {
            new File(file).delete();
        }
        InnoControlApi.setVerifyAnswerForTest(InnoControlApi.REFUSED);
        // a new process: the main screen's shared state at its defaults
        NetworkChannelActivity.mSortScheme = NetworkChannelActivity.DEFAULT_SORT_SCHEME;
        NetworkChannelActivity.mSortSchemeFavorite = 0;
        try {
            java.lang.reflect.Field hideUrl = HttpdService.class.getDeclaredField("HIDE_URL");
            hideUrl.setAccessible(true);
            hideUrl.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes this host look like a box that passes the device check. */
    public static void passDeviceCheck() {
        ShadowSystemProperties.override("ro.product.manufacturer", "Pelbetro");
        InnoControlApi.setVerifyAnswerForTest(10203);
    }

    /**
     * Runs the main looper, its clock going with real time, until the condition holds, while the
     * app's own threads work.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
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
