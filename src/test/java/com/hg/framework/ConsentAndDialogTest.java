/*
 * Drives the consent, dialog and URL-opening paths of FrameworkWrapper on a Robolectric activity.
 * Each test either seeds the stored consent level in the "frameworkData" preferences or starts
 * with none, triggers a dialog, and then works its views. It checks the stored level and the
 * native callbacks, which are recorded as strings of the form `callback <object> <method>
 * "<identifier>" [args]`.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hg.framework.core.R;
import com.hg.framework.manager.AdManager;
import com.hg.framework.manager.InterstitialManager;
import com.hg.stubs.NativeSide;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;

public class ConsentAndDialogTest extends GameTestCase
{
    private SharedPreferences prefs()
    {
        return activity.getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
    }

    /**
     * Idles first because the dialogs are shown from posted work. Without that, the latest dialog
     * would still be the previous one, or null.
     */
    private static AlertDialog latestDialog()
    {
        idle();
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so that handlers posted by the click have run before the test asserts.
     */
    private static void click(View view)
    {
        view.performClick();
        idle();
    }

    /**
     * Stored 5 reads as no consent. Without the ask flag, no dialog appears. With it, a dialog is
     * shown, and a second call does not show another: one dialog in all. Stored 2 reads as ads
     * without tracking, and with the old handling switched on the same stored 2 reads as full ads.
     */
    @Test
    public void consentIsTheStoredLevelOrAskedForOnce()
    {
        prefs().edit().putInt("GDPRUserConsent", 5).commit();
        assertEquals(FrameworkWrapper.GDPR_CONSENT_NONE, FrameworkWrapper.getGDPRConsent());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(FrameworkWrapper.GDPR_CONSENT_NONE, FrameworkWrapper.getGDPRConsent(true));
        FrameworkWrapper.getGDPRConsent(true);
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        prefs().edit().putInt("GDPRUserConsent", 2).commit();
        assertEquals(FrameworkWrapper.GDPR_CONSENT_ADS_NO_TRACKING, FrameworkWrapper.getGDPRConsent(true));
        FrameworkWrapper.setUseOldConsentHandling(true);
        assertEquals(FrameworkWrapper.GDPR_CONSENT_FULL_ADS, FrameworkWrapper.getGDPRConsent());
    }

    /**
     * Callback objects 7 and 8 let the interstitial's callback be told apart from any ad callback.
     */
    @Test
    public void raisingConsentStoresItAndInitialisesTheAdBackends()
    {
        HashMap<String, String> data = new HashMap<String, String>();
        AdManager.configure(7);
        AdManager.create("consent-banner", "com.hg.stubs.AdBackendStandIn", data);
        InterstitialManager.configure(8);
        InterstitialManager.create("consent-interstitial", "com.hg.stubs.InterstitialBackendStandIn", data);

        FrameworkWrapper.setGDPRConsent(FrameworkWrapper.GDPR_CONSENT_ADS_NO_TRACKING);
        idle();
        assertEquals(2, prefs().getInt("GDPRUserConsent", 0));
        assertTrue(NativeSide.LOGS.contains("1 AdBackendStandIn(consent-banner): init"));
        InterstitialManager.requestInterstitial("consent-interstitial");
        idle();
        assertEquals("callback 8 0 \"consent-interstitial\" []", callbacks().get(0));
        // Takes both modules out of the managers again once the checks are done.
        AdManager.dispose("consent-banner");
        InterstitialManager.dispose("consent-interstitial");
    }

    /**
     * 0 means no level is written, so the dialog opens with nothing stored.
     */
    private AlertDialog showTriplet(int storedConsent)
    {
        if (storedConsent != 0)
        {
            prefs().edit().putInt("GDPRUserConsent", storedConsent).commit();
        }
        FrameworkWrapper.displayTripletGDPRDialog();
        return latestDialog();
    }

    /**
     * When ads are required, the ads box is forced on and hidden and the dialog cannot be
     * cancelled. Ticking only the personalised box then saves level 3 and dismisses the dialog.
     */
    @Test
    public void tripletDialogWithAdsRequired()
    {
        FrameworkWrapper.setAdsRequired(true);
        FrameworkWrapper.setHasRewarded(true);
        AlertDialog dialog = showTriplet(0);
        assertEquals(activity.getString(R.string.T_INFO_CONSENT_TEXT_REWARDED_ADS_REQUIRED), ((TextView)dialog.findViewById(R.id.gdpr_text)).getText().toString());
        CheckBox ads = dialog.findViewById(R.id.gdpr_ads_checkbox);
        assertTrue(ads.isChecked());
        assertEquals(View.GONE, ads.getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());

        ((CheckBox)dialog.findViewById(R.id.gdpr_personalized_ads_checkbox)).setChecked(true);
        click(dialog.findViewById(R.id.gdpr_confirm_button));
        assertEquals(3, prefs().getInt("GDPRUserConsent", 0));
        assertTrue(shadowOf(dialog).hasBeenDismissed());
    }

    /**
     * From stored 3 both boxes start ticked. Unticking ads also unticks and disables the
     * personalised box, shows the restart indicator and turns the button into "Save and quit".
     * Ticking both again hides the indicator and restores "Save". The terms link opens a further
     * dialog whose web view loads the terms page.
     */
    @Test
    public void tripletDialogFollowsTheBoxes()
    {
        AlertDialog dialog = showTriplet(3);
        assertEquals(activity.getString(R.string.T_INFO_CONSENT_TEXT_ADS_OPTIONAL), ((TextView)dialog.findViewById(R.id.gdpr_text)).getText().toString());
        CheckBox ads = dialog.findViewById(R.id.gdpr_ads_checkbox);
        CheckBox personalized = dialog.findViewById(R.id.gdpr_personalized_ads_checkbox);
        TextView restart = dialog.findViewById(R.id.gdpr_restart_required_indicator);
        Button confirm = dialog.findViewById(R.id.gdpr_confirm_button);
        assertTrue(ads.isChecked() && personalized.isChecked());
        assertEquals(View.INVISIBLE, restart.getVisibility());

        ads.setChecked(false);
        assertFalse(personalized.isChecked() || personalized.isEnabled());
        assertEquals(View.VISIBLE, restart.getVisibility());
        assertEquals("Save and quit", confirm.getText().toString());

        ads.setChecked(true);
        personalized.setChecked(true);
        assertEquals(View.INVISIBLE, restart.getVisibility());
        assertEquals("Save", confirm.getText().toString());

        click(dialog.findViewById(R.id.gtc_link));
        assertEquals("http://play.gamestudio.example/privacy/agb.html", webViewUrl(latestDialog()));
    }

    /**
     * From stored 2 the personalised box starts enabled but unticked. Ticking it shows the restart
     * indicator while the button still reads "Save", and confirming raises the stored level to 3.
     */
    @Test
    public void tripletDialogRaisesFromTheStoredLevel()
    {
        AlertDialog dialog = showTriplet(2);
        CheckBox personalized = dialog.findViewById(R.id.gdpr_personalized_ads_checkbox);
        assertTrue(((CheckBox)dialog.findViewById(R.id.gdpr_ads_checkbox)).isChecked());
        assertTrue(personalized.isEnabled() && !personalized.isChecked());
        personalized.setChecked(true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.gdpr_restart_required_indicator).getVisibility());
        assertEquals("Save", ((Button)dialog.findViewById(R.id.gdpr_confirm_button)).getText().toString());
        click(dialog.findViewById(R.id.gdpr_confirm_button));
        assertEquals(3, prefs().getInt("GDPRUserConsent", 0));
    }

    /**
     * With nothing stored the ads box is unticked and the personalised box is disabled. Ticking
     * ads alone and confirming stores 2.
     */
    @Test
    public void tripletDialogFirstChoice()
    {
        AlertDialog dialog = showTriplet(0);
        CheckBox ads = dialog.findViewById(R.id.gdpr_ads_checkbox);
        assertFalse(ads.isChecked() || dialog.findViewById(R.id.gdpr_personalized_ads_checkbox).isEnabled());
        ads.setChecked(true);
        click(dialog.findViewById(R.id.gdpr_confirm_button));
        assertEquals(2, prefs().getInt("GDPRUserConsent", 0));
    }

    /**
     * The continue button sits in the negative slot and is enabled only while the consent box is
     * ticked. The first dialog reports [1]. The second, opened with the other flag pair, reports
     * [0] when continued, so the callbacks arrive in that order.
     */
    @Test
    public void simpleConsentDialogEnablesContinueWithTheBox()
    {
        FrameworkWrapper.displayGDPRDialog(5, 6, true, false);
        AlertDialog dialog = latestDialog();
        CheckBox box = dialog.findViewById(R.id.gdpr_consent_checkbox);
        Button proceed = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(box.isChecked() && proceed.isEnabled());
        assertFalse(shadowOf(dialog).isCancelable());
        box.setChecked(false);
        assertFalse(proceed.isEnabled());
        box.setChecked(true);
        click(proceed);

        FrameworkWrapper.displayGDPRDialog(5, 6, false, true);
        click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(Arrays.asList("callback 5 6 \"\" [1]", "callback 5 6 \"\" [0]"), callbacks());
    }

    /**
     * Positive gives [1] and negative gives [0]. Cancelling a two-button dialog gives [0], but
     * cancelling a one-button dialog gives [1]. The fifth dialog uses callback object 0, and no
     * fifth entry is expected for it.
     */
    @Test
    public void systemDialogAnswers()
    {
        FrameworkWrapper.displaySystemDialog(5, 6, "Title", "Message", "Yes", "No");
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        FrameworkWrapper.displaySystemDialog(5, 6, "Title", "Message", "Yes", "No");
        click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        FrameworkWrapper.displaySystemDialog(5, 6, "Title", "Message", "Yes", "No");
        latestDialog().cancel();
        FrameworkWrapper.displaySystemDialog(5, 6, "Title", "Message", "Ok", null);
        latestDialog().cancel();
        FrameworkWrapper.displaySystemDialog(0, 6, "Title", "Message", "Ok", null);
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        idle();
        assertEquals(Arrays.asList("callback 5 6 \"\" [1]", "callback 5 6 \"\" [0]", "callback 5 6 \"\" [0]", "callback 5 6 \"\" [1]"), callbacks());
    }

    private static String webViewUrl(AlertDialog dialog)
    {
        return shadowOf(findWebView(dialog.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found. It returns null
     * when there is none, and for a view that is not a ViewGroup the loop never runs.
     */
    private static WebView findWebView(View view)
    {
        if (view instanceof WebView)
            return (WebView)view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            WebView found = findWebView(((ViewGroup)view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * When the package manager resolves the URL, an activity is started and no dialog appears. For
     * an unresolved URL, the page opens in a web-view dialog with an OK button. Once the shadow
     * build reports the given manufacturer and model, even the resolvable URL goes to the web view
     * and no activity is started.
     */
    @Test
    public void openUrlUsesAHandlerOrTheWebView()
    {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "browser.example.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/")), browser);
        FrameworkWrapper.openURL("https://site.example/");
        assertEquals("https://site.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(ShadowDialog.getLatestDialog());

        FrameworkWrapper.openURL("https://other.example/");
        AlertDialog dialog = latestDialog();
        assertEquals("https://other.example/", webViewUrl(dialog));
        assertEquals(activity.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("AFTMM");
        FrameworkWrapper.openURL("https://site.example/");
        assertEquals("https://site.example/", webViewUrl(latestDialog()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
