/*
 * Exercises the framework's HTTP GET, news-count polling and runtime-permission paths against a
 * local HTTP server that starts before each test and stops after it. The server's handler records
 * the request's query and answers with whatever the body field holds, with status 404 for the path
 * "/missing" and 200 for any other path. The HTTP helpers clear NativeSide, call a
 * FrameworkWrapper entry point and wait for the first native callback. The permission tests grant
 * or answer requests through the Robolectric shadow activity, idle the main looper and compare the
 * recorded callback strings.
 */
package com.hg.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.hg.stubs.NativeSide;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class HttpAndPermissionTest extends GameTestCase
{
    private static final String CAMERA = Manifest.permission.CAMERA;

    private HttpServer server;
    private String base;
    /**
     * Both fields are volatile because the server's own thread reads body and writes lastQuery,
     * while the test thread writes body and reads lastQuery.
     */
    private volatile String body = "hello";
    private volatile String lastQuery;

    @Before
    public void serve() throws IOException
    {
        // Port 0 lets the system pick a free port, so parallel runs don't clash, and a backlog of
        // 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                lastQuery = exchange.getRequestURI().getQuery();
                byte[] bytes = body.getBytes("UTF-8");
                // The body is written for a 404 too, so the test at the end of
                // httpGetRequestReportsStatusAndBody shows the framework drops the body for a
                // failed request.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        base = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private NativeSide.Call get(String url) throws InterruptedException
    {
        // awaitCallback returns the first recorded call, so the log is cleared first to make that
        // call this request's answer.
        NativeSide.clear();
        FrameworkWrapper.httpGetRequest(5, 6, url);
        return awaitCallback();
    }

    private String news(String response, String path) throws InterruptedException
    {
        body = response;
        NativeSide.clear();
        FrameworkWrapper.checkNewsItems(5, 6, "android", "http://" + base + path);
        return Arrays.toString(awaitCallback().args);
    }

    @Test
    public void httpGetRequestReportsStatusAndBody() throws InterruptedException
    {
        NativeSide.Call call = get("http://" + base + "/page");
        // The string reads as ids 5 and 6 echoed back, an empty name, the status 200 in args, and
        // the 5 bytes of "hello".
        assertEquals("callback 5 6 \"\" [200] 5 bytes", call.toString());
        assertEquals("hello", new String(call.data));
        // A URL without a scheme still reaches the server and reports 200.
        assertEquals("[200]", Arrays.toString(get(base + "/page").args));
        // A 404 is reported as status 0, with no body attached.
        assertEquals("callback 5 6 \"\" [0]", get("http://" + base + "/missing").toString());
    }

    @Test
    public void checkNewsItemsParsesShortAnswersOnly() throws InterruptedException
    {
        // Opening the news page stores the visit time that checkNewsItems must send back as its
        // "since" parameter.
        FrameworkWrapper.showNewsPage(0, 0, null, null);
        String visit = activity.getSharedPreferences("frameworkData", Context.MODE_PRIVATE).getString("framework.news.lastviewed", null);
        assertEquals("[3, 1]", news("{\"news\":\"3\", \"updates\":\"1\"}", "/news"));
        assertTrue(lastQuery.startsWith("webview&platform=android&lang="));
        assertTrue(lastQuery.endsWith("&since=" + visit + "&itemCount"));
        // "99999999999" is larger than an int can hold (2147483647), so only the updates count
        // falls back to 0 while news stays 3.
        assertEquals("[3, 0]", news("{\"news\":\"3\",\"updates\":\"99999999999\"}", "/news"));
        char[] padding = new char[255];
        Arrays.fill(padding, ' ');
        // 12 characters of JSON plus 255 spaces make a 267-character answer, which is rejected as
        // a whole, so both counts come back 0.
        assertEquals("[0, 0]", news("{\"news\":\"3\"}" + new String(padding), "/news"));
        // A 404 also gives zero counts, even though the body would parse.
        assertEquals("[0, 0]", news("{\"news\":\"3\"}", "/missing"));
    }

    @Test
    public void aGrantedPermissionIsReportedAtOnce()
    {
        assertFalse(FrameworkWrapper.checkPermission(CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(FrameworkWrapper.checkPermission(CAMERA));
        FrameworkWrapper.requestPermission(3, 4, CAMERA, null);
        // When the permission is already held, no system request is made, and the callback arrives
        // at once with 1 for granted.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList("callback 3 4 \"\" [android.permission.CAMERA, 1]"), callbacks());
    }

    private ShadowActivity.PermissionsRequest requestAndAnswer(String explanation, int result)
    {
        // Sends the request, checks that only CAMERA was asked for, feeds the given result back,
        // and idles so work posted to the main looper runs; the request is returned so callers can
        // compare request codes.
        FrameworkWrapper.requestPermission(3, 4, CAMERA, explanation);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        idle();
        return request;
    }

    @Test
    public void theSystemAnswerIsReportedWithoutRationale()
    {
        // Without the rationale flag, even a non-empty explanation shows no dialog, and the
        // answers come back as 1 for granted and 0 for denied.
        requestAndAnswer("why", PackageManager.PERMISSION_GRANTED);
        requestAndAnswer("why", PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList("callback 3 4 \"\" [android.permission.CAMERA, 1]", "callback 3 4 \"\" [android.permission.CAMERA, 0]"), callbacks());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDueRationaleShowsTheRetryDialog()
    {
        // With the rationale flag set, a denial with an explanation opens a dialog instead of
        // reporting straight away.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        ShadowActivity.PermissionsRequest first = requestAndAnswer("To take photos", PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        // The positive button asks again under a new request code, and nothing is reported until
        // that answer comes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest retry = shadowOf(activity).getLastRequestedPermission();
        assertNotEquals(first.requestCode, retry.requestCode);
        assertTrue(callbacks().isEmpty());

        // A second denial shows the dialog again, and its negative button reports the denial as 0.
        activity.onRequestPermissionsResult(retry.requestCode, retry.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("callback 3 4 \"\" [android.permission.CAMERA, 0]"), callbacks());

        requestAndAnswer("To take photos", PackageManager.PERMISSION_DENIED);
        // Cancelling the dialog also reports a denial, and an empty explanation skips the dialog,
        // so each of these two adds one callback, making three in all.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        requestAndAnswer("", PackageManager.PERMISSION_DENIED);
        assertEquals(3, callbacks().size());
        assertEquals("callback 3 4 \"\" [android.permission.CAMERA, 0]", callbacks().get(2));
    }
}
