/*
 * Checks FrameworkWrapper's logging, startup, device queries, property parsing and intents on a
 * Robolectric activity. Tests read the native log lines recorded by NativeSide as "<level>
 * <message>", the shared preferences, and the Robolectric shadows of system services. Tests that
 * change the default locale or time zone restore them in finally blocks so that later tests are
 * unaffected.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.hg.stubs.NativeSide;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class FrameworkWrapperTest extends GameTestCase
{
    /**
     * The five log calls map to levels 0 to 4 in the order verbose, debug, info, warning, error.
     */
    @Test
    public void logLevelsReachTheNativeSide()
    {
        FrameworkWrapper.logVerbose("v");
        FrameworkWrapper.logDebug("d");
        FrameworkWrapper.logInfo("i");
        FrameworkWrapper.logWarning("w");
        FrameworkWrapper.logError("e");
        assertEquals(Arrays.asList("0 v", "1 d", "2 i", "3 w", "4 e"), NativeSide.LOGS);
    }

    /**
     * The first startup logs at info level, stores the current time in seconds (within a minute)
     * and the version. A second startup leaves stored values such as "42" and "0.9" alone. Startup
     * also creates a notification channel named "Game".
     */
    @Test
    public void startupStoresTheNewsStateOnceAndCreatesTheChannel()
    {
        FrameworkWrapper.startup();
        assertTrue(NativeSide.LOGS.get(0).startsWith("2 FrameworkWrapper startup: com.hg.framework.core 1.0.0"));
        SharedPreferences prefs = activity.getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
        long stored = Long.parseLong(prefs.getString("framework.news.lastviewed", null));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000L - stored) < 60);
        assertEquals("1.0.0", prefs.getString("framework.news.lastviewed.version", null));

        prefs.edit().putString("framework.news.lastviewed", "42").putString("framework.news.lastviewed.version", "0.9").commit();
        FrameworkWrapper.startup();
        assertEquals("42", prefs.getString("framework.news.lastviewed", null));
        assertEquals("0.9", prefs.getString("framework.news.lastviewed.version", null));

        NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Game", manager.getNotificationChannel("com.hg.framework.core.notificationChannel").getName());
    }

    /**
     * The legacy language codes in, iw and ji must come out as id, he and yi, with the country
     * kept after an underscore.
     */
    @Test
    public void localeUsesTheCurrentLanguageCodes()
    {
        Locale before = Locale.getDefault();
        try
        {
            String[][] cases = {{"in", "ID", "id_ID"}, {"iw", "IL", "he_IL"}, {"ji", "US", "yi_US"}, {"de", "DE", "de_DE"}};
            for (String[] c : cases)
            {
                Locale.setDefault(new Locale(c[0], c[1]));
                assertEquals(c[2], FrameworkWrapper.getCurrentLocale());
            }
        }
        finally
        {
            Locale.setDefault(before);
        }
    }

    /**
     * The installation ID must parse as a UUID and be the same on a second call. 3L << 30 is 3
     * GiB, 3221225472 bytes, and is reported back unchanged.
     */
    @Test
    public void deviceAndAppQueries() throws Exception
    {
        assertEquals("com.hg.framework.core", FrameworkWrapper.getPackageName());
        assertEquals("1.0.0", FrameworkWrapper.getVersionNumber());
        String installation = FrameworkWrapper.getUniqueInstallationID();
        assertEquals(installation, UUID.fromString(installation).toString());
        assertEquals(installation, FrameworkWrapper.getUniqueInstallationID());
        assertEquals(FrameworkWrapper.getDisplayMetrics().densityDpi, FrameworkWrapper.getDisplayDensity());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3L << 30, FrameworkWrapper.getMemorySize());

        assertTrue(FrameworkWrapper.getExternalImageDirectory().endsWith("/Pictures"));
        assertNull(FrameworkWrapper.openAssetFileDescriptor("missing.bin"));

        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try
        {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            Locale.setDefault(Locale.US);
            // 86400000 ms is one day after the epoch, which in UTC is 2 January 1970, giving
            // "1/2/70" in the short US format.
            assertEquals("1/2/70", FrameworkWrapper.formatTimestampToLocalizedDate(86400000L));
        }
        finally
        {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }

        // On the main thread the info is "UI Thread", and on any other thread it is the thread
        // name, a slash and the thread id. The join makes the worker's write visible before the
        // assert.
        assertEquals("UI Thread", FrameworkWrapper.getThreadInfo());
        final String[] info = new String[1];
        Thread worker = new Thread("worker")
        {
            @Override
            public void run()
            {
                info[0] = FrameworkWrapper.getThreadInfo();
            }
        };
        worker.start();
        worker.join();
        assertEquals("worker/" + worker.getId(), info[0]);
    }

    /**
     * A missing key or an unparsable value gives the default. "12abc" fails for both int and
     * float. "9000000000" overflows an int but fits a long. For booleans, "TRUE" counts as true,
     * while a present "yes" gives false rather than the default.
     */
    @Test
    public void propertiesFallBackToTheDefaultWhenMissingOrUnparsable()
    {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("int", "12");
        data.put("bad", "12abc");
        data.put("long", "9000000000");
        data.put("float", "1.5");
        data.put("true", "TRUE");
        data.put("yes", "yes");
        assertEquals("x", FrameworkWrapper.getStringProperty("missing", data, "x"));
        assertEquals(12, FrameworkWrapper.getIntegerProperty("int", data, 0));
        assertEquals(7, FrameworkWrapper.getIntegerProperty("bad", data, 7));
        assertEquals(7, FrameworkWrapper.getIntegerProperty("long", data, 7));
        assertEquals(9000000000L, FrameworkWrapper.getLongProperty("long", data, 0));
        assertEquals(1.5f, FrameworkWrapper.getFloatProperty("float", data, 0), 0);
        assertEquals(2f, FrameworkWrapper.getFloatProperty("bad", data, 2f), 0);
        assertTrue(FrameworkWrapper.getBooleanProperty("true", data, false));
        assertFalse(FrameworkWrapper.getBooleanProperty("yes", data, true));
        assertTrue(FrameworkWrapper.getBooleanProperty("missing", data, true));
    }

    /**
     * Without the permission, vibration is reported unsupported. The cached check flag is reset so
     * the next call checks again after the grant, and 0.25 s then becomes 250 ms.
     */
    @Test
    public void vibrationNeedsThePermissionAndTakesSeconds() throws Exception
    {
        assertFalse(FrameworkWrapper.isVibraSupported());
        setStatic(FrameworkWrapper.class, "hasCheckedVibraSupport", false);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        FrameworkWrapper.vibrate(0.25f);
        assertEquals(250, shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    /**
     * The bit pattern of 1.0f passed as the int argument gives a long toast, while a plain 500
     * gives a short one.
     */
    @Test
    public void toastDurationsAreMappedToShortOrLong()
    {
        FrameworkWrapper.displayToast("float input", Float.floatToIntBits(1.0f));
        assertEquals("float input", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        FrameworkWrapper.displayToast("small input", 500);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void viewsAndScreenOnGoToTheHostLayout()
    {
        View view = new View(activity);
        FrameworkWrapper.addView(view);
        assertEquals(activity.getLayout(), view.getParent());
        FrameworkWrapper.removeView(view);
        assertNull(view.getParent());
        FrameworkWrapper.setKeepScreenOn(true);
        assertTrue(activity.getLayout().getKeepScreenOn());
    }

    /**
     * An empty rate URL falls back to the store link for the app's own package, and a non-empty
     * one is opened as given. The settings intent names the package with the package: scheme.
     */
    @Test
    public void galleryRateMeAndSettingsSendTheirIntents()
    {
        FrameworkWrapper.updateDeviceGallery("/sdcard/shot.png");
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/shot.png", scan.getDataString());

        FrameworkWrapper.openRateMe("");
        assertEquals("market://details?id=com.hg.framework.core", shadowOf(activity).getNextStartedActivity().getDataString());
        FrameworkWrapper.openRateMe("https://rate.example/");
        assertEquals("https://rate.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        FrameworkWrapper.openAppDetailsSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.hg.framework.core", settings.getDataString());
    }
}
