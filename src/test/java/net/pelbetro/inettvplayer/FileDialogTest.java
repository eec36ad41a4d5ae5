/*
 * Drives the FileDialog activity under Robolectric over a scratch tree under /mnt/usb1. The test
 * clicks from /mnt into usb1 and onto a playlist, then checks that the file's absolute path comes
 * back as RESULT_PATH with RESULT_OK. PlaylistTest reuses the constants and the writeFile and
 * indexOf helpers, and tearDown deletes the tree after every test so no files carry over.
 */
package net.pelbetro.inettvplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetra.FileDialog;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    static final File USB = new File("/mnt/usb1");
    /** A drive as the box mounts it: /mnt/usbN/<device>/<partition>. */
    static final File PARTITION = new File(USB, "sda/sda1");

    @After
    public void tearDown() {
        Box.delete(USB);
    }

    static File writeFile(File file, String text) throws Exception {
        // Parent folders are made first because FileWriter fails on a path whose folder does not
        // exist; the file is returned so a caller can create it and hold it in one step.
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    @Test
    public void aFileChosenOnAUsbPartitionComesBackAsResultPath() throws Exception {
        Box.makeFolders();
        new File(PARTITION, "music").mkdirs();
        File playlist = writeFile(new File(PARTITION, "list.m3u"), "#EXTM3U\n");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDialog.class)
                .putExtra("START_PATH", "/mnt").putExtra("CAN_SELECT_DIR", false)
                .putExtra("SELECTION_MODE", 1);
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
        ListView list = dialog.getListView();

        // One click on usb1 lands on the partition's contents: the label shows the path relative
        // to /mnt, and list.m3u is listed even though it sits two levels down in sda/sda1.
        int usb = indexOf(list, "usb1");
        list.performItemClick(null, usb, 0);
        assertEquals("Location: /usb1", ((TextView) dialog.findViewById(R.id.path)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, indexOf(list, "list.m3u"), 0);

        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(playlist.getAbsolutePath(),
                shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
    }

    static int indexOf(ListView list, String name) {
        // Renders each row through the adapter and compares its fdrowtext label, so the index
        // matches what the user sees; a missing name fails with an AssertionError naming it
        // instead of clicking a wrong row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.fdrowtext);
            if (name.equals(row.getText().toString())) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}
