package com.hg.framework.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.hg.framework.GameTestCase;
import com.hg.framework.listener.IAdBackendListener;
import com.hg.framework.listener.IDialogBackendListener;
import com.hg.framework.listener.IInterstitialBackendListener;
import com.hg.framework.listener.ILicenseVerificationBackendListener;
import com.hg.stubs.AnalyticsBackendStandIn;
import com.hg.stubs.NativeSide;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class ManagersTest extends GameTestCase
{
    /**
     * A shared empty configuration, which no test changes.
     */
    private static final HashMap<String, String> NO_DATA = new HashMap<String, String>();

    /**
     * Builds a one-entry configuration map for a backend.
     */
    private static HashMap<String, String> data(String key, String value)
    {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put(key, value);
        return data;
    }

    private void storeConsent(int consent)
    {
        // commit writes synchronously, so the value is stored before the next manager call reads
        // it.
        activity.getSharedPreferences("frameworkData", Context.MODE_PRIVATE).edit().putInt("GDPRUserConsent", consent).commit();
    }

    @Test
    public void adManagerLifeCycle()
    {
        // 7 becomes the leading number of every ad callback below.
        AdManager.configure(7);
        assertTrue(AdManager.create("banner", "com.hg.stubs.AdBackendStandIn", data("width", "468")));
        // An unknown class name makes create return false instead of failing.
        assertFalse(AdManager.create("banner", "com.example.Missing", NO_DATA));
        // No consent is stored yet, so this init leaves no log line, and neither does this stop;
        // the log holds one init and one stop, both from after storeConsent(2).
        AdManager.init("banner");
        AdManager.requestAd("banner");
        AdManager.stopRemoveAdButtonAnimation("banner", true);
        idle();

        storeConsent(2);
        AdManager.init("banner");
        idle();
        AdManager.requestAd("banner");
        AdManager.setAdVisibility("banner", true);
        AdManager.setAdVisibility("banner", false);
        AdManager.startRemoveAdButtonAnimation("banner");
        AdManager.stopRemoveAdButtonAnimation("banner", true);
        AdManager.fireOnLeaveApplication("banner");
        AdManager.fireOnPressRemoveAdButton("banner");
        // The width comes from the "width" entry of the configuration, and an id that was never
        // created reports 0.
        assertEquals(468, AdManager.getAdWidth("banner"));
        assertEquals(50, AdManager.getAdHeight("banner"));
        assertEquals(0, AdManager.getAdWidth("other"));
        // After dispose, the later init and requestAd add no log lines, since "dispose" is the
        // last entry in the log.
        AdManager.dispose("banner");
        AdManager.init("banner");
        AdManager.requestAd("banner");
        idle();

        // The six callbacks carry the codes 0 to 5 in the order shown, and only the first has an
        // argument, 2.
        assertEquals(Arrays.asList("callback 7 1 \"banner\" [2]", "callback 7 0 \"banner\" []", "callback 7 2 \"banner\" []", "callback 7 3 \"banner\" []",
                "callback 7 4 \"banner\" []", "callback 7 5 \"banner\" []"), callbacks());
        assertEquals(Arrays.asList("1 AdBackendStandIn(banner): init", "1 AdBackendStandIn(banner): startRemoveAdButtonAnimation",
                "1 AdBackendStandIn(banner): stopRemoveAdButtonAnimation true", "1 AdBackendStandIn(banner): dispose"), NativeSide.LOGS);
    }

    @Test
    public void consentChangesInitialiseOrDisposeAllAdBackends()
    {
        storeConsent(2);
        AdManager.create("top", "com.hg.stubs.AdBackendStandIn", NO_DATA);
        AdManager.create("bottom", "com.hg.stubs.AdBackendStandIn", NO_DATA);
        // A positive consent initialises every created ad backend, not just one.
        AdManager.onConsentChanged(1);
        idle();
        assertTrue(NativeSide.LOGS.containsAll(Arrays.asList("1 AdBackendStandIn(top): init", "1 AdBackendStandIn(bottom): init")));
        NativeSide.clear();
        // A negative consent disposes all of them, and the later requestAd on a disposed id sends
        // no callback.
        AdManager.onConsentChanged(-1);
        AdManager.requestAd("top");
        idle();
        assertTrue(NativeSide.LOGS.containsAll(Arrays.asList("1 AdBackendStandIn(top): dispose", "1 AdBackendStandIn(bottom): dispose")));
        assertTrue(callbacks().isEmpty());
    }

    @Test
    public void interstitialManagerLifeCycle()
    {
        // 8 marks interstitial callbacks, and consent 3 is stored before any backend is created.
        InterstitialManager.configure(8);
        storeConsent(3);
        InterstitialManager.create("video", "com.hg.stubs.InterstitialBackendStandIn", data("reward", "25"));
        InterstitialManager.create("plain", "com.hg.stubs.InterstitialBackendStandIn", NO_DATA);
        InterstitialManager.create("cold", "com.hg.stubs.InterstitialBackendStandIn", NO_DATA);
        InterstitialManager.init("video");
        InterstitialManager.init("plain");
        // An id that was never created shows up nowhere in the expected callbacks.
        InterstitialManager.init("never created");
        idle();
        InterstitialManager.requestInterstitial("video");
        InterstitialManager.requestInterstitial("plain");
        InterstitialManager.requestInterstitial("cold");
        idle();
        assertTrue(InterstitialManager.isInterstitialReady("video"));
        // "cold" was never initialised, so it is not ready, and it is the id reported with [2].
        assertFalse(InterstitialManager.isInterstitialReady("cold"));
        InterstitialManager.showInterstitial("video");
        InterstitialManager.showInterstitial("plain");
        InterstitialManager.fireOnLeaveApplication("video");
        idle();
        // Showing consumes the interstitial, so "video" is no longer ready.
        assertFalse(InterstitialManager.isInterstitialReady("video"));
        for (String id : new String[] {"video", "plain", "cold"})
            InterstitialManager.dispose(id);

        // The reward 25 from "video"'s configuration comes back in its callbacks 1 and 2, while
        // "plain", which has no reward, sends its callbacks empty.
        assertEquals(Arrays.asList("callback 8 1 \"video\" [25]", "callback 8 0 \"plain\" []", "callback 8 3 \"cold\" [2]",
                "callback 8 4 \"video\" []", "callback 8 2 \"video\" [25]", "callback 8 5 \"video\" []",
                "callback 8 4 \"plain\" []", "callback 8 5 \"plain\" []", "callback 8 6 \"video\" []"), callbacks());
    }

    @Test
    public void analyticsEventsReachTheBackend()
    {
        // EVENTS is static and would keep entries from earlier tests, so it is emptied first.
        AnalyticsBackendStandIn.EVENTS.clear();
        assertTrue(AnalyticsManager.create("stats", "com.hg.stubs.AnalyticsBackendStandIn", NO_DATA));
        AnalyticsManager.init("stats");
        AnalyticsManager.logEvent("stats", "start");
        AnalyticsManager.logEventWithValue("stats", "level", 3);
        AnalyticsManager.logEventWithStringParameter("stats", "buy", "item", "sword");
        AnalyticsManager.logEventWithIntegerParameter("stats", "buy", "count", 2);
        AnalyticsManager.logEventWithStringParameterAndValue("stats", "buy", "item", "shield", 5);
        AnalyticsManager.enterView("stats", "menu");
        // An unknown id is skipped without any entry.
        AnalyticsManager.logEvent("unknown", "lost");
        AnalyticsManager.dispose("stats");
        // After dispose, neither init nor logEvent reaches the backend again, as "dispose" is the
        // last event.
        AnalyticsManager.init("stats");
        AnalyticsManager.logEvent("stats", "after");
        idle();
        // Integer values and parameters appear unquoted, string parameters in quotes.
        assertEquals(Arrays.asList("stats: init", "stats: event start", "stats: event level value=3", "stats: event buy item=\"sword\"",
                "stats: event buy count=2", "stats: event buy item=\"shield\" value=5", "stats: view menu", "stats: dispose"), AnalyticsBackendStandIn.EVENTS);
    }

    @Test
    public void expansionFileIsReportedWhenPresent() throws Exception
    {
        // 9 marks expansion-file callbacks.
        ExpansionFileManager.configure(9);
        ExpansionFileManager.create("obb", "com.hg.stubs.ExpansionFileBackendStandIn", NO_DATA);
        ExpansionFileManager.init("obb");
        // The file does not exist yet, so this check sends callback 1 with no arguments.
        ExpansionFileManager.checkForExpansionFiles("obb");
        // The path follows the expansion file pattern main.<version code>.<package>.obb under
        // Android/obb/<package>.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.hg.framework.core/main.1.com.hg.framework.core.obb");
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
        idle();
        // Now the file exists, so the check sends callback 0 with its path; the later dispose and
        // init add nothing.
        ExpansionFileManager.checkForExpansionFiles("obb");
        ExpansionFileManager.dispose("obb");
        ExpansionFileManager.init("obb");
        idle();
        assertEquals(Arrays.asList("callback 9 1 \"obb\" []", "callback 9 0 \"obb\" [" + obb.getPath() + "]"), callbacks());
    }

    @Test
    public void theLicenceIsNeverVerifiedByTheStandIn()
    {
        LicenseVerificationManager.configure(10);
        assertTrue(LicenseVerificationManager.create("licence", "com.hg.stubs.LicenseVerificationBackendStandIn", NO_DATA));
        LicenseVerificationManager.init("licence");
        LicenseVerificationManager.dispose("licence");
        idle();
        assertTrue(callbacks().isEmpty());
        assertEquals(Arrays.asList("3 LicenseVerificationBackendStandIn(licence): the licence is refused"), NativeSide.LOGS);
    }

    @Test
    public void backendListenersAreKeptOnce()
    {
        // The listener interfaces need no methods overridden, so empty instances will do.
        IAdBackendListener ad = new IAdBackendListener() {};
        IInterstitialBackendListener interstitial = new IInterstitialBackendListener() {};
        IDialogBackendListener dialog = new IDialogBackendListener() {};
        ILicenseVerificationBackendListener licence = new ILicenseVerificationBackendListener() {};
        // Each listener is registered twice to show the repeat is ignored.
        for (int i = 0; i < 2; i++)
        {
            AdManager.registerBackendListener(ad);
            InterstitialManager.registerBackendListener(interstitial);
            ExpansionFileManager.registerBackendListener(dialog);
            LicenseVerificationManager.registerBackendListener(licence);
        }
        assertEquals(1, Collections.frequency(AdManager.getBackendListeners(), ad));
        assertEquals(1, Collections.frequency(InterstitialManager.getBackendListeners(), interstitial));
        assertEquals(1, Collections.frequency(ExpansionFileManager.getBackendListeners(), dialog));
        assertEquals(1, Collections.frequency(LicenseVerificationManager.getBackendListeners(), licence));
        // One unregister is enough to remove each listener entirely.
        AdManager.unregisterBackendListener(ad);
        InterstitialManager.unregisterBackendListener(interstitial);
        ExpansionFileManager.unregisterBackendListener(dialog);
        LicenseVerificationManager.unregisterBackendListener(licence);
        assertFalse(AdManager.getBackendListeners().contains(ad) || InterstitialManager.getBackendListeners().contains(interstitial)
                || ExpansionFileManager.getBackendListeners().contains(dialog) || LicenseVerificationManager.getBackendListeners().contains(licence));
    }
}
