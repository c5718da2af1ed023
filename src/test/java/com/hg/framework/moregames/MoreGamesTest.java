/*
 * Drives the more-games module under Robolectric. display() sets up module "more" with callback
 * object 11 and the rich backend, and the platform value picks the mode: a URL opens
 * MoreGamesActivity on that address, while "android" uses a downloaded cache. Cache downloads are
 * caught by interceptDownload, which poses as an HTTPS proxy and refuses them; one test instead
 * runs MoreGamesCacheUpdater against a local HTTP server that serves a zip. Other tests build the
 * activity straight from intent extras to check the play button's layout, its keys and where links
 * open. A closed screen is reported as callback 11 0 "more" [].
 */
package com.hg.framework.moregames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.hg.framework.GameTestCase;
import com.hg.framework.core.R;
import com.hg.framework.manager.MoreGamesManager;
import com.hg.stubs.NativeSide;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MoreGamesTest extends GameTestCase
{
    /**
     * Returns the activity started for a result, or null when none was started, which is what the
     * cache mode without a cache expects.
     */
    private ShadowActivity.IntentForResult display(String platform)
    {
        // 11 is the callback object that comes back as the first number in the "callback 11 0 ..."
        // lines.
        MoreGamesManager.configure(11);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("moregames.platform", platform);
        assertTrue(MoreGamesManager.create("more", MoreGamesBackendRichMoreGames.class.getName(), data));
        MoreGamesManager.init("more");
        MoreGamesManager.displayMoreGames("more");
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Creates, starts and resumes a real MoreGamesActivity from the intent, as the system would
     * for the intent display() captured.
     */
    private static MoreGamesActivity screen(Intent intent)
    {
        return Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();
    }

    /**
     * Sends the cache downloads, whose address is fixed in the backend, to a socket on this machine
     * and returns the first request line it gets.
     */
    private static String interceptDownload(Runnable trigger) throws Exception
    {
        // Port 0 takes any free port on loopback; a backlog of 1 is enough because only one
        // request is read.
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The JDK's default proxy selection reads these properties, so the download's HTTPS
        // connection sends its CONNECT line to this socket instead of reaching the host.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        try
        {
            trigger.run();
            // This is set after the trigger, but a connection made earlier still waits in the
            // backlog; if none arrives within ten seconds, accept throws and the test fails.
            proxy.setSoTimeout(10000);
            Socket socket = proxy.accept();
            // Only the first request line is read; the socket is then closed without a reply, so
            // the download fails.
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            socket.close();
            // The refused download is logged as an error; waiting for it keeps it out of later tests.
            for (int i = 0; i < 200 && !NativeSide.LOGS.toString().contains("4 MoreGamesCacheUpdater(more): failed"); i++)
            {
                // Waits at most 200 × 50 ms, that is ten seconds, and returns the line even if the
                // log entry never appears.
                Thread.sleep(50);
            }
            return line;
        }
        finally
        {
            // Cleared so that later connections in this JVM go direct; the module is disposed even
            // when the trigger or accept throws.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            proxy.close();
            MoreGamesManager.dispose("more");
        }
    }

    @Test
    public void urlModeShowsTheUrlAndReportsTheClosedScreen()
    {
        // A platform value that is a URL selects the URL mode.
        ShadowActivity.IntentForResult started = display("https://more.example/games");
        assertEquals(MoreGamesActivity.class.getName(), started.intent.getComponent().getClassName());
        MoreGamesActivity screen = screen(started.intent);
        assertEquals("https://more.example/games", shadowOf((WebView)screen.findViewById(R.id.webView)).getLastLoadedUrl());
        // The button finishes the screen, but nothing reaches the native side until the result
        // comes back to the game's activity.
        screen.findViewById(R.id.playButton).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(callbacks().isEmpty());

        // Hands the result to the game activity as the system would; only then is the close
        // reported.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("callback 11 0 \"more\" []"), callbacks());
        // The URL mode never creates the cache folder.
        assertFalse(new File(activity.getCacheDir(), "moregames").exists());
        MoreGamesManager.dispose("more");
        MoreGamesManager.init("more");
    }

    @Test
    public void cacheModeWithoutCacheDownloadsAndContinuesAtOnce() throws Exception
    {
        String request = interceptDownload(new Runnable()
        {
            @Override
            public void run()
            {
                // With "android" and no cache folder, no screen starts, so display() returns null,
                // yet the download still begins.
                assertNull(display("android"));
            }
        });
        // content.example:443 is the download host fixed in the backend, seen here in the proxy's
        // CONNECT line.
        assertEquals("CONNECT content.example:443 HTTP/1.1", request);
        // The close callback comes at once, with no screen shown.
        assertEquals(Arrays.asList("callback 11 0 \"more\" []"), callbacks());
    }

    @Test
    public void cacheModeShowsTheCachedPageThroughTheFileProvider() throws Exception
    {
        // The canonical path is used because the URL extra is compared with it as text below, so
        // both must name the folder the same way.
        File cache = new File(activity.getCacheDir().getCanonicalPath(), "moregames");
        cache.mkdirs();
        // An empty index.html is enough here for the screen to be shown from the cache.
        new File(cache, "index.html").createNewFile();
        // A one-element array lets the anonymous Runnable pass the started activity back out.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        interceptDownload(new Runnable()
        {
            @Override
            public void run()
            {
                started[0] = display("android");
                // The extra carries the cache folder with a trailing slash.
                assertEquals(cache.getPath() + "/", started[0].intent.getStringExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_WEBVIEW_URL));
                WebView webView = screen(started[0].intent).findViewById(R.id.webView);
                // The activity serves the folder through the file provider's content URL, not
                // through a file path.
                assertEquals("content://com.hg.framework.core.fileprovider/moregames/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
                assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("URL=index.html?source=com.hg.framework.core"));
                // This happens inside the trigger, before interceptDownload's finally disposes
                // "more".
                shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_CANCELED, null);
            }
        });
        assertEquals(Arrays.asList("callback 11 0 \"more\" []"), callbacks());
    }

    @Test
    public void theUpdaterUnpacksTheServedZip() throws Exception
    {
        // Builds a two-entry zip in memory with one entry in a subfolder, so unpacking must also
        // create img/.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write("<html>games</html>".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("img/back.gif"));
        zip.write(new byte[] {7});
        zip.close();
        final byte[] body = bytes.toByteArray();
        // Port 0 picks a free port; the handler answers every path with the zip, so the
        // "/android.zip" name is not checked.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        File cache = new File(activity.getCacheDir(), "moregames");
        try
        {
            // run() is called directly, so the download and the unpacking finish on this thread
            // before the asserts run.
            new MoreGamesCacheUpdater("more", true, "http://127.0.0.1:" + server.getAddress().getPort() + "/android.zip", cache).run();
        }
        finally
        {
            // Stopped even if run() throws; 0 means open exchanges are not waited for.
            server.stop(0);
        }
        assertEquals("<html>games</html>", new String(Files.readAllBytes(new File(cache, "index.html").toPath()), "UTF-8"));
        assertEquals(1, new File(cache, "img/back.gif").length());
        // Log lines are kept as level and message, so the 1 here is the level of the first line.
        assertTrue(NativeSide.LOGS.get(0).startsWith("1 MoreGamesCacheUpdater(more): run()"));
    }

    /**
     * Builds the intent by hand, bypassing the manager, so the layout depends only on these
     * extras.
     */
    private static MoreGamesActivity sizedScreen(int width, int height)
    {
        Intent intent = new Intent();
        intent.putExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_LOAD_WITH_URL, true);
        intent.putExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_WEBVIEW_URL, "https://more.example/");
        intent.putExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_VIEW_WIDTH, width);
        intent.putExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_VIEW_HEIGHT, height);
        return screen(intent);
    }

    @Test
    public void thePlayButtonSitsRightInLandscapeAndOnTopInPortrait()
    {
        // In landscape the button takes the full height and keeps the image's proportions: an
        // image 100 wide and 200 high gives round(100 × 720 / 200) = 360 wide.
        MoreGamesActivity landscape = sizedScreen(1280, 720);
        View button = landscape.findViewById(R.id.playButton);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)button.getLayoutParams();
        int imageWidth = button.getBackground().getIntrinsicWidth();
        int imageHeight = button.getBackground().getIntrinsicHeight();
        assertEquals(Math.round(imageWidth * 720f / imageHeight), params.width);
        assertEquals(720, params.height);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        // The web view is laid out left of the button, which keeps the button at the right edge.
        assertEquals(R.id.playButton, ((RelativeLayout.LayoutParams)landscape.findViewById(R.id.webView).getLayoutParams()).getRules()[RelativeLayout.LEFT_OF]);

        // Portrait swaps the roles: the width is 720 and the height is scaled, so the same 100 ×
        // 200 image gives round(200 × 720 / 100) = 1440, and the web view sits below the button.
        MoreGamesActivity portrait = sizedScreen(720, 1280);
        params = (RelativeLayout.LayoutParams)portrait.findViewById(R.id.playButton).getLayoutParams();
        assertEquals(720, params.width);
        assertEquals(Math.round(imageHeight * 720f / imageWidth), params.height);
        assertEquals(R.id.playButton, ((RelativeLayout.LayoutParams)portrait.findViewById(R.id.webView).getLayoutParams()).getRules()[RelativeLayout.BELOW]);
    }

    @Test
    public void keysCloseTheScreenAndLinksGoOut()
    {
        MoreGamesActivity screen = sizedScreen(1280, 720);
        View button = screen.findViewById(R.id.playButton);
        WebView webView = screen.findViewById(R.id.webView);
        // A direction key leaves the screen open; the A button closes it, as a click does.
        button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertFalse(screen.isFinishing());
        button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(screen.isFinishing());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // File URLs and file-provider URLs stay in the web view (false); any other link is opened
        // outside it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/index.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "content://com.hg.framework.core.fileprovider/moregames/a.html"));
        // Returns true and starts an activity whose data is the link, flagged to run in a new
        // task.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://store.example/game"));
        Intent out = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://store.example/game", out.getDataString());
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
