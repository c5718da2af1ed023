/*
 * Checks that showNewsPage stores the visit time, in seconds, and the app version in the
 * frameworkData preferences and then starts NewsPageActivity. It also checks that the activity's
 * WebView loads a news URL built from the locale, the package, the version and that stored time,
 * and that the native callback is sent only after the page closes. A second test checks that
 * getNewsPageUrl uses a given base URL and platform.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class NewsPageTest extends GameTestCase
{
    @Test
    public void theNewsPageLoadsItsUrlAndReportsItsClosing()
    {
        SharedPreferences prefs = activity.getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
        // Older values are stored first so the test can see showNewsPage replace both of them.
        prefs.edit().putString("framework.news.lastviewed", "100").putString("framework.news.lastviewed.version", "0.9").commit();
        FrameworkWrapper.showNewsPage(5, 6, null, null);
        String visit = prefs.getString("framework.news.lastviewed", null);
        // The 60-second margin allows for a slow run between the store and this check.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000L - Long.parseLong(visit)) < 60);
        assertEquals("1.0.0", prefs.getString("framework.news.lastviewed.version", null));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsPageActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<NewsPageActivity> controller = Robolectric.buildActivity(NewsPageActivity.class, intent).setup();
        NewsPageActivity page = controller.get();
        // The page's WebView is the first child of its content view.
        WebView webView = (WebView)((ViewGroup)page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.gamestudio.example/newsletter/?webview&platform=android&lang=" + FrameworkWrapper.getCurrentLocale()
                + "&app=com.hg.framework.core&version=1.0.0&since=" + visit, shadowOf(webView).getLastLoadedUrl());
        assertTrue(callbacks().isEmpty());

        page.onBackPressed();
        assertTrue(page.isFinishing());
        controller.pause().stop().destroy();
        // The callback, with no arguments, comes only after back, pause, stop and destroy, not
        // while the page is open.
        assertEquals(Arrays.asList("callback 5 6 \"\" []"), callbacks());
    }

    @Test
    public void aGivenUrlAndPlatformReplaceTheDefaults()
    {
        assertTrue(FrameworkWrapper.getNewsPageUrl("https://news.example/", "mac").startsWith("https://news.example/?webview&platform=mac&lang="));
    }
}
