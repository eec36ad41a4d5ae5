/*
 * Tests the web pages of HttpdService over real loopback HTTP inside Robolectric. setUp adds one
 * channel whose name and URL hold HTML-special characters, then stores a free port as the "port"
 * property. A test must call startService before get: it opens the main screen, takes the service
 * intent that the screen started, builds the service and waits until the port accepts connections.
 * The tests then check listing, editing, grid reloads, login from the property table, shutdown,
 * address masking and the sharing address. tearDown destroys any service still held.
 */
package net.pelbetro.inettvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;

import net.pelbetro.inettvplayer.utils.DataBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

/** Remote editing through the web page that HttpdService serves. */
@RunWith(RobolectricTestRunner.class)
public class WebEditTest {
    private ContentResolver resolver;
    private Activity main;
    private ServiceController<HttpdService> service;
    private int port;
    /**
     * Row id of the channel added in setUp, used for the edit form, delete and masking tests.
     */
    private long news;
    /** What the browser sends as user:password, or null for nothing. */
    private String credentials = "user:pass";

    @Before
    public void setUp() throws Exception {
        Box.makeFolders();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The name holds <, & and " and the URL holds &, so the list page has to escape them.
        news = ChannelStoreTest.addChannel(resolver, "LIVE", "<News & \"Sport\">", "http://127.0.0.1/news?a=1&b=2");
        // Binding port 0 lets the system choose a free port, and closing it releases that port for
        // the service.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        // startService waits for a listener on this port, so the service must bind the value
        // stored here.
        property("port", String.valueOf(port));
    }

