/*
 * Plays channels through VideoReader, the activity the grid starts for a result, with
 * ShadowMediaPlayer serving the streams. A create listener records every MediaPlayer the code
 * makes, and the latest one counts as current. playing() polls until that player plays the wanted
 * URL, because opening a stream runs on another thread. The tests cover the banner, channel keys
 * and digits, the in-player list and sort panel, a channel change during a slow open, the VOD
 * hand-off, stream and network failures, the double BACK exit, and autoplay driven by system
 * properties.
 */
package net.pelbetro.inettvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.pelbetro.inettvplayer.video.VideoReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The full-screen player, opened from the grid. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private ContentResolver resolver;
    /**
     * Every MediaPlayer created during the test, in creation order; the last one is the current
     * player.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * main, request and player are set by playFromGrid and startPlayer and read by the helpers
     * below.
     */
    private Activity main;
    private Intent request;
    private VideoReader player;

    @Before
    public void setUp() {
        Box.makeFolders();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Registered before any player exists, so the first one is recorded too.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
    }

    private void addChannel(String type, String name) {
        // The URL ends with the channel name so stream(name) can rebuild the same DataSource. The
        // media info gives it a 60-second duration and no preparation delay, so it prepares
        // without error.
        String url = "http://127.0.0.1/" + name;
        ChannelStoreTest.addChannel(resolver, type, name, url);
        ShadowMediaPlayer.addMediaInfo(stream(name), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static DataSource stream(String name) {
        // Built the same way the shadow keys its media info, so equals() against a player's data
        // source matches.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("http://127.0.0.1/" + name));
    }

    private static void advance(long millis) {
        // Moves the main looper's clock forward and runs tasks that fall due in that span, such as
        // a banner timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the player that the main screen asked for and gives it its surface. */
    private void startPlayer() {
        // The intent the grid asked for is built into the player here.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VideoReader.class.getName(), request.getComponent().getClassName());
        player = Robolectric.buildActivity(VideoReader.class, request).setup().get();
        SurfaceView surface = player.findViewById(R.id.screenView);
        // The fake surface holder never fires its callbacks by itself, so each registered callback
        // gets surfaceCreated by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** Waits until the channel with that name plays. */
    private MediaPlayer playing(String name) throws InterruptedException {
        // The condition needs a player to exist, the latest one to be playing, and its source to
        // be that channel's URL; an older player still playing an earlier channel does not count.
        Box.waitFor(() -> !players.isEmpty() && current().isPlaying()
                && stream(name).equals(shadowOf(current()).getDataSource()));
        return current();
    }

    private MediaPlayer current() {
        // Throws on an empty list, which playing() rules out first.
        return players.get(players.size() - 1);
    }

    private void key(int keyCode) {
        // Goes through keyUp so the looper is idled after the key.
        MainScreenTest.keyUp(player, keyCode);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return player.findViewById(id).getVisibility();
    }

    private void playFromGrid(int position) {
        // Clicking a grid item makes the main screen request VideoReader for a result, and
        // startPlayer then builds that request.
        main = MainScreenTest.startMainScreen();
        GridView grid = main.findViewById(R.id.list_gridview);
        grid.performItemClick(null, position, 0);
        startPlayer();
    }

    @Test
    public void choosingAChannelPlaysItWithTheBannerThatInfoShowsAgain() throws Exception {
        addChannel("LIVE", "A");
        addChannel("LIVE", "B");
        addChannel("LIVE", "C");
        playFromGrid(1);

        playing("B");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The banner shows position 2 and name B and hides 3000 ms later. INFO brings it back for
        // another 3000 ms without disturbing playback.
        assertEquals(View.VISIBLE, visibility(R.id.channel_banner));
        assertEquals("2", text(R.id.banner_ch_num));
        assertEquals("B", text(R.id.banner_ch_name));
        advance(3000);
        assertEquals(View.GONE, visibility(R.id.channel_banner));

        key(KeyEvent.KEYCODE_INFO);
        assertEquals(View.VISIBLE, visibility(R.id.channel_banner));
        advance(3000);
        assertEquals(View.GONE, visibility(R.id.channel_banner));
        assertEquals(View.GONE, visibility(R.id.NoSignalLayout));
        assertTrue(current().isPlaying());
    }

    @Test
    public void channelKeysWrapAndDigitsOpenAChannel() throws Exception {
        addChannel("LIVE", "A");
        addChannel("LIVE", "B");
        addChannel("LIVE", "C");
        playFromGrid(2);
        playing("C");

        // From C, the last of three, CHANNEL_UP wraps to A, and CHANNEL_DOWN from A wraps back to
        // C.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        playing("A");
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        playing("C");
        // A digit shows its number in the banner at once, but channel 2 (B) opens only after the
        // clock moves two seconds.
        key(KeyEvent.KEYCODE_2);
        assertEquals("2", text(R.id.banner_ch_num));
        advance(2000);
        playing("B");
    }

    @Test
    public void channelListAndSortPanel() throws Exception {
        addChannel("LIVE", "b");
        addChannel("LIVE", "C");
        addChannel("LIVE", "a");
        // One channel goes into favourite group 4, so sorting by F 4 leaves a one-row list.
        ChannelStoreTest.addFavorites(resolver, 3, 4);
        playFromGrid(0);
        playing("a");

        // ENTER opens the channel list on the playing row, 0, whose title is yellow while the
        // others are not; clicking row 2 then plays C.
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals(View.VISIBLE, visibility(R.id.linearLayout1));
        ListView list = player.findViewById(R.id.list_view);
        assertEquals(0, list.getSelectedItemPosition());
        int yellow = player.getResources().getColor(R.color.yellow);
        TextView playingRow = list.getAdapter().getView(0, null, list).findViewById(R.id.textViewCommonTitle);
        TextView otherRow = list.getAdapter().getView(1, null, list).findViewById(R.id.textViewCommonTitle);
        assertEquals(yellow, playingRow.getCurrentTextColor());
        assertFalse(yellow == otherRow.getCurrentTextColor());
        list.performItemClick(null, 2, 0);
        playing("C");

        // DPAD_LEFT opens the sort panel with four entries, the last labelled F 4. Entry 0
        // restores insertion order (b, C, a), which puts C on row 1 and drops the title suffix;
        // advance(10) lets the re-sort run before the list is read.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, visibility(R.id.sort_layout));
        ListView sort = player.findViewById(R.id.list_sort);
        assertEquals(4, sort.getAdapter().getCount());
        assertEquals("F 4", ((TextView) sort.getAdapter().getView(3, null, sort)).getText().toString());
        sort.performItemClick(null, 0, sort.getAdapter().getItemId(0));
        advance(10);
        assertEquals("C", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.textViewCommonTitle)).getText().toString());
        assertEquals("Channel list", text(R.id.chlist_title));
        sort.performItemClick(null, 3, sort.getAdapter().getItemId(3));
        advance(10);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Channel list : F 4", text(R.id.chlist_title));
    }

    @Test
    public void aChannelChangeWhileTheStreamStillOpensPlaysTheNewChannel() throws Exception {
        // A gets no media info, so only the provider below answers for it, while B is registered
        // normally. EMULATE makes a call in the wrong state put the player into its error state,
        // as a device player would.
        ChannelStoreTest.addChannel(resolver, "LIVE", "A", "http://127.0.0.1/A");
        addChannel("LIVE", "B");
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            players.add(mediaPlayer);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        // A's server is slow to answer: opening it waits until the test lets it go on
        CountDownLatch opening = new CountDownLatch(1);
        // opening tells the test that A's open has begun; answer holds the provider until the test
        // releases it.
        CountDownLatch answer = new CountDownLatch(1);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opening.countDown();
            // Interruptions are swallowed and the wait resumes, so A's open always ends with a
            // valid answer, only later than B's.
            while (answer.getCount() > 0) {
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    // the player's stop interrupts the opening thread; the server answers all the same
                }
            }
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        playFromGrid(0);
        // Waits until A's open is blocked in the provider before changing channel.
        Box.waitFor(() -> opening.getCount() == 0);

        // From A, CHANNEL_UP goes to B while A's open is still pending; releasing A afterwards
        // must not disturb B.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        MediaPlayer b = playing("B");
        answer.countDown();
        // Waits until either A's old player finishes preparing or no-signal appears, then requires
        // no-signal to be hidden and B to still be playing.
        Box.waitFor(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.PREPARED
                || visibility(R.id.NoSignalLayout) == View.VISIBLE);
        assertEquals(View.GONE, visibility(R.id.NoSignalLayout));
        assertTrue(b.isPlaying());
    }

    @Test
    public void vodChannelGoesToTheExternalPlayer() throws Exception {
        addChannel("VOD", "Film");
        playFromGrid(0);
        // After 600 ms a VOD channel is handed to an external player with its URL in the path
        // extra, and VideoReader finishes.
        advance(600);

        Intent external = shadowOf(player).getNextStartedActivity();
        assertEquals("net.pelbetro.ntobeplayer", external.getComponent().getPackageName());
        assertEquals("http://127.0.0.1/Film", external.getStringExtra("path"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void aFailingStreamShowsTheToastAndNoSignal() throws Exception {
        ChannelStoreTest.addChannel(resolver, "LIVE", "Broken", "http://127.0.0.1/Broken");
        // The stream is registered to throw IOException on open, so the player shows the toast and
        // the no-signal layout.
        ShadowMediaPlayer.addException(stream("Broken"), new IOException("no stream"));
        playFromGrid(0);

        Box.waitFor(() -> visibility(R.id.NoSignalLayout) == View.VISIBLE);
        assertEquals("This channel can't be played", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailingStreamIsRetriedWithPlayContinues() throws Exception {
        // With iptv.play.continues set to 1, the failure still shows the toast but no-signal stays
        // hidden.
        ShadowSystemProperties.override("iptv.play.continues", "1");
        ChannelStoreTest.addChannel(resolver, "LIVE", "Flaky", "http://127.0.0.1/Flaky");
        ShadowMediaPlayer.addException(stream("Flaky"), new IOException("not yet"));
        playFromGrid(0);
        Box.waitFor(() -> "This channel can't be played".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, visibility(R.id.NoSignalLayout));

        // the stream comes back
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
        ShadowMediaPlayer.addMediaInfo(stream("Flaky"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        playing("Flaky");
    }

    @Test
    public void losingTheNetworkShowsAToast() throws Exception {
        addChannel("LIVE", "A");
        playFromGrid(0);
        // A CONNECTIVITY_ACTION broadcast carrying a disconnected Ethernet network info is enough
        // to raise the toast.
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, false, NetworkInfo.State.DISCONNECTED);
        player.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down));
        MainScreenTest.idle();
        assertEquals("The network is disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsAndTheGridSelectsTheChannel() throws Exception {
        addChannel("LIVE", "A");
        addChannel("LIVE", "B");
        addChannel("LIVE", "C");
        playFromGrid(1);
        playing("B");

        // The first BACK only warns. After 2100 ms, past the two-second window, the second BACK
        // warns again instead of exiting, and the third, inside the new window, finishes with
        // channel_index 1.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        advance(2100);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(player.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
        Intent result = shadowOf(player).getResultIntent();
        assertEquals(1, result.getIntExtra("channel_index", -1));

        // Handing that result to the main screen selects grid position 1, the channel that was
        // playing.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        MainScreenTest.idle();
        assertEquals(1, ((GridView) main.findViewById(R.id.list_gridview)).getSelectedItemPosition());
    }

    @Test
    public void autoplayOpensTheFirstChannel() throws Exception {
        // With iptv.autoplay set to 1, the main screen starts the player itself on the first
        // channel, with no grid click.
        ShadowSystemProperties.override("iptv.autoplay", "1");
        addChannel("LIVE", "A");
        addChannel("LIVE", "B");
        main = MainScreenTest.startMainScreen();
        startPlayer();
        playing("A");
    }

    @Test
    public void autoplayOnAnEmptyListStoresTheDefaultAddress() throws Exception {
        // With no channels, autoplay stores iptv.default.addr as the only channel, shown as
        // 1DEFAULT, and plays it.
        ShadowSystemProperties.override("iptv.autoplay", "1");
        ShadowSystemProperties.override("iptv.default.addr", "http://127.0.0.1/DEFAULT");
        ShadowMediaPlayer.addMediaInfo(stream("DEFAULT"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        main = MainScreenTest.startMainScreen();
        MainScreenTest.idle();
        assertEquals("1DEFAULT", MainScreenTest.grid(main));
        startPlayer();
        playing("DEFAULT");
    }
}
