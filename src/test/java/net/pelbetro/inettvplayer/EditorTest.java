/*
 * Drives ChanneleditorActivity as the main screen's menu starts it, over three stored channels,
 * using remote-control keys, its dialogs and its preview player. It then checks what reaches the
 * channel store and the main screen's grid. setUp seeds the channels, starts the main screen,
 * takes the intent it launches for result and builds the editor from it. Keeping that request lets
 * a test feed the editor's result back to the main screen. Helpers send keys, move focus and read
 * rows and icons back through the list's adapter. Box.waitFor covers changes the editor makes
 * outside the test's own call, such as icons after an edit. Leaving goes through BACK's confirm
 * dialog: the positive button saves and the neutral one discards.
 */
package net.pelbetro.inettvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.pelbetro.inettvplayer.utils.DataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The channel editor, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private ContentResolver resolver;
    private long a;
    private long b;
    private long c;
    private Activity main;
    private Intent request;
    private ChanneleditorActivity editor;
    private ListView list;

    @Before
    public void setUp() {
        Box.makeFolders();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The lower-case b sits between A and C, so a case-insensitive sort keeps A,b,C, and a
        // case-sensitive one would not.
        a = ChannelStoreTest.addChannel(resolver, "LIVE", "A", "http://127.0.0.1/a");
        b = ChannelStoreTest.addChannel(resolver, "LIVE", "b", "http://127.0.0.1/b");
        c = ChannelStoreTest.addChannel(resolver, "LIVE", "C", "http://127.0.0.1/c");
        main = MainScreenTest.startMainScreen();
        // The menu choice at 4 starts the editor for result; the captured intent becomes both the
        // editor's intent and the request answered later.
        MainScreenTest.pickMenu(main, 4);
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(ChanneleditorActivity.class, request).setup().get();
        list = editor.findViewById(R.id.main_listview_channel);
    }

    private void key(int keyCode) {
        // Sends only the key-up event. The DPAD_CENTER steps send the key-down themselves first.
        MainScreenTest.keyUp(editor, keyCode);
    }

    private void focus(int row) {
        // Idles after moving the selection so the editor's selection listeners run before the next
        // key.
        list.setSelection(row);
        MainScreenTest.idle();
    }

    /**
     * Builds every row fresh with no view to reuse, so the text is what the adapter would show
     * now. Names are joined with commas.
     */
    private String rows() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(sb.length() == 0 ? "" : ",").append(
                    ((TextView) row.findViewById(R.id.listview_item_channel_textview_channelname)).getText());
        }
        return sb.toString();
    }

    /** The icon that the row shows in that image view, or null. */
    private Object icon(int row, int imageView) {
        // Reads the drawable from a freshly built row; null means that icon slot is empty.
        View view = list.getAdapter().getView(row, null, list);
        return ((ImageView) view.findViewById(imageView)).getDrawable();
    }

    /** The window system's part: the preview's surface is there. */
    private void createSurface() {
        SurfaceView surface = editor.findViewById(R.id.main_videoview);
        // No window system creates the surface under the test runner, so the holder's callbacks
        // are called by hand; the preview needs this before it can play.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        MainScreenTest.idle();
    }

    /**
     * Gives the editor its surface and focuses channel b, whose stream opens after that delay;
     * the list gets the players that the editor makes.
     */
    private List<MediaPlayer> previewOfB(int openingMillis) {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // The create listener records each player the editor makes, in order, so players.get(1) is
        // the second one. MediaInfo gives b's stream a 60 000 ms duration and the given
        // preparation delay.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(editor, Uri.parse("http://127.0.0.1/b")),
                new ShadowMediaPlayer.MediaInfo(60000, openingMillis));
        createSurface();
        // Row 1 is channel b.
        focus(1);
        return players;
    }

    /** GREEN opens the edit dialog for the focused or checked rows. */
    private Dialog editDialog() {
        key(KeyEvent.KEYCODE_PROG_GREEN);
        // The dialog that GREEN opens is the newest one.
        return ShadowDialog.getLatestDialog();
    }

    private static void rename(String name) {
        // The channel and group rename dialogs share these ids, so this fills and confirms either
        // one, then idles so the new name is applied.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_rename_edittext_new)).setText(name);
        dialog.findViewById(R.id.dialog_rename_button_ok).performClick();
        MainScreenTest.idle();
    }

    private void leave(int button) throws InterruptedException {
        key(KeyEvent.KEYCODE_BACK);
        // Waits, with the looper pumping, until the editor is finishing. Tests read the store only
        // after this returns.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(button).performClick();
        Box.waitFor(() -> editor.isFinishing());
    }

    private String favouriteRows() {
        // One token per favourite row, as id:f2f5; b in groups 2 and 5 gives b followed by ":11".
        // An empty table gives "".
        Cursor cursor = resolver.query(DataBase.CONTENT_FAVORITE_LIST_URI,
                new String[] {"_ch_id", "fav_2", "fav_5"}, null, null, null);
        StringBuilder sb = new StringBuilder();
        while (cursor.moveToNext()) {
            sb.append(cursor.getLong(0)).append(':').append(cursor.getInt(1)).append(cursor.getInt(2)).append(' ');
        }
        cursor.close();
        return sb.toString().trim();
    }

    /** The stored name of that favourite group, or null. */
    private String groupName(int group) {
        Cursor cursor = resolver.query(DataBase.CONTENT_FAVORITE_NAME_URI, new String[] {"name"},
                "_fav_id=?", new String[] {Integer.toString(group)}, null);
        // Null when the group has no stored name.
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }

    private void makeEdits() throws InterruptedException {
        // Renames row 0 to Alpha.
        focus(0);
        editDialog().findViewById(R.id.dialog_edit_button_rename).performClick();
        rename("Alpha");

        focus(1);
        // Puts b into groups 2 and 5.
        Dialog edit = editDialog();
        ((CheckBox) edit.findViewById(R.id.dialog_edit_button_f2)).setChecked(true);
        ((CheckBox) edit.findViewById(R.id.dialog_edit_button_f5)).setChecked(true);
        // Group n shows in imageview n+1, so groups 2 and 5 light imageview3 and imageview6. The
        // icons change only after the editor's own background work, so the test waits for them.
        Box.waitFor(() -> icon(1, R.id.listview_item_channel_imageview3) != null
                && icon(1, R.id.listview_item_channel_imageview6) != null);
        edit.dismiss();

        focus(2);
        // Delete only marks the row: imageview1 shows, and rows() still lists C until saving.
        editDialog().findViewById(R.id.dialog_edit_button_delete).performClick();
        Box.waitFor(() -> icon(2, R.id.listview_item_channel_imageview1) != null);

        key(KeyEvent.KEYCODE_PROG_YELLOW);
        Spinner groups = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_fav_spinner);
        // Spinner position n is group n, as the 19-entry list in the group-18 test shows, so this
        // renames group 2.
        groups.setSelection(2);
        MainScreenTest.idle();
        EditText groupName = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rename_edittext_new);
        groupName.setText("A name longer than sixteen");
        // The field keeps only the first 16 characters.
        assertEquals("A name longer th", groupName.getText().toString());
        rename("Sports");
        assertEquals("Alpha,b,C", rows());
    }

    @Test
    public void editsAreSavedOnYesAndTheGridReloads() throws Exception {
        makeEdits();
        // Confirming with the positive button saves every edit from makeEdits.
        leave(AlertDialog.BUTTON_POSITIVE);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // The "updated" flag in the result is what the main screen receives below.
        assertTrue(result.getBooleanExtra("updated", false));
        assertEquals("Alpha", ChannelStoreTest.nameOf(resolver, a));
        assertNull(ChannelStoreTest.nameOf(resolver, c));
        // Only b has a favourite row, with groups 2 and 5 set; a and c have none.
        assertEquals(b + ":11", favouriteRows());
        assertEquals("Sports", groupName(2));

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        MainScreenTest.idle();
        // The grid numbers the remaining channels from 1, and C is gone.
        assertEquals("1Alpha,2b", MainScreenTest.grid(main));
    }

    @Test
    public void noLeavesTheDatabaseAsItWas() throws Exception {
        makeEdits();
        // With the neutral button the names stay, and the favourite table is still empty as it was
        // before the edits.
        leave(AlertDialog.BUTTON_NEUTRAL);

        assertEquals("A", ChannelStoreTest.nameOf(resolver, a));
        assertEquals("C", ChannelStoreTest.nameOf(resolver, c));
        assertEquals("", favouriteRows());
    }

    @Test
    public void yellowRenamesGroupEighteenPickedFromTheSpinnersList() throws Exception {
        key(KeyEvent.KEYCODE_PROG_YELLOW);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_fav_spinner)).performClick();
        MainScreenTest.idle();
        ListView groups = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // 19 entries, with the last one at position 18 for group 18.
        assertEquals(19, groups.getCount());
        View last = groups.getAdapter().getView(18, null, groups);
        String name = ((TextView) last.findViewById(R.id.spinner_item_textview)).getText().toString();
        groups.performItemClick(last, 18, groups.getItemIdAtPosition(18));
        MainScreenTest.idle();
        // The rename dialog shows the picked group's current name as its old name.
        assertEquals(name, ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_rename_textview_old)).getText().toString());
        rename("Late news");
        leave(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Late news", groupName(18));
    }

    @Test
    public void greenDeletesEveryCheckedRow() throws Exception {
        // A down and up on DPAD_CENTER checks the focused row. Rows 0 and 2 get checked here.
        for (int row : new int[] {0, 2}) {
            focus(row);
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            key(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        // the delete task waits behind this one until the dialog's dismiss has cleared the checks
        CountDownLatch dismissed = new CountDownLatch(1);
        // This job holds the serial executor, so the delete task queued by the dialog cannot run
        // until countDown. The test can then see the checks cleared first, and the later icons
        // prove the task kept the rows that were checked at the click.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                dismissed.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        editDialog().findViewById(R.id.dialog_edit_button_delete).performClick();
        MainScreenTest.idle();
        assertEquals(0, list.getCheckedItemCount());
        dismissed.countDown();
        Box.waitFor(() -> icon(0, R.id.listview_item_channel_imageview1) != null
                && icon(2, R.id.listview_item_channel_imageview1) != null);
        // The unchecked row 1 is not marked.
        assertNull(icon(1, R.id.listview_item_channel_imageview1));

        leave(AlertDialog.BUTTON_POSITIVE);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        MainScreenTest.idle();
        // After saving, only b remains, numbered 1.
        assertEquals("1b", MainScreenTest.grid(main));
    }

    @Test
    public void okSelectAllAndADigitActOnTheRows() throws Exception {
        focus(1);
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(list.isItemChecked(1));
        // With a row checked, the confirm label reads Deselect, and INFO then clears every check.
        assertEquals("Deselect", ((TextView) editor.findViewById(R.id.main_textview_confirm)).getText().toString());
        key(KeyEvent.KEYCODE_INFO);
        assertEquals(0, list.getCheckedItemCount());

        key(KeyEvent.KEYCODE_INFO);
        // INFO with nothing checked checks all three rows.
        assertEquals(3, list.getCheckedItemCount());
        Dialog edit = editDialog();
        // Rename is disabled while several rows are checked.
        assertFalse(edit.findViewById(R.id.dialog_edit_button_rename).isEnabled());
        ((CheckBox) edit.findViewById(R.id.dialog_edit_button_f3)).setChecked(true);
        // Group 3 is applied to every checked row, so imageview4 fills on all three, while group
        // 4's imageview5 stays empty.
        Box.waitFor(() -> icon(0, R.id.listview_item_channel_imageview4) != null
                && icon(1, R.id.listview_item_channel_imageview4) != null
                && icon(2, R.id.listview_item_channel_imageview4) != null);
        assertNull(icon(0, R.id.listview_item_channel_imageview5));

        edit.dismiss();
        MainScreenTest.idle();
        // Dismissing the edit dialog clears the checks.
        assertEquals(0, list.getCheckedItemCount());

        key(KeyEvent.KEYCODE_3);
        // Digit 3 jumps to the third channel, position 2, since numbering starts at 1.
        assertEquals(2, list.getSelectedItemPosition());
    }

    @Test
    public void sortDialogOrdersTheRows() throws Exception {
        focus(2);
        // Puts C into group 1, shown in imageview2.
        Dialog edit = editDialog();
        ((CheckBox) edit.findViewById(R.id.dialog_edit_button_f1)).setChecked(true);
        Box.waitFor(() -> icon(2, R.id.listview_item_channel_imageview2) != null);
        edit.dismiss();

        key(KeyEvent.KEYCODE_PROG_RED);
        Dialog sort = ShadowDialog.getLatestDialog();
        ((RadioButton) sort.findViewById(R.id.dialog_sort_button_za)).setChecked(true);
        // Each radio button reorders the rows at once, with no wait. Z to A gives C,b,A.
        assertEquals("C,b,A", rows());
        ((RadioButton) sort.findViewById(R.id.dialog_sort_button_az)).setChecked(true);
        assertEquals("A,b,C", rows());
        ((RadioButton) sort.findViewById(R.id.dialog_sort_button_fav)).setChecked(true);
        // The favourite order puts C, the only favourite, first; A and b follow in stored order.
        assertEquals("C,A,b", rows());
        ((RadioButton) sort.findViewById(R.id.dialog_sort_button_default)).setChecked(true);
        // The default order is the stored one.
        assertEquals("A,b,C", rows());
    }

    @Test
    public void aDeletedRowCanBeUndeletedBeforeSaving() throws Exception {
        focus(1);
        editDialog().findViewById(R.id.dialog_edit_button_delete).performClick();
        Box.waitFor(() -> icon(1, R.id.listview_item_channel_imageview1) != null);

        Dialog edit = editDialog();
        // For a row marked deleted, the dialog enables only undelete.
        assertFalse(edit.findViewById(R.id.dialog_edit_button_delete).isEnabled());
        assertTrue(edit.findViewById(R.id.dialog_edit_button_undelete).isEnabled());
        edit.findViewById(R.id.dialog_edit_button_undelete).performClick();
        Box.waitFor(() -> icon(1, R.id.listview_item_channel_imageview1) == null);

        leave(AlertDialog.BUTTON_POSITIVE);
        // The undeleted b survives the save.
        assertEquals("b", ChannelStoreTest.nameOf(resolver, b));
    }

    @Test
    public void blueStartsAndStopsThePreview() throws Exception {
        List<MediaPlayer> players = previewOfB(0);

        key(KeyEvent.KEYCODE_PROG_BLUE);
        // Lets the editor's delayed start run. The player already exists from previewOfB, before
        // any BLUE press.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        MediaPlayer player = players.get(0);
        Box.waitFor(() -> player.isPlaying());
        // The player got b's URL, the video label shows the channel name, and the BLUE label turns
        // to Stop.
        assertEquals(DataSource.toDataSource(editor, Uri.parse("http://127.0.0.1/b")), shadowOf(player).getDataSource());
        assertEquals("b", ((TextView) editor.findViewById(R.id.textViewVideo)).getText().toString());
        assertEquals("Stop", ((TextView) editor.findViewById(R.id.main_textview_blue)).getText().toString());

        key(KeyEvent.KEYCODE_PROG_BLUE);
        // A second BLUE stops playback at once and restores the Play label.
        assertFalse(player.isPlaying());
        assertEquals("Play", ((TextView) editor.findViewById(R.id.main_textview_blue)).getText().toString());
    }

    @Test
    public void blueStopsAPreviewThatHasNotStartedYet() throws Exception {
        // the stream takes 2 s to open
        List<MediaPlayer> players = previewOfB(2000);
        MediaPlayer player = players.get(0);

        // stopped before the player is asked to open the stream
        key(KeyEvent.KEYCODE_PROG_BLUE);
        key(KeyEvent.KEYCODE_PROG_BLUE);
        // The looper passes the start delay, and the sleep gives any background work time to run.
        // The player must still be IDLE, so the stop cancelled the pending start.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(300);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());

        // stopped while the stream opens
        key(KeyEvent.KEYCODE_PROG_BLUE);
        // Preparing lasts the 2000 ms delay, so the stop lands mid-open. Idling 3000 ms passes the
        // end of the open, and the player must not start then.
        Box.waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARING);
        key(KeyEvent.KEYCODE_PROG_BLUE);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(player.isPlaying());
        assertEquals("Play", ((TextView) editor.findViewById(R.id.main_textview_blue)).getText().toString());
    }

    @Test
    public void thePreviewPlayerGoesWithItsSurfaceAndANewSurfaceGetsANewOne() throws Exception {
        List<MediaPlayer> players = previewOfB(0);
        key(KeyEvent.KEYCODE_PROG_BLUE);
        MediaPlayer first = players.get(0);
        Box.waitFor(() -> first.isPlaying());

        SurfaceView surface = editor.findViewById(R.id.main_videoview);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // Losing the surface must release the first player, leaving it in END.
            callback.surfaceDestroyed(surface.getHolder());
        }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        createSurface();
        key(KeyEvent.KEYCODE_PROG_BLUE);
        key(KeyEvent.KEYCODE_PROG_BLUE);
        // The new surface gets a new player, the second one recorded.
        MediaPlayer second = players.get(1);
        Box.waitFor(() -> second.isPlaying());
    }

    @Test
    public void aPreviewThePlayerRefusesTakesDownTheBufferingBar() throws Exception {
        // Opening a's stream throws, so the preview fails after BLUE has already shown the
        // buffering bar.
        ShadowMediaPlayer.addException(DataSource.toDataSource(editor, Uri.parse("http://127.0.0.1/a")),
                new IOException("refused"));
        createSurface();
        focus(0);

        key(KeyEvent.KEYCODE_PROG_BLUE);
        View bar = editor.findViewById(R.id.bufferingProgressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar must be hidden once the failure is handled.
        Box.waitFor(() -> bar.getVisibility() == View.GONE);
    }
}