    private void property(String name, String value) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("value", value);
        resolver.insert(DataBase.CONTENT_PROPERTY_URI, row);
    }

    @After
    public void tearDown() {
        // service is null when a test never started one or has already destroyed it, so destroy
        // runs at most once.
        if (service != null) {
            service.destroy();
        }
    }

    /** Starts the main screen, then the service that it asks for, as the host would. */
    private void startService() throws Exception {
        main = MainScreenTest.startMainScreen();
        // This is the intent that the main screen passed to startService. Resolving it checks that
        // the manifest maps it to HttpdService.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(start, 0);
        assertEquals(HttpdService.class.getName(), info.serviceInfo.name);
        service = Robolectric.buildService(HttpdService.class, start).create().startCommand(0, 1);
        // The check passes once a plain connect to the port succeeds, meaning the server is
        // listening.
        Box.waitFor(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The status code, a new line and the page. */
    private String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so each call returns the status and body of the path itself.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Connection", "close");
        connection.setReadTimeout(10000);
        if (credentials != null) {
            // Basic authentication: the Base64 of the UTF-8 bytes of user:password.
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
        }
        int code = connection.getResponseCode();
        // For codes of 400 and above getInputStream throws, so the error stream is read instead.
        // It can be null, which turns a 404 with no body into "404\n".
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        return code + "\n" + (in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
    }

    @Test
    public void pagesListAddEditAndDeleteChannelsAndTheGridReloads() throws Exception {
        startService();
        String list = get("/channels");
        assertTrue(list.startsWith("200\n"));
        assertTrue(list.contains(">1</td>"));
        assertTrue(list.contains(">LIVE</td>"));
        // Checks the escapes: < becomes &lt;, & becomes &amp; and " becomes &quot;.
        assertTrue(list.contains("&lt;News &amp; &quot;Sport&quot;&gt;"));
        assertTrue(list.contains("http://127.0.0.1/news?a=1&amp;b=2"));
        assertTrue(get("/").contains("url=/channels"));

        assertTrue(get("/add?channel_type=VOD&channel_name=Film&channel_url=http%3A%2F%2F127.0.0.1%2Ffilm")
                .startsWith("200\n"));
        // The grid is polled instead of read once, because it changes only after the database
        // change reaches the screen.
        Box.waitFor(() -> MainScreenTest.grid(main).equals("1<News & \"Sport\">,2Film"));
        long film = ChannelStoreTest.idOf(resolver, "http://127.0.0.1/film");

        String form = get("/edit_form?id=" + film);
        assertTrue(form.contains("value='Film'"));
        assertTrue(form.contains("value='http://127.0.0.1/film'"));
        assertTrue(form.contains("<option value='VOD' selected>"));
        get("/edit?id=" + film + "&channel_type=LIVE&channel_name=Cinema&channel_url=http%3A%2F%2F127.0.0.1%2Fcinema");
        Box.waitFor(() -> MainScreenTest.grid(main).equals("1<News & \"Sport\">,2Cinema"));
        // An edit keeps the row id and only its fields change.
        assertEquals(film, ChannelStoreTest.idOf(resolver, "http://127.0.0.1/cinema"));

        get("/del?id=" + news);
        // Deleting the first channel leaves Cinema alone, now in first place.
        Box.waitFor(() -> MainScreenTest.grid(main).equals("1Cinema"));
    }

    @Test
    public void refusesAnAddWithoutNameAnUnknownChannelAndAnUnknownPage() throws Exception {
        startService();
        get("/add?channel_type=LIVE&channel_name=&channel_url=http%3A%2F%2F127.0.0.1%2Fx");
        // idOf answers -1 when no row has that URL, so an empty name stores nothing.
        assertEquals(-1, ChannelStoreTest.idOf(resolver, "http://127.0.0.1/x"));
        assertTrue(get("/edit_form?id=999").startsWith("400\n"));
        assertTrue(get("/nothing_here").startsWith("404\n"));
    }

    @Test
    public void pagesAskForTheUserAndPasswordThatThePropertyTableHolds() throws Exception {
        property("user", "admin");
        property("pass", "secret");
        // null sends no Authorization header at all.
        credentials = null;
        startService();
        assertTrue(get("/channels").startsWith("401\n"));
        // A delete without login is refused, and the later idOf check shows that the row survived.
        assertTrue(get("/del?id=" + news).startsWith("401\n"));
        assertTrue(get("/nothing_here").startsWith("401\n"));
        credentials = "user:pass";
        // Once user and pass are set in the properties, the default user:pass is refused.
        assertTrue(get("/channels").startsWith("401\n"));
        assertEquals(news, ChannelStoreTest.idOf(resolver, "http://127.0.0.1/news?a=1&b=2"));
        credentials = "admin:secret";
        assertTrue(get("/channels").startsWith("200\n"));
    }

    @Test
    public void theServerStopsWithTheServiceEvenWhenARequestComesAfter() throws Exception {
        startService();
        service.destroy();
        // Cleared so that tearDown does not destroy the service a second time.
        service = null;
        Socket late = new Socket();
        try {
            // The connect may be refused if the listener has already closed, and that outcome is
            // accepted.
            late.connect(new InetSocketAddress("127.0.0.1", port));
        } catch (IOException stoppedAlready) {
            // the server was between requests when it stopped
        }
        // Binding the port again succeeds only after the server socket has closed, even with the
        // late connection still open.
        Box.waitFor(() -> {
            try (ServerSocket again = new ServerSocket(port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        late.close();
    }

    @Test
    public void hideUrlMasksTheAddresses() throws Exception {
        ShadowSystemProperties.override("inettv.hide.url", "1");
        startService();
        String list = get("/channels");
        assertFalse(list.contains("127.0.0.1/news"));
        assertTrue(list.contains(">" + "*".repeat("http://127.0.0.1/news?a=1&b=2".length()) + "</td>"));
        assertTrue(get("/edit_form?id=" + news).contains("type='password'"));
    }

    @Test
    public void networkUpShowsTheSharingAddress() throws Exception {
        startService();
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, up));
        // Lets the broadcast be handled before the text view is read.
        MainScreenTest.idle();

        // Finds the host's first non-loopback IPv4 address, the one the screen is expected to
        // show.
        String ip = null;
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (ip == null && !address.isLoopbackAddress() && address instanceof Inet4Address) {
                    ip = address.getHostAddress();
                }
            }
        }
        String shown = ((TextView) main.findViewById(R.id.textViewPath)).getText().toString();
        // The expected address uses port 18001, not the test's "port" property, and the
        // unavailable text has no space after the colon.
        assertEquals(ip != null ? "Network sharing : http://" + ip + ":18001" : "Network sharing :Not available", shown);
    }
}
