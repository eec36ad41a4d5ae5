/*
 * Exercises the channel grid activity under Robolectric. It starts only after Box.passDeviceCheck,
 * lists channels written through the content resolver, reacts to digit, channel and menu keys, and
 * applies and saves the sort mode. PlayerTest and PlaylistTest reuse the static helpers
 * startMainScreen, idle, grid, title, keyUp and pickMenu. Menu picks go through a real ListDialog
 * instance whose result is fed back by hand with receiveResult. After each key or result the main
 * looper is idled so posted work has run before anything is asserted.
 */
package net.pelbetro.inettvplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetra.FileDialog;

import net.pelbetro.inettvplayer.utils.DataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's check, the channel grid, the menu and the sort dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Channels are written through this resolver before the activity is built, so the grid loads
     * them when it starts.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Box.makeFolders();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    static NetworkChannelActivity startMainScreen() {
        // Without this step the activity builds no grid, as
        // refusesToStartOnABoxThatFailsTheDeviceCheck shows.
        Box.passDeviceCheck();
        return Robolectric.buildActivity(NetworkChannelActivity.class).setup().get();
    }

    static void idle() {
        // Runs everything queued on the main looper, so work the activity posts after a key or a
        // result has happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String grid(Activity main) {
        // Joins each item's number and title with commas; for example, three channels sorted Z-A
        // give "1C,2b,3a", and an empty grid gives the empty string.
        GridView grid = main.findViewById(R.id.list_gridview);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            sb.append(sb.length() == 0 ? "" : ",")
                    .append(((TextView) item.findViewById(R.id.textViewCommonNumber)).getText())
                    .append(((TextView) item.findViewById(R.id.textViewCommonTitle)).getText());
        }
        return sb.toString();
    }

    static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.textViewChlistTitle)).getText().toString();
    }

    static void keyUp(Activity activity, int keyCode) {
        // Only ACTION_UP is sent, because the screen acts on the key release; idle() then lets
        // whatever it posted run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private void addChannels(int count) {
        // Names are zero-padded, ch01 to ch30, so alphabetical order matches insertion order and
        // position i holds the channel numbered i+1.
        for (int i = 1; i <= count; i++) {
            ChannelStoreTest.addChannel(resolver, "LIVE", String.format("ch%02d", i), "http://127.0.0.1/" + i);
        }
    }

    /** Opens the menu, picks an entry in ListDialog and hands its result back. */
    static Intent pickMenu(Activity main, int index) {
        // The menu request is built into a real ListDialog, the row click sets its result, and
        // receiveResult hands that code and intent to the main screen before the looper is idled.
        // The request intent is returned for callers that need it.
        keyUp(main, KeyEvent.KEYCODE_MENU);
        ShadowActivity.IntentForResult menu = shadowOf(main).getNextStartedActivityForResult();
        ListDialog list = Robolectric.buildActivity(ListDialog.class, menu.intent).setup().get();
        ((ListView) list.findViewById(R.id.dialogList)).performItemClick(null, index, 0);
        shadowOf(main).receiveResult(menu.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        return menu.intent;
    }

    @Test
    public void refusesToStartOnABoxThatFailsTheDeviceCheck() {
        // Built without passDeviceCheck: the grid layout is never set and no service is started.
        Activity main = Robolectric.buildActivity(NetworkChannelActivity.class).setup().get();
        assertNull(main.findViewById(R.id.list_gridview));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void gridShowsTheStoredChannelsInTheSavedSortOrder() {
        ChannelStoreTest.addChannel(resolver, "LIVE", "b", "http://127.0.0.1/1");
        ChannelStoreTest.addChannel(resolver, "LIVE", "C", "http://127.0.0.1/2");
        ChannelStoreTest.addChannel(resolver, "LIVE", "a", "http://127.0.0.1/3");
        // Saved sort mode 2 is Z-A, as the title asserted below shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit()
                .putInt("inettv.sortmode", 2).commit();

        Activity main = startMainScreen();

        // Z-A ignores case: C comes before b, which comes before a.
        assertEquals("1C,2b,3a", grid(main));
        assertEquals("Channel list : Z-A", title(main));
        assertEquals(View.GONE, main.findViewById(R.id.layoutNoChannel).getVisibility());
    }

    @Test
    public void gridWithoutChannelsShowsTheNoChannelView() {
        Activity main = startMainScreen();
        assertEquals("", grid(main));
        TextView none = main.findViewById(R.id.layoutNoChannel);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("No channel", none.getText().toString());
    }

    @Test
    public void typedNumberSelectsThatChannelAndANumberPastTheEndClears() {
        addChannels(30);
        Activity main = startMainScreen();
        GridView grid = main.findViewById(R.id.list_gridview);
        TextView number = main.findViewById(R.id.textViewNumber);

        // Digits accumulate: 1 then 2 makes 12, which selects position 11 and shows "12". Adding 3
        // makes 123, which is past the 30 channels, so the number is hidden and the selection
        // stays at 11.
        keyUp(main, KeyEvent.KEYCODE_1);
        keyUp(main, KeyEvent.KEYCODE_2);
        assertEquals(11, grid.getSelectedItemPosition());
        assertEquals("12", number.getText().toString());
        assertEquals(View.VISIBLE, number.getVisibility());

        keyUp(main, KeyEvent.KEYCODE_3);
        assertEquals(11, grid.getSelectedItemPosition());
        assertEquals(View.GONE, number.getVisibility());
    }

    @Test
    public void channelKeysPageByTwentyEightAndClamp() {
        addChannels(40);
        Activity main = startMainScreen();
        GridView grid = main.findViewById(R.id.list_gridview);

        // A page is 28 items: 0+28=28, then 56 is clamped to the last index, 39. Going up,
        // 39-28=11, then -17 is clamped to 0.
        keyUp(main, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(28, grid.getSelectedItemPosition());
        keyUp(main, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(39, grid.getSelectedItemPosition());
        keyUp(main, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(11, grid.getSelectedItemPosition());
        keyUp(main, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(0, grid.getSelectedItemPosition());
    }

    @Test
    public void legacyScanCodeActsLikeItsNewKeyCode() {
        addChannels(40);
        Activity main = startMainScreen();
        GridView grid = main.findViewById(R.id.list_gridview);

        // KEYCODE_UNKNOWN with scan code 183 pages down like CHANNEL_DOWN (0 to 28), and scan code
        // 184 pages up like CHANNEL_UP (28 to 0).
        main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN, 0, 0, 0, 183));
        idle();
        assertEquals(28, grid.getSelectedItemPosition());
        main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN, 0, 0, 0, 184));
        idle();
        assertEquals(0, grid.getSelectedItemPosition());
    }

    @Test
    public void menuDisablesSortAndEditWithoutChannelsAndRunsThePick() {
        Activity main = startMainScreen();
        keyUp(main, KeyEvent.KEYCODE_MENU);
        ShadowActivity.IntentForResult menu = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ListDialog.class.getName(), menu.intent.getComponent().getClassName());
        // With no channels, the fourth and fifth entries, Sort and the one after it, arrive
        // disabled through the enable extra.
        assertArrayEquals(new boolean[] {true, true, true, false, false}, menu.intent.getBooleanArrayExtra("enable"));

        ListDialog dialog = Robolectric.buildActivity(ListDialog.class, menu.intent).setup().get();
        ListView list = dialog.findViewById(R.id.dialogList);
        TextView sort = (TextView) list.getAdapter().getView(3, null, list);
        TextView load = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Sort", sort.getText().toString());
        assertFalse(sort.isEnabled());
        // A disabled row is drawn in a different text colour from an enabled one.
        assertNotEquals(load.getCurrentTextColor(), sort.getCurrentTextColor());

        // Clicking the disabled entry must not close the dialog. Entry 0 then returns RESULT_OK
        // with selectedIndex 0, and the main screen answers by opening FileDialog at /mnt.
        list.performItemClick(null, 4, 0);
        assertFalse(dialog.isFinishing());
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(0, shadowOf(dialog).getResultIntent().getIntExtra("selectedIndex", -1));

        shadowOf(main).receiveResult(menu.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        idle();
        Intent fileDialog = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FileDialog.class.getName(), fileDialog.getComponent().getClassName());
        assertEquals("/mnt", fileDialog.getStringExtra("START_PATH"));
    }

    @Test
    public void sortDialogResortsTheGridSetsTheTitleAndKeepsTheMode() {
        ChannelStoreTest.addChannel(resolver, "LIVE", "b", "http://127.0.0.1/1");
        ChannelStoreTest.addChannel(resolver, "LIVE", "C", "http://127.0.0.1/2");
        long a = ChannelStoreTest.addChannel(resolver, "LIVE", "a", "http://127.0.0.1/3");
        // Channel a goes into favourite group 2, named Sports. Group 1 holds nothing, so its
        // button keeps the label F 1 and is disabled.
        ChannelStoreTest.addFavorites(resolver, a, 2);
        ChannelStoreTest.nameGroup(resolver, 2, "Sports");
        Activity main = startMainScreen();
        // Before any sort is picked, the grid is in A-Z order, ignoring case.
        assertEquals("1a,2b,3C", grid(main));

        // Menu entry 3 opens the sort dialog; it is enabled now that channels exist.
        pickMenu(main, 3);
        Dialog sort = ShadowDialog.getLatestDialog();
        Button f1 = sort.findViewById(R.id.dialog_sort_button_f1);
        Button f2 = sort.findViewById(R.id.dialog_sort_button_f2);
        assertEquals("F 1", f1.getText().toString());
        assertFalse(f1.isEnabled());
        assertEquals("Sports", f2.getText().toString());
        assertTrue(f2.isEnabled());

        // The default order is insertion order (b, C, a) and the title gets no suffix. F2 then
        // shows only the Sports channel, and Z-A reverses the names, ignoring case.
        sort.findViewById(R.id.dialog_sort_button_default).performClick();
        idle();
        assertEquals("1b,2C,3a", grid(main));
        assertEquals("Channel list", title(main));
        f2.performClick();
        idle();
        assertEquals("1a", grid(main));
        assertEquals("Channel list : Sports", title(main));
        sort.findViewById(R.id.dialog_sort_button_za).performClick();
        idle();
        assertEquals("1C,2b,3a", grid(main));
        assertEquals("Channel list : Z-A", title(main));

        // the next start keeps Z-A
        NetworkChannelActivity.mSortScheme = NetworkChannelActivity.DEFAULT_SORT_SCHEME;
        // mSortScheme is static and outlives the activity, so it is reset above to make this new
        // instance take Z-A from the saved setting rather than from the previous instance.
        Activity next = startMainScreen();
        assertEquals("1C,2b,3a", grid(next));
        assertEquals("Channel list : Z-A", title(next));
    }
}
