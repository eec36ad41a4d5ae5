/*
 * Checks that M3U playlists become rows in the channel store, whether read from a USB file,
 * downloaded from a URL, or picked through a portal page. It also checks that an export to USB
 * imports back as the same channels. A local HttpServer serves PLAYLIST on a free port for each
 * test. FileDialog choices are either clicked through the real dialog or answered directly with
 * RESULT_PATH. Results are awaited with Box.waitFor before names, types and counts are checked
 * through the resolver.
 */
package net.pelbetro.inettvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.calbetra.FileDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;

import net.pelbetro.inettvplayer.utils.DataBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/** Playlist import from USB and from the network, export to USB. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Covers the parser's edge cases. The URL before #EXTM3U is not stored, and a title containing
     * a comma keeps only the part after it (World). type="vod" gives VOD, a URL with no #EXTINF is
     * named NO-NAME, and a new name for an existing URL renames that row, leaving four channels.
     */
    static final String PLAYLIST = "http://127.0.0.1/ghost\n"
            + "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"x\",News, World\n"
            + "http://127.0.0.1/news\n"
            + "\n"
            + "#EXTINF:-1 type=\"vod\",Film\n"
            + "http://127.0.0.1/film\n"
            + "http://127.0.0.1/plain\n"
            + "#EXTINF:-1,Renamed\n"
            + "http://127.0.0.1/old\n";

    private ContentResolver resolver;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Box.makeFolders();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Port 0 lets the system pick a free port, and listUrl reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // Sends PLAYLIST as UTF-8 with its exact byte length, so the saved download can be
            // compared byte for byte.
            byte[] body = PLAYLIST.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops at once with no grace period, then removes the USB tree.
        server.stop(0);
        Box.delete(FileDialogTest.USB);
    }

    private String listUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
    }

    /** type:name of the stored channel with that URL, or null. */
    private String stored(String url) {
        // Selects by url; for example, the film row gives "VOD:Film", and an unknown URL gives
        // null.
        Cursor c = resolver.query(DataBase.CONTENT_CHANNEL_LIST_URI, new String[] {"type", "name"},
                "url=?", new String[] {url}, null);
        String row = c.moveToFirst() ? c.getString(0) + ":" + c.getString(1) : null;
        c.close();
        return row;
    }

    /** Chooses the entries named, folder by folder, in the FileDialog the main screen started. */
    private static void choose(Activity main, String... names) {
        // A null name presses the select button, choosing the folder currently shown; any other
        // name clicks that row. The dialog's result is then passed to the main screen.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, request).setup().get();
        ListView list = dialog.getListView();
        for (String name : names) {
            if (name == null) {
                dialog.findViewById(R.id.fdButtonSelect).performClick();
            } else {
                list.performItemClick(null, FileDialogTest.indexOf(list, name), 0);
            }
        }
        shadowOf(main).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** Picks the USB import and hands back the file as FileDialog's result. */
    private static void importFile(Activity main, File file) {
        // Opens menu entry 0, then answers the FileDialog request it started without building the
        // dialog.
        MainScreenTest.pickMenu(main, 0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getAbsolutePath()));
    }

    private void expectImported(Activity main) throws Exception {
        // Four rows are awaited first because the import lands after the menu pick; the grid is in
        // A-Z order, ignoring case.
        Box.waitFor(() -> MainScreenTest.grid(main).split(",").length == 4);
        assertEquals("1Film,2NO-NAME,3Renamed,4World", MainScreenTest.grid(main));
        assertEquals("VOD:Film", stored("http://127.0.0.1/film"));
        assertEquals("LIVE:NO-NAME", stored("http://127.0.0.1/plain"));
        assertEquals("LIVE:World", stored("http://127.0.0.1/news"));
        assertEquals("LIVE:Renamed", stored("http://127.0.0.1/old"));
        // Four rows: ghost is dropped, and the old URL keeps a single row.
        assertEquals(4, ChannelStoreTest.count(resolver, DataBase.CONTENT_CHANNEL_LIST_URI));
    }

    @Test
    public void usbImportBecomesChannelsAndIsBackedUp() throws Exception {
        // The existing Old row at the old URL must end up renamed, not duplicated.
        ChannelStoreTest.addChannel(resolver, "LIVE", "Old", "http://127.0.0.1/old");
        FileDialogTest.writeFile(new File(FileDialogTest.PARTITION, "list.m3u"), PLAYLIST);
        Activity main = MainScreenTest.startMainScreen();

        MainScreenTest.pickMenu(main, 0);
        choose(main, "usb1", "list.m3u");

        expectImported(main);
        // The backup counts as done once it has grown to the database's length.
        Box.waitFor(() -> new File(Box.BACKUP).length() == new File(Box.DB).length());
        assertTrue(new File(Box.BACKUP).exists());
    }

    @Test
    public void usbImportReadsAnEucKrPlaylist() throws Exception {
        File file = new File(FileDialogTest.PARTITION, "korea.m3u");
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        // The title is written in EUC-KR, not UTF-8, so it is stored correctly only if the
        // importer reads the file in that charset.
        out.write("#EXTM3U\n#EXTINF:-1,한국 뉴스\nhttp://127.0.0.1/kr\n".getBytes(Charset.forName("EUC-KR")));
        out.close();
        Activity main = MainScreenTest.startMainScreen();

        importFile(main, file);

        Box.waitFor(() -> "LIVE:한국 뉴스".equals(stored("http://127.0.0.1/kr")));
    }

    @Test
    public void networkImportDownloadsTheConfiguredUrl() throws Exception {
        // With ro.iptv.m3u.url set, menu entry 1 downloads that URL without asking, and the file
        // saved at Box.DOWNLOAD holds the playlist unchanged.
        ShadowSystemProperties.override("ro.iptv.m3u.url", listUrl());
        ChannelStoreTest.addChannel(resolver, "LIVE", "Old", "http://127.0.0.1/old");
        Activity main = MainScreenTest.startMainScreen();

        MainScreenTest.pickMenu(main, 1);

        expectImported(main);
        assertEquals(PLAYLIST, new String(Files.readAllBytes(new File(Box.DOWNLOAD).toPath()), "UTF-8"));
    }

    private static void typeUrl(String url) {
        // The URL prompt is the latest AlertDialog, and its custom view is the EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void networkImportAsksForTheUrlAndSkipsAMalformedOne() throws Exception {
        ChannelStoreTest.addChannel(resolver, "LIVE", "Old", "http://127.0.0.1/old");
        Activity main = MainScreenTest.startMainScreen();

        MainScreenTest.pickMenu(main, 1);
        // A malformed URL is skipped: after a short real-time wait and an idle, no download file
        // exists. The next attempt, with a valid URL, imports.
        typeUrl("not a url");
        Thread.sleep(200);
        MainScreenTest.idle();
        assertFalse(new File(Box.DOWNLOAD).exists());

        MainScreenTest.pickMenu(main, 1);
        typeUrl(listUrl());
        expectImported(main);
    }

    @Test
    public void portalLinkComesBackAndIsLoadedAndBackCancels() throws Exception {
        // With ro.buyer.name set to this value, menu entry 1 opens DownloadWebpageActivity on a
        // fixed portal page instead of the URL prompt.
        ShadowSystemProperties.override("ro.buyer.name", "hitech");
        ChannelStoreTest.addChannel(resolver, "LIVE", "Old", "http://127.0.0.1/old");
        Activity main = MainScreenTest.startMainScreen();

        MainScreenTest.pickMenu(main, 1);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DownloadWebpageActivity.class.getName(), request.getComponent().getClassName());
        DownloadWebpageActivity portal = Robolectric.buildActivity(DownloadWebpageActivity.class, request).setup().get();
        MainScreenTest.idle();
        WebView page = portal.findViewById(R.id.webview);
        assertEquals("http://www.g5.vendor-two.example/iptvlist.htm", shadowOf(page).getLastLoadedUrl());

        // A link the page tries to open finishes the activity with that URL as its result, and the
        // main screen then imports from it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, listUrl());
        assertTrue(portal.isFinishing());
        assertEquals(listUrl(), shadowOf(portal).getResultIntent().getStringExtra("url"));
        shadowOf(main).receiveResult(request, shadowOf(portal).getResultCode(), shadowOf(portal).getResultIntent());
        expectImported(main);

        // A second portal instance closed with BACK finishes with RESULT_CANCELED.
        DownloadWebpageActivity again = Robolectric.buildActivity(DownloadWebpageActivity.class, request).setup().get();
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void usbExportWritesAPlaylistThatImportsAsTheSameChannels() throws Exception {
        ChannelStoreTest.addChannel(resolver, "LIVE", "News", "http://127.0.0.1/news");
        ChannelStoreTest.addChannel(resolver, "LIVE", "Music", "http://127.0.0.1/music");
        FileDialogTest.PARTITION.mkdirs();
        Activity main = MainScreenTest.startMainScreen();

        // Menu entry 2 exports. Opening usb1 and pressing select writes one file into the
        // partition, named iptv_ followed by four digits, an underscore and six digits.
        MainScreenTest.pickMenu(main, 2);
        choose(main, "usb1", null);
        MainScreenTest.idle();

        File[] written = FileDialogTest.PARTITION.listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName(), written[0].getName().matches("iptv_\\d{4}_\\d{6}\\.m3u"));
        // in the list's current order, A-Z
        assertEquals("#EXTM3U\n#Music\nhttp://127.0.0.1/music\n#News\nhttp://127.0.0.1/news\n",
                new String(Files.readAllBytes(written[0].toPath()), "UTF-8"));

        // Each channel is written as a #name line followed by its URL. After the store is emptied,
        // importing the file yields both channels again as LIVE, and only those two.
        resolver.delete(DataBase.CONTENT_CHANNEL_LIST_URI, null, null);
        importFile(main, written[0]);
        Box.waitFor(() -> "LIVE:Music".equals(stored("http://127.0.0.1/music")));
        assertEquals("LIVE:News", stored("http://127.0.0.1/news"));
        assertEquals(2, ChannelStoreTest.count(resolver, DataBase.CONTENT_CHANNEL_LIST_URI));
    }
}
