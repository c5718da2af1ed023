/*
 * Exposes Android services to native game code as static calls: dialogs, toasts, consent,
 * permissions, HTTP requests, sharing, news checks, local notifications, vibration and device
 * facts. Results that arrive later go back through NativeMessageHandler.fireNativeCallback,
 * addressed by the caller's integer callback object and method. Most calls reach the current
 * activity through getActivity and post UI work with runOnUiThread. HTTP requests run on an
 * AsyncTask and call back from its background thread. Consent and news-visit state live in the
 * "frameworkData" preferences, and scheduled alarm identifiers in the activity's own preferences.
 * startup creates the notification channel that scheduleNotification posts to.
 */
package com.hg.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.core.R;
import com.hg.framework.manager.AdManager;
import com.hg.framework.manager.InterstitialManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every field and method is static, so all callers share one consent cache, one permission-request
 * table and one set of cached device values for the life of the process.
 */
public class FrameworkWrapper
{
    /**
     * Intent extra keys for the broadcast that scheduleNotification arms: the identifier and the
     * fully built Notification travel inside the alarm intent to NotificationReceiver.
     */
    public static final String EXTRA_NOTIFICATION = "com.hg.framework.NOTIFICATION_DATA";
    public static final String EXTRA_NOTIFICATION_ID = "com.hg.framework.NOTIFICATION_IDENTIFIER";

    /**
     * Extra keys on the launch intent that a scheduled notification opens; getNotificationData and
     * hasPendingNotification read them back from the application intent.
     */
    public static final String INTENT_DATA_STARTED_FROM_NOTIFICATION = "com.hg.framework.STARTED_FROM_NOTIFICATION";
    public static final String INTENT_DATA_NOTIFICATION_PAYLOAD = "com.hg.framework.NOTIFICATION_PAYLOAD";

    /**
     * Lazily filled caches: getPackageName and getVersionNumber look the value up once and return
     * the stored copy afterwards.
     */
    private static String sPackageName = null;
    private static String versionName = null;
    /**
     * isVibraSupported holds the result and hasCheckedVibraSupport records that the probe has run,
     * so the permission and hardware check happens at most once per process.
     */
    private static boolean isVibraSupported = false;
    private static boolean hasCheckedVibraSupport = false;

    /**
     * Maps each outstanding permission request code to the callback waiting for its answer;
     * sPermissionRequestId is the last code handed out, so codes start at 1 and only grow.
     */
    private static SparseArray<IPermissionCallback> sPermissionData = new SparseArray<IPermissionCallback>();
    private static int sPermissionRequestId = 0;

    private static final String PREFERENCES_KEY_NEWS_TIMESTAMP = "framework.news.lastviewed";
    private static final String PREFERENCES_KEY_NEWS_VERSION = "framework.news.lastviewed.version";

    /**
     * When true, getGDPRConsent reports full consent without reading preferences or showing any
     * dialog.
     */
    private static boolean USE_OLD_CONSENT_STYLE = false;
    /**
     * In-memory copy of the stored consent level; GDPR_CONSENT_UNDEFINED means it has not been
     * loaded yet or no valid choice is stored.
     */
    private static int userConsent = 0;
    /**
     * Guard that lets displayTripletGDPRDialog show at most one dialog at a time; the dialog's
     * dismiss listener clears it.
     */
    private static boolean gdprDialogueOpen = false;
    /**
     * adsRequired hides the ads checkbox and forces it on; together with rewardedAds it selects
     * which of four consent texts the dialog shows.
     */
    private static boolean adsRequired = false;
    private static boolean rewardedAds = false;

    public static void setUseOldConsentHandling(boolean value) {USE_OLD_CONSENT_STYLE = value;}

    /**
     * The levels are ordered and the code compares them with < and >=, so a higher number must
     * always mean more consent; for example, moving from 3 to 2 counts as a withdrawal.
     */
    public static final int GDPR_CONSENT_UNDEFINED = 0;
    public static final int GDPR_CONSENT_NONE = 1;
    public static final int GDPR_CONSENT_ADS_NO_TRACKING = 2;
    public static final int GDPR_CONSENT_FULL_ADS = 3;
    /**
     * Returned while no valid choice is stored, so until the user decides, ad code sees the level
     * of someone who refused everything.
     */
    private static final int GDPR_CONSENT_DEFAULT_VALUE = GDPR_CONSENT_NONE;

    public static int getGDPRConsent() {return getGDPRConsent(false);}
    public static void setAdsRequired(boolean areAdsRequired) {adsRequired = areAdsRequired;}
    public static void setHasRewarded(boolean hasRewarded) {rewardedAds = hasRewarded;}
    /**
     * Reads consent lazily. A valid stored value (1 to 3) is cached in userConsent and returned on
     * later calls without touching preferences. A missing or out-of-range value is never cached,
     * so each call rereads preferences and answers GDPR_CONSENT_NONE. With createPopup set, such a
     * call also opens the three-way dialog, whose own guard keeps repeated calls from stacking
     * dialogs.
     */
    public static int getGDPRConsent(final boolean createPopup)
    {
        // disabled if old (wrapper) consent controller is in place
        if (USE_OLD_CONSENT_STYLE)
            return GDPR_CONSENT_FULL_ADS;

        // otherwise return current consent level
        if (userConsent == GDPR_CONSENT_UNDEFINED)
        {
            // Consent shares the "frameworkData" store with the news timestamps, and the key must
            // match the one setGDPRConsent writes.
            SharedPreferences prefs = getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
            int loaded = prefs.getInt("GDPRUserConsent", -1);
            // The range check rejects the -1 default as well as stale values; a stored 0 or 4, for
            // example, falls through to the default branch.
            if (loaded > GDPR_CONSENT_UNDEFINED && loaded <= GDPR_CONSENT_FULL_ADS)
            {
                userConsent = loaded;
            }
            else
            {
                if (createPopup)
                {
                    // The dialog is only posted to the UI thread, so this call still answers with
                    // the default; the user's choice arrives later through setGDPRConsent.
                    displayTripletGDPRDialog();
                }

                // the stored consent stays undefined until the user has made a choice
                return GDPR_CONSENT_DEFAULT_VALUE;
            }

        }
        return userConsent;
    }

    /**
     * Stores the new level and tells both ad managers how far it moved. The difference is taken
     * against userConsent, which holds the stored level only after getGDPRConsent has loaded it.
     * Examples: 3 to 2 gives -1, so the managers are told and the process then ends. 0 to 1 counts
     * as no change, because the default already applied. 1 to 3 gives +2, and the app keeps
     * running.
     */
    public static void setGDPRConsent(int value) {

        int consentDifference = value - userConsent;
        // A first decision that only confirms the default is not reported, since ads were already
        // running under GDPR_CONSENT_NONE.
        if (userConsent == GDPR_CONSENT_UNDEFINED && value == GDPR_CONSENT_DEFAULT_VALUE) {
            // no change
            consentDifference = 0;
        }

        userConsent = value;
        SharedPreferences prefs = getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
        // commit writes synchronously, so the new level is on disk before the exit below can end
        // the process and the next launch loads it.
        prefs.edit().putInt("GDPRUserConsent", userConsent).commit();

        if (consentDifference != 0)
        {
            InterstitialManager.onConsentChanged(consentDifference);
            AdManager.onConsentChanged(consentDifference);

            // Any decrease closes every activity of the task and ends the process. The managers
            // are notified first, because nothing runs after System.exit.
            if (consentDifference < 0) {
                getActivity().finishAffinity();
                System.exit(0);
            }
        }
    }

    /**
     * Initiate valid news items check and make the async callback when done or failed.
     */
    public static void checkNewsItems(final int callbackObject, final int callbackMethod, final String platform, final String url)
    {
        // Builds the news URL from the stored "since" timestamp and version and fetches it. The
        // native callback always fires with two strings, the news count and then the update count;
        // each is "0" when the request, the status or the parsing fails.
        Activity activity = getActivity();
        activity.runOnUiThread(
            new Runnable()
            {
                @Override
                @SuppressLint("NewApi")
                public void run()
                {
                    // getNewsPageUrl already returns a URL with a query, so "&itemCount" adds one
                    // more parameter rather than starting a query.
                    String viewUrl = getNewsPageUrl(url, platform) + "&itemCount";
                    HttpRequestCallback callback = new HttpRequestCallback()
                    {
                        @Override
                        public void onRequestFinished(int statusCode, byte[] responseData)
                        {
                            // This callback runs on the AsyncTask background thread, not on the UI
                            // thread that started the request.
                            int newsItems = 0;
                            int updateItems = 0;
                            if (statusCode == 200)
                            {
                                // Only bodies shorter than 255 bytes are parsed; a longer or null
                                // body leaves both counts at zero.
                                if (responseData != null && responseData.length < 255)
                                {
                                    String responseString = new String(responseData);

                                    try
                                    {
                                        // DOTALL plus the leading and trailing ".*" lets matches()
                                        // find the field anywhere in a multi-line body. Example:
                                        // {"news":"3","updates":"1"} yields 3 here and 1 below. An
                                        // unquoted number such as "news":3 does not match and
                                        // stays 0.
                                        Pattern p = Pattern.compile(".*\"news\"\\s*:\\s*\"(\\d+)\".*", Pattern.DOTALL);
                                        Matcher m = p.matcher(responseString);
                                        if (m.matches() && m.groupCount() > 0)
                                        {
                                            // Digits too long for an int make parseInt throw, and
                                            // the catch turns that into zero.
                                            newsItems = Integer.parseInt(m.group(1));
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        logError("Failed to extract news items from http response: " + e.getMessage());
                                        newsItems = 0;
                                    }

                                    // The updates field is parsed in its own try, so a missing or
                                    // broken "updates" value leaves a valid news count intact.
                                    try
                                    {
                                        Pattern p = Pattern.compile(".*\"updates\"\\s*:\\s*\"(\\d+)\".*", Pattern.DOTALL);
                                        Matcher m = p.matcher(responseString);
                                        if (m.matches() && m.groupCount() > 0)
                                        {
                                            updateItems = Integer.parseInt(m.group(1));
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        logError("Failed to extract update items from http response: " + e.getMessage());
                                        updateItems = 0;
                                    }
                                }
                            }
                            // Fires on success and failure alike, so native code waiting for the
                            // counts always gets an answer.
                            NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "", new String[] {String.valueOf(newsItems), String.valueOf(updateItems)});
                        }
                    };
                    httpGetRequest(callback, viewUrl);
                }
            }
        );
    }

    /**
     * Checks whether the application has been granted a given permission.
     * @param permission The name of the permission.
     * @return true if the application has been granted the permission; false otherwise.
     */
    public static boolean checkPermission(final String permission)
    {
        // Answers false instead of throwing when no activity is available, so a missing activity
        // counts as permission not granted.
        Context context = getActivity();
        return (context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Displays a native system dialog.
     * @param callbackObject     The callback object.
     * @param callbackIdentifier Callback identifier that will be used as an argument for the callback.
     * @param title              The dialog title.
     * @param message            The dialog message.
     * @param defaultButtonText  The displayed text of the default button.
     * @param cancelButtonText   The displayed text of the cancel button.
     * @note The callback will be of type callback(callbackObject, callbackIdentifier, "", int selectedIndex) so if you pass
     *       callbackIdentifier = 111, then it will call callback(callbackObject, 111, "", selectedIndex).
     */
    public static void displaySystemDialog(final int callbackObject, final int callbackIdentifier, final String title, final String message, final String defaultButtonText, final String cancelButtonText)
    {
        // The callback receives "1" for the default button and "0" for the cancel button. A
        // callbackObject of 0 suppresses every callback, which leaves a purely informational
        // dialog.
        Activity activity = getActivity();
        activity.runOnUiThread(
            new Runnable()
            {
                public void run()
                {
                    // Application.getInstance is the same activity that getActivity returns; it
                    // serves as the dialog's context.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(Application.getInstance());

                    dialog.setTitle(title);

                    dialog.setMessage(message);
                    dialog.setPositiveButton(defaultButtonText, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            if (callbackObject != 0)
                            {
                                NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier, "", new String[] {"1"});
                            }
                        }
                    });

                    // A null cancelButtonText yields a dialog with only the default button.
                    if (cancelButtonText != null)
                    {
                        dialog.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (callbackObject != 0)
                                {
                                    NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier, "", new String[] {"0"});
                                }
                            }
                        });
                    }

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Dismissing with back or an outside tap answers "0" when a cancel
                            // button exists. For a one-button dialog it answers "1", treating
                            // dismissal like the only button.
                            String s = "0";
                            if (cancelButtonText == null)
                            {
                                s = "1";
                            }
                            if (callbackObject != 0)
                            {
                                NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier, "", new String[] {s});
                            }
                        }
                    });

                    dialog.create();
                    dialog.show();
                }
            }
        );
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Activity activity)
    {
        // Material styling is used from API 21 (LOLLIPOP); older devices get the plain AppCompat
        // builder. Both consent dialogs go through here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return new AlertDialog.Builder(activity);
        }
        return new MaterialAlertDialogBuilder(activity);
    }

    public static void displayGDPRDialog(final int callbackObject, final int callbackIdentifier, final boolean initialState, final boolean allowNoConsent)
    {
        // Shows the single-checkbox consent dialog, whose only button reports "1" when the box is
        // checked and "0" otherwise. The dialog cannot be cancelled, so that button is the only
        // way out and the callback fires exactly once. Unlike the three-way dialog, it stores
        // nothing itself and leaves saving to the native side.
        final Activity activity = getActivity();
        activity.runOnUiThread(
            new Runnable() {
                public void run() {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View contentView = inflater.inflate(R.layout.gdpr_activity, null);

                    AlertDialog.Builder builder = createAlertDialogBuilder(activity);
                    builder.setView(contentView);

                    Button gtcButton = contentView.findViewById(R.id.gtc_link);
                    Button privacyPolicyButton = contentView.findViewById(R.id.privacy_policy_link);
                    final CheckBox checkbox = contentView.findViewById(R.id.gdpr_consent_checkbox);

                    builder.setNegativeButton(R.string.T_INFO_PRIVACYPOLICYUPDATE_CONTINUE, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            boolean hasConsent = checkbox.isChecked();
                            NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier, "", new String[] {hasConsent ? "1" : "0"});
                        }
                    });

                    final AlertDialog dialog = builder.create();

                    gtcButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openURL("http://play.gamestudio.example/privacy/agb.html");
                        }
                    });

                    privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The privacy page receives the package name and the getCurrentLocale
                            // string, such as "de_DE", as query parameters.
                            openURL("http://play.gamestudio.example/privacy/?app=" + getPackageName() + "&lng=" + getCurrentLocale().toString());
                        }
                    });

                    // The initial state is set before any listener is attached, so it triggers no
                    // listener.
                    checkbox.setChecked(initialState);

                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    // The dialog is shown before its button is touched because AlertDialog creates
                    // its buttons only on show; getButton returns null before that.
                    dialog.show();

                    // Without allowNoConsent, the button's enabled state follows the checkbox, so
                    // the user can continue only after ticking it. With allowNoConsent, the button
                    // is always enabled.
                    if (!allowNoConsent) {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(checkbox.isChecked());
                        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(checked);
                            }
                        });
                    }
                    if (allowNoConsent) {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    }
                }
            }
        );
    }

    /**
     * Shows the three-way consent dialog: no ads, ads without personalization, or personalized
     * ads. The checkboxes start from the current level, and the confirm button stores the level
     * they describe through setGDPRConsent. If that level is lower than the current one, the
     * button reads save-and-quit and the process ends after saving.
     */
    public static void displayTripletGDPRDialog() {
        if (!gdprDialogueOpen) {
            // The flag is set on the calling thread before posting, so a second call made before
            // the runnable runs already sees the dialog as open.
            gdprDialogueOpen = true;

            final Activity activity = getActivity();
            activity.runOnUiThread(
                    new Runnable() {
                        public void run() {

                            LayoutInflater inflater = activity.getLayoutInflater();
                            View contentView = inflater.inflate(R.layout.gdpr_activity_full_choice, null);
                            AlertDialog.Builder builder = createAlertDialogBuilder(activity);
                            builder.setView(contentView);

                            TextView privacyPolicyText = contentView.findViewById(R.id.gdpr_text);
                            // Picks one of four texts: ads required or optional, each with or
                            // without rewarded ads.
                            if (adsRequired) {
                                if (rewardedAds) {
                                    privacyPolicyText.setText(R.string.T_INFO_CONSENT_TEXT_REWARDED_ADS_REQUIRED);
                                } else {
                                    privacyPolicyText.setText(R.string.T_INFO_CONSENT_TEXT_ADS_REQUIRED);
                                }
                            } else {
                                if (rewardedAds) {
                                    privacyPolicyText.setText(R.string.T_INFO_CONSENT_TEXT_REWARDED_ADS_OPTIONAL);
                                } else {
                                    privacyPolicyText.setText(R.string.T_INFO_CONSENT_TEXT_ADS_OPTIONAL);
                                }
                            }

                            Button gtcButton = contentView.findViewById(R.id.gtc_link);
                            Button privacyPolicyButton = contentView.findViewById(R.id.privacy_policy_link);
                            Button confirmButton = contentView.findViewById(R.id.gdpr_confirm_button);

                            final String SaveText = activity.getString(R.string.T_INFO_CONSENT_SAVE);
                            confirmButton.setText(SaveText);
                            final String SaveandShutDownText = activity.getString(R.string.T_INFO_CONSENT_SAVE_AND_QUIT);

                            // The restart notice is hidden with INVISIBLE rather than GONE, so it
                            // keeps its space and the layout does not shift when it appears.
                            final TextView restartRequiredText = contentView.findViewById(R.id.gdpr_restart_required_indicator);
                            restartRequiredText.setEnabled(false);
                            restartRequiredText.setVisibility(View.INVISIBLE);

                            final CheckBox adsCheckbox = contentView.findViewById(R.id.gdpr_ads_checkbox);
                            final CheckBox personalizedAdsCheckbox = contentView.findViewById(R.id.gdpr_personalized_ads_checkbox);
                            // Maps the current level onto the boxes. A level of 3 checks both
                            // boxes and 2 checks only ads. Anything lower, including the default 1
                            // while no choice is stored, clears both and disables the personalized
                            // box, since personalization requires ads.
                            if (getGDPRConsent() >= GDPR_CONSENT_FULL_ADS) {
                                adsCheckbox.setChecked(true);
                                personalizedAdsCheckbox.setChecked(true);
                                personalizedAdsCheckbox.setEnabled(true);
                            } else {
                                if (getGDPRConsent() >= GDPR_CONSENT_ADS_NO_TRACKING) {
                                    adsCheckbox.setChecked(true);
                                    personalizedAdsCheckbox.setChecked(false);
                                    personalizedAdsCheckbox.setEnabled(true);
                                } else {
                                    adsCheckbox.setChecked(false);
                                    personalizedAdsCheckbox.setChecked(false);
                                    personalizedAdsCheckbox.setEnabled(false);
                                }
                            }

                            final AlertDialog dialog = builder.create();

                            gtcButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openURL("http://play.gamestudio.example/privacy/agb.html");
                                }
                            });

                            privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openURL("http://play.gamestudio.example/privacy/?app=" + getPackageName() + "&lng=" + getCurrentLocale().toString());
                                }
                            });

                            // This runs before the listeners are attached, so forcing the ads box
                            // on triggers none of them. With ads required, the dialog can only be
                            // left through the confirm button.
                            if (adsRequired) {
                                adsCheckbox.setEnabled(false);
                                adsCheckbox.setChecked(true);
                                adsCheckbox.setVisibility(View.GONE);
                                personalizedAdsCheckbox.setEnabled(true);

                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                            }

                            adsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                    // Unticking ads also unticks and locks the personalized box,
                                    // so the boxes can never describe personalized ads without
                                    // ads.
                                    if (checked == false) {
                                        hgAssert(!adsRequired, "Opting out of ads is forbidden and should be impossible in this app!");
                                        personalizedAdsCheckbox.setChecked(false);
                                        personalizedAdsCheckbox.setEnabled(false);
                                    } else {
                                        personalizedAdsCheckbox.setEnabled(true);
                                    }

                                    // Compares the level the boxes describe with the current one.
                                    // Example: with a current level of 3, unticking ads gives 1 <
                                    // 3, so the restart notice shows and the button switches to
                                    // save-and-quit. Ticking it back gives 3, which is not below
                                    // 3, and both revert. With no stored choice the current level
                                    // reads as 1, the lowest result possible, so a first decision
                                    // never shows the notice.
                                    if (calculateConsentFromCheckboxes(adsCheckbox.isChecked(), personalizedAdsCheckbox.isChecked()) < getGDPRConsent()) {
                                        restartRequiredText.setEnabled(true);
                                        restartRequiredText.setVisibility(View.VISIBLE);
                                        confirmButton.setText(SaveandShutDownText);
                                    } else {
                                        restartRequiredText.setEnabled(false);
                                        restartRequiredText.setVisibility(View.INVISIBLE);
                                        confirmButton.setText(SaveText);
                                    }
                                }
                            });

                            personalizedAdsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                    // Same comparison for the personalized box alone; with a
                                    // current level of 3, unticking it gives 2 < 3 and shows the
                                    // restart notice.
                                    if (calculateConsentFromCheckboxes(adsCheckbox.isChecked(), personalizedAdsCheckbox.isChecked()) < getGDPRConsent()) {
                                        restartRequiredText.setEnabled(true);
                                        restartRequiredText.setVisibility(View.VISIBLE);
                                        confirmButton.setText(SaveandShutDownText);
                                    } else {
                                        // Moving up from 2 to 3 shows the notice but keeps the
                                        // plain save label, because setGDPRConsent ends the
                                        // process only when the level drops.
                                        if ((calculateConsentFromCheckboxes(adsCheckbox.isChecked(), personalizedAdsCheckbox.isChecked()) == GDPR_CONSENT_FULL_ADS) &&
                                                (getGDPRConsent() == GDPR_CONSENT_ADS_NO_TRACKING)) {
                                            //change ads settings but do not quit yet
                                            restartRequiredText.setEnabled(true);
                                            restartRequiredText.setVisibility(View.VISIBLE);
                                            confirmButton.setText(SaveText);
                                        } else {
                                            restartRequiredText.setEnabled(false);
                                            restartRequiredText.setVisibility(View.INVISIBLE);
                                            confirmButton.setText(SaveText);
                                        }
                                    }
                                }
                            });

                            confirmButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // restartRequired is computed before setGDPRConsent, because
                                    // afterwards getGDPRConsent returns the new level and the
                                    // comparison could never be true.
                                    int consent = calculateConsentFromCheckboxes(adsCheckbox.isChecked(), personalizedAdsCheckbox.isChecked());
                                    boolean restartRequired = consent < getGDPRConsent();
                                    setGDPRConsent(consent);
                                    if (restartRequired) {
                                        getActivity().finishAffinity();
                                        System.exit(0);
                                    }
                                    dialog.dismiss();
                                }
                            });

                            // The flag is cleared on dismiss rather than on confirm, so closing by
                            // any path lets a later call show a fresh dialog.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    gdprDialogueOpen = false;
                                }
                            });
                            dialog.show();
                        }
                    }
            );
        }
    }

    /**
     * Folds the two boxes into a level: without ads it is 1 whatever the second box says, ads
     * alone give 2, and ads with personalization give 3.
     */
    private static int calculateConsentFromCheckboxes(boolean adCheckbox, boolean personalizedAdCheckbox) {
        int consent = GDPR_CONSENT_NONE;
        if (adCheckbox) {
            consent = GDPR_CONSENT_ADS_NO_TRACKING;
            if (personalizedAdCheckbox) {
                consent = GDPR_CONSENT_FULL_ADS;
            }
        }
        return consent;
    }
    /**
     * Displays a small message in a floating dialog.
     * @param message  The message to show.
     * @param duration How long to display the message: 0/0.0f for a short duration or 1/1.0f for a longer duration.
     */
    public static void displayToast(final String message, final int duration)
    {
        // The toast is posted to the UI thread so that callers on any thread can use this method.
        Activity activity = getActivity();
        activity.runOnUiThread(
            new Runnable()
            {
                public void run()
                {
                    int toastDuration = duration;
                    // Toast.LENGTH_SHORT (0) and LENGTH_LONG (1) pass through unchanged; any other
                    // value is mapped, so 1500 becomes short and 3000 becomes long.
                    if (toastDuration != Toast.LENGTH_SHORT && toastDuration != Toast.LENGTH_LONG)
                    {
                        // little hack: assume a duration value above 2000 means the input was a float, convert it to the correct lenght
                        if (toastDuration > 2000)
                        {
                            toastDuration = Toast.LENGTH_LONG;
                        }
                        else
                        {
                            toastDuration = Toast.LENGTH_SHORT;
                        }
                    }

                    Toast t = Toast.makeText(getActivity(), message, toastDuration);
                    t.show();
                }
            }
        );
    }

    /**
     * Returns a formated (short) date string for the given timestamp, based on the devices' locale.
     * @param millisecondsSinceEpoch The millisecond-timestamp.
     * @return The date formated string.
     */
    public static String formatTimestampToLocalizedDate(long millisecondsSinceEpoch)
    {
        // Formats in the device's default locale and time zone, so the same timestamp can show a
        // different day on devices in different zones.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(millisecondsSinceEpoch));
    }

    /**
     * Returns a formated (long) date string for the given timestamp, based on the devices' locale.
     * @param millisecondsSinceEpoch The millisecond-timestamp.
     * @return The date formated string.
     */
    public static String formatTimestampToLocalizedDateLong(long millisecondsSinceEpoch)
    {
        // Combines a long date with a short time, again in the default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(millisecondsSinceEpoch));
    }

    /**
     * Gets the devices' current locale string, for example "de_DE".
     */
    public static String getCurrentLocale()
    {
        // Joins language and country with an underscore; a locale without a country gives a
        // trailing underscore, such as "en_".
        Locale defaultLocale = Locale.getDefault();
        String language = defaultLocale.getLanguage();
        // replace deprecated iso639 language codes with the newer versions
        if ("in".equals(language))
        {
            language = "id";
        }
        else if ("ji".equals(language))
        {
            language = "yi";
        }
        else if ("iw".equals(language))
        {
            language = "he";
        }

        return language + "_" + defaultLocale.getCountry();
    }

    /**
     * Returns the device name/model
     */
    public static String getDeviceName()
    {
        return android.os.Build.MODEL;
    }

    /**
     * Gets the display density
     * @return the density in dpi
     */
    public static int getDisplayDensity()
    {
        // Taken from getDisplayMetrics, so on API 17 and later it describes the full physical
        // display.
        return getDisplayMetrics().densityDpi;
    }

    public static String getExternalStorageDirectory()
    {
        // Returns the shared external storage root, not a folder private to the app.
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getExternalImageDirectory()
    {
        Activity activity = getActivity();
        // Returns the app-specific pictures folder under external storage, unlike the shared root
        // returned above.
        File picturesDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return picturesDir.getPath();
    }

    @SuppressLint("NewApi")
    public static long getMemorySize()
    {
        long size = 0;
        // From API 16 the system reports total RAM in bytes directly; older versions parse the
        // kernel's memory file instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            Activity activity = getActivity();
            ActivityManager manager = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(outInfo);

            size = outInfo.totalMem;
        }
        else
        {
            RandomAccessFile reader = null;
            try
            {
                reader = new RandomAccessFile("/proc/meminfo", "r");
                // Only the first line is read, and it is expected to be the total-memory entry
                // ending in " kB".
                String line = reader.readLine(); // MemTotal:        3834972 kB
                // Takes the token between the last two spaces. For "MemTotal:        3834972 kB",
                // i1 points before "kB" and i0 before the number, giving "3834972", which times
                // 1024 is 3927011328 bytes. Any other format throws and yields 0.
                int i1 = line.lastIndexOf(" ");
                int i0 = line.lastIndexOf(" ", i1 - 1);
                line = line.substring(i0 + 1, i1);
                size = 1024 * Long.parseLong(line);
            }
            catch (Exception e)
            {
                logError("Failed to read memory size");
                size = 0;
            }
            finally
            {
                // Errors while closing are ignored, since the size has already been read by then.
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e) {}
                }
            }
        }

        return size;
    }

    /**
     * Returns the notification string data, or null if the device has not been started from a notification.
     */
    public static String getNotificationData()
    {
        // Returns null unless the app was launched from a scheduled notification; the payload is
        // also null when none was given at scheduling.
        Intent intent = Application.getApplicationInstance().getApplicationIntent();
        if (intent != null && intent.getBooleanExtra(INTENT_DATA_STARTED_FROM_NOTIFICATION, false))
        {
            return intent.getStringExtra(INTENT_DATA_NOTIFICATION_PAYLOAD);
        }
        return null;
    }

    public static String getPackageName()
    {
        if (null == sPackageName)
        {
            sPackageName = getActivity().getPackageName();
        }

        return sPackageName;
    }

    /**
     * Returns a random generated unique identifier string, using standard algorithm.
     */
    public static String getRandomUUID()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Gets the Android SDK version.
     * @return the SDK version.
     */
    public static int getSDKVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns a unique identifier string for the installation.
     * This ID will be stored in the preference and only regenerated if it does not already exist.
     */
    public static String getUniqueInstallationID()
    {
        // Kept in the "options" preferences, separate from "frameworkData". The first call creates
        // the ID, and every later call returns the same string for as long as that preference
        // exists.
        SharedPreferences prefs = getActivity().getSharedPreferences("options", Context.MODE_PRIVATE);
        String uuid = prefs.getString("UniqueIdent", null);
        if (uuid == null)
        {
            uuid = getRandomUUID();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("UniqueIdent", uuid);
            editor.commit();
        }

        return uuid;
    }

    /**
     * Return the vendor-name string.
     */
    public static String getVendorName()
    {
        return android.os.Build.MANUFACTURER;
    }

    public static String getVersionNumber()
    {
        // Read once from the package manager; if the lookup fails, the fixed "1.0.0" is cached
        // instead.
        if (versionName == null)
        {
            try
            {
                Activity activity = getActivity();
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                versionName = pInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                versionName = "1.0.0";
            }
        }

        return versionName;
    }

    /**
     * Returns true if the device has still a pending notification which has not yet been received.
     * This can only return true if the application wasn't already running when the device has received the notification.
     */
    public static boolean hasPendingNotification()
    {
        // Reads the same flag as getNotificationData; it stays true for as long as the application
        // intent carries it.
        Intent intent = Application.getApplicationInstance().getApplicationIntent();
        return (intent != null ? intent.getBooleanExtra(INTENT_DATA_STARTED_FROM_NOTIFICATION, false) : false);
    }

    /**
     * Initiate the request process and make the async callback when done or failed.
     */
    public static void httpGetRequest(final int callbackObject, final int callbackMethod, final String urlString)
    {
        // Passes the status code as a string and the raw body bytes to native code; status 0 with
        // null data signals a failure before any usable response.
        HttpRequestCallback callback = new HttpRequestCallback()
        {
            @Override
            public void onRequestFinished(int statusCode, byte[] responseData)
            {
                NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "", new String[] {String.valueOf(statusCode)}, responseData);
            }
        };
        httpGetRequest(callback, urlString);
    }

    private static void httpGetRequest(final HttpRequestCallback callback, final String urlString)
    {
        // The request runs in doInBackground, off the UI thread, and the callback is invoked there
        // too, so a callback must not touch views directly.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... urls)
            {
                URL url = null;
                HttpURLConnection conn = null;
                InputStream inputStream = null;
                ByteArrayOutputStream outputStream = null;
                try
                {
                    String url2 = urlString;
                    if (!url2.contains("://"))
                    {
                        url2 = "http://" + url2;
                    }

                    url = new URL(url2);
                    conn = (HttpURLConnection)url.openConnection();
                    // Uses a 10 s read timeout and a 15 s connect timeout; exceeding either throws
                    // an IOException and reports status 0.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.setInstanceFollowRedirects(true);

                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    byte[] responseData = null;
                    // HttpURLConnection throws from getInputStream for error statuses such as 404,
                    // so those reach the callback as status 0 with no body, not as their real
                    // code.
                    inputStream = conn.getInputStream();
                    if (inputStream != null)
                    {
                        outputStream = new ByteArrayOutputStream();

                        byte[] buf = new byte[1024 * 4];
                        int len;
                        // Reads in 4 KB chunks until the end of the stream, collecting the whole
                        // body in memory.
                        while ((len = inputStream.read(buf, 0, buf.length)) != -1)
                        {
                            outputStream.write(buf, 0, len);
                        }

                        outputStream.flush();
                        responseData = outputStream.toByteArray();
                    }

                    callback.onRequestFinished(responseCode, responseData);
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    callback.onRequestFinished(0, null);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    callback.onRequestFinished(0, null);
                }
                finally
                {
                    if (inputStream != null)
                    {
                        try { inputStream.close(); } catch (IOException e) {}

                        if (outputStream != null)
                        {
                            try { outputStream.close(); } catch (IOException e) {}
                        }
                    }
                }

                return null;
            }
        };

        // execute starts the background work; on current Android versions AsyncTask runs tasks one
        // after another, so a slow request delays the next one.
        task.execute();
    }

    /**
     * Checks whether the device supports a vibration feature
     * @return true if the device supports a vibration feature; false otherwise.
     */
    @SuppressLint("NewApi")
    public static boolean isVibraSupported()
    {
        // The flag is set before probing, so the result is computed once and cached even when it
        // is false.
        if (!hasCheckedVibraSupport)
        {
            hasCheckedVibraSupport = true;
            // Without the VIBRATE permission, support stays false and the hardware is never asked.
            boolean hasVibraPermission = checkPermission(Manifest.permission.VIBRATE);
            if (hasVibraPermission)
            {
                // hasVibrator exists from API 11; older devices that hold the permission are
                // assumed to vibrate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    Vibrator v = (Vibrator)(getActivity().getSystemService(Context.VIBRATOR_SERVICE));
                    isVibraSupported = (v != null && v.hasVibrator());
                }
                else
                {
                    isVibraSupported = true;
                }
            }
        }
        return isVibraSupported;
    }

    /**
     * Opens the application's rate-me url in the browser or store.
     */
    public static void openRateMe(String rateMeURL)
    {
        // A null or empty argument falls back to the store details page for this package.
        if (rateMeURL == null || rateMeURL.isEmpty())
        {
            rateMeURL = "market://details?id=" + getPackageName();
        }
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateMeURL)));
    }

    /**
     * Opens the application's settings window with all settings for the app (e.g. app permissions)
     */
    public static void openAppDetailsSettings() {
        // Opens the system settings page for this package, where the user can grant a permission
        // they denied earlier.
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", FrameworkWrapper.getPackageName(), null);
        intent.setData(uri);
        FrameworkWrapper.getActivity().startActivity(intent);
    }

    /**
     * Tries to opens the given url as new activity.
     */
    public static void openURL(final String url)
    {
        // Tries an external app first and falls back to an in-app WebView dialog. The fallback is
        // used when the force_webview resource is true, when no activity resolves the intent, or
        // when the resolved component's name contains "BrowserStub". It is also used on devices
        // matching the manufacturer and model-prefix test below, or when starting the activity
        // throws.
        final Activity activity = getActivity();
        activity.runOnUiThread(
            new Runnable()
            {
                public void run()
                {
                    boolean displayedActivity = false;
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        ComponentName resolvedActivity = intent.resolveActivity(Application.getInstance().getPackageManager());
                        boolean amazonFireTv = Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT");

                        boolean forceWebView = activity.getResources().getBoolean(R.bool.force_webview);
                        if (!forceWebView && resolvedActivity != null && !resolvedActivity.toShortString().contains("BrowserStub") && !amazonFireTv)
                        {
                            activity.startActivity(intent);
                            displayedActivity = true;
                        }
                    }
                    catch (Exception e)
                    {
                        displayedActivity = false;
                    }

                    if (!displayedActivity)
                    {
                        // The literal "Ok" is kept if the platform string cannot be loaded.
                        String cancelButton = "Ok";

                        try
                        {
                            cancelButton = activity.getResources().getString(android.R.string.ok);
                        }
                        catch (Resources.NotFoundException e)
                        {

                        }

                        FrameworkWrapper.openWebViewForUrl(null, url, cancelButton);
                    }
                }
            }
        );
    }

    /**
     * Request a permission.
     * @param callbackObject     The callback object.
     * @param callbackIdentifier Callback identifier that will be used as an argument for the callback.
     * @param permission
     * @param explanation        An explanation about why the permission is required.
     * @note The callback will be of type callback(callbackObject, callbackIdentifier, "", int selectedIndex) so if you pass
     *       callbackIdentifier = 111, then it will call callback(callbackObject, 111, "", selectedIndex).
     *       The "dataA" argument is the requested permission, and "dataB" indicates the result of the request: "1"=granted or "0"=denied.
     */
    public static void requestPermission(final int callbackObject, final int callbackIdentifier, final String permission, final String explanation)
    {
        // Wraps the native callback ids in PermissionData, which reports [permission, "1"] when
        // granted and [permission, "0"] when denied.
        requestPermission(permission, new PermissionData(callbackObject, callbackIdentifier, explanation));
    }

    /**
     * Request a permission.
     * @param permission
     * @param callback     The methods to be called when permission is granted/denied.
     */
    public static void requestPermission(final String permission, IPermissionCallback callback)
    {
        // An already granted permission is answered synchronously on the caller's thread.
        // Otherwise the callback is parked under a fresh request code and answered later, through
        // onRequestPermissionsResult.
        if (checkPermission(permission))
        {
            callback.OnPermissionGranted(permission);
        }
        else
        {
            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, generatePermissionData(callback));
        }
    }

    /**
     * Callback from system when the returning from onRequestPermissionsResult
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public static void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
    {
        // Unknown codes are ignored, as are the empty arrays Android delivers when a request is
        // interrupted; in that case the callback stays registered.
        final IPermissionCallback callback = sPermissionData.get(requestCode);
        if (callback != null && permissions.length != 0 && grantResults.length != 0)
        {
            // The entry is removed before answering, so each request code answers once; a retry
            // below registers a new code.
            sPermissionData.remove(requestCode);
            // Only the first entry is examined, which fits requestPermission always asking for
            // exactly one permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                callback.OnPermissionGranted(permissions[0]);
            }
            else
            {
                // After a denial, a false rationale flag means the user asked not to be asked
                // again, or a policy forbids it. The denial is then final and no explanation
                // dialog appears.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]))
                {
                    callback.OnPermissionDenied(permissions[0]);
                }
                else
                {
                    final String explanation = callback.getExplanation();
                    if (explanation != null && explanation.length() != 0)
                    {
                        final Activity activity = getActivity();

                        // The explanation dialog offers a retry, which goes through
                        // requestPermission again and gets a new request code. The other button
                        // and cancelling report the denial, so every path gives the callback an
                        // answer.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(Application.getInstance());

                        dialog.setTitle(activity.getString(R.string.T_ANDROIDM_PERMISSION_HEADLINE));
                        dialog.setMessage(explanation);
                        dialog.setPositiveButton(activity.getString(R.string.T_ANDROIDM_PERMISSION_BUTTON_RETRY), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                requestPermission(permissions[0], callback);
                            }
                        });

                        dialog.setNegativeButton(activity.getString(R.string.T_ANDROIDM_PERMISSION_BUTTON_SURE), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                callback.OnPermissionDenied(permissions[0]);
                            }
                        });

                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                callback.OnPermissionDenied(permissions[0]);
                            }
                        });

                        dialog.create();
                        dialog.show();
                    }
                    else
                    {
                        callback.OnPermissionDenied(permissions[0]);
                    }
                }
            }
        }
    }

    /**
     * Removes all scheduled notifications.
     */
    public static void removeAllNotifications()
    {
        // Cancels every shown notification and every alarm recorded in the "alarm" preference
        // list, then empties that list.
        Activity activity = getActivity();
        activity.runOnUiThread(
            new Runnable()
            {
                public void run()
                {
                    Context c = Application.getInstance();

                    NotificationManager manager = (NotificationManager)c.getSystemService(Activity.NOTIFICATION_SERVICE);
                    manager.cancelAll();
                    AlarmManager am = (AlarmManager)c.getSystemService(Activity.ALARM_SERVICE);

                    // These are the activity's own preferences, the same store
                    // scheduleNotification appends to; "frameworkData" is not involved.
                    SharedPreferences sharedPref = Application.getInstance().getPreferences(Context.MODE_PRIVATE);
                    String preferences = sharedPref.getString("alarm", "");
                    // The list looks like "123;-45;", so split gives "123" and "-45"; an empty
                    // list gives one empty string, which the length check skips.
                    String[] alarms = preferences.split(";");
                    for (int i = 0; i < alarms.length; i++)
                    {
                        try
                        {
                            if (alarms[i].length() != 0)
                            {
                                int notificationIdentifier = Integer.parseInt(alarms[i]);
                                // Rebuilds an intent that matches the scheduled one, with the same
                                // receiver class and request code. Android matches PendingIntents
                                // without comparing extras, so this finds the armed alarm, and
                                // cancel removes both the alarm and the PendingIntent.
                                Intent alarmIntent = new Intent(activity.getApplicationContext(), NotificationReceiver.class);
                                PendingIntent pendingIntent;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                                    pendingIntent = PendingIntent.getBroadcast(activity, notificationIdentifier, alarmIntent, 0);
                                else
                                    pendingIntent = PendingIntent.getBroadcast(activity, notificationIdentifier, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
                                pendingIntent.cancel();
                                am.cancel(pendingIntent);
                            }
                        }
                        catch (NumberFormatException e) {
                            // A non-numeric entry is logged and skipped; the whole list is cleared
                            // regardless.
                            logError("Error Unscheduling alarm: " + alarms[i]);
                        }
                    }
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("alarm", "");
                    editor.commit();
                }
            }
        );
    }

    /**
     * Enable or disable the "keep on" screen feature.
     * @param enable
     */
    public static void setKeepScreenOn(final boolean enable)
    {
        // Posts to the UI thread because the layout view may only be changed there, while callers
        // may be on any thread.
        Activity activity = getActivity();
        activity.runOnUiThread(
            new Runnable()
            {
                public void run()
                {
                    Application.getApplicationInstance().getLayout().setKeepScreenOn(enable);
                }
            }
        );
    }

    /**
     * Opens the system share chooser with a subject, text and an optional image. The image is
     * first copied into the cache folder "hgutil_shared" so FileProvider can give other apps a
     * readable content URI. Backslashes are normalized, so "shots\pic.png" becomes "shots/pic.png"
     * and the copy is named "pic.png". ShareActivityCallback receives the native callback ids and
     * the cache file, which is null for text-only shares.
     */
    public static void share(final int callbackObject, final int callbackMethod, final String title, final String message, final String imagePath)
    {
        // With nothing to share, or an image that can't be copied, the method returns without
        // firing the callback.
        if (title == null && message == null && imagePath == null)
        {
            return;
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        File cacheFile = null;

        if (imagePath != null)
        {
            Activity activity = FrameworkWrapper.getActivity();
            String path = imagePath.replace("\\", "/");

            // A file with the same name from an earlier share is overwritten by copyFile.
            File cacheFolder = new File(activity.getCacheDir(), "hgutil_shared");
            if (cacheFolder.exists() == false)
            {
                cacheFolder.mkdirs();
            }

            String cacheFilename = path.substring(path.lastIndexOf("/") + 1);
            File inFile = new File(path);
            cacheFile = new File(cacheFolder, cacheFilename);
            if (copyFile(inFile, cacheFile) == false)
            {
                return;
            }

            // The authority string resource must match the app's declared FileProvider, or
            // getUriForFile throws.
            Uri locationUri = FileProvider.getUriForFile(
                activity,
                activity.getResources().getString(R.string.contentprovider_authority),
                cacheFile);

            // The read grant lets the receiving app open the content URI without holding any
            // storage permission.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, locationUri);
        }
        else
        {
            intent.setType("text/plain");
        }

        if (title != null)
        {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        if (message != null)
        {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }

        ShareActivityCallback activityCallback = new ShareActivityCallback(callbackObject, callbackMethod, cacheFile);
        activityCallback.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Display the news page (html view) in the activity.
     * @param platform A string specifying the name of the platform to use in the request url (for example 'android' or 'mac'). If empty or null, defaults to "android".
     * @param url      An optional target url for the news page. If empty or null, defaults to the production url.
     */
    public static void showNewsPage(final int callbackObject, final int callbackMethod, final String platform, final String url)
    {
        Activity activity = getActivity();
        activity.runOnUiThread(
            new Runnable()
            {
                public void run()
                {
                    // The callback ids, platform and url travel to NewsPageActivity as extras;
                    // this method fires no callback itself.
                    Intent newsIntent = new Intent(getActivity(), NewsPageActivity.class);
                    newsIntent.putExtra("com.hg.news.extra.callbackObject", callbackObject);
                    newsIntent.putExtra("com.hg.news.extra.callbackMethod", callbackMethod);
                    newsIntent.putExtra("com.hg.news.extra.platform", platform);
                    newsIntent.putExtra("com.hg.news.extra.url", url);
                    getActivity().startActivity(newsIntent);

                    // Stored in seconds since the epoch, next to the version, so later news-page
                    // and checkNewsItems requests carry this visit as their "since" and "version"
                    // values.
                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
                    SharedPreferences preferences = getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(PREFERENCES_KEY_NEWS_TIMESTAMP, timestamp);
                    editor.putString(PREFERENCES_KEY_NEWS_VERSION, getVersionNumber());
                    editor.commit();
                }
            }
        );
    }

    /**
     * Called by the framework when the system starts.
     */
    public static void startup()
    {
        // Platform startup runs first; the preference work below then needs the activity.
        FrameworkWrapperPlatform.startup();

        // initialize the news page timestamp and version on the first app start
        SharedPreferences preferences = getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
        // "-1" marks a first start. Writing the current time then gives a new install its own
        // launch time as "since" instead of the "0" fallback in getNewsPageUrl.
        String timestamp = preferences.getString(PREFERENCES_KEY_NEWS_TIMESTAMP, "-1");
        if (timestamp.equals("-1"))
        {
            timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCES_KEY_NEWS_TIMESTAMP, timestamp);
            editor.commit();
        }

        // The version is only written when missing, so an update keeps the version recorded at the
        // last news visit or the first start.
        String newsVersion = preferences.getString(PREFERENCES_KEY_NEWS_VERSION, null);
        if (newsVersion == null)
        {
            String versionNumber = getVersionNumber();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCES_KEY_NEWS_VERSION, versionNumber);
            editor.commit();
        }

        // notification handling for android 8.0.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create the channel in the system
            NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id must match the one scheduleNotification builds, because from API 26 a
            // notification posted to an unknown channel is not shown. Creating it on every start
            // with the same id does not add a second channel.
            String channelId = getPackageName() + ".notificationChannel";
            NotificationChannel channel = new NotificationChannel(channelId, getActivity().getResources().getString(R.string.T_APPNAME), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Schedule a notification after the given delay.
     *
     * @param title The title of the notification (must not be empty or null)
     * @param message      The body text of the message (must not be empty or null)
     * @param soundName    The filename of the notification sound (optional)
     * @param iconName     The base filename from which the notification icon should be loaded (optional)
     * @param displayBadge Indicates whether the app icon should display a badge (default=true)
     * @param delayInSeconds  The delay in seconds after which the notification should be delivered.
     * @note The filename of the soundName and the iconName should be without any extension (such as .png) and relate to "drawable" or "raw" resource names.
     */
    public static void scheduleNotification(final String title, final String message, final String soundName, final String iconName, final boolean displayBadge, final int delayInSeconds, final String notificationData)
    {
        // Builds the notification immediately, arms an alarm that delivers it to
        // NotificationReceiver after delayInSeconds, and records its identifier so
        // removeAllNotifications can cancel it. Tapping the notification relaunches this app's
        // activity with the started-from-notification flag and the optional payload.
        final Activity activity = getActivity();
        activity.runOnUiThread(
            new Runnable()
            {
                public void run()
                {
                    int notificationIdentifier = 0;
                    // Wall-clock delivery time; the 1000L keeps the product in long, so a delay
                    // such as 3,000,000 s does not overflow int.
                    long alarmTime = System.currentTimeMillis() + delayInSeconds * 1000L;
                    if (null != message)
                    {
                        // The identifier is the hash of the message text followed by the alarm
                        // time, for example "Hi" + 5000 hashes "Hi5000". It becomes the request
                        // code of the launch and broadcast intents and the entry in the "alarm"
                        // list. A null message gives 0, so all such notifications share them.
                        notificationIdentifier = (message + alarmTime).hashCode();
                    }
                    Context c = Application.getInstance();

                    String activityClass = Application.getInstance().getComponentName().flattenToString();

                    // determine the icon to use
                    int icon = 0;
                    if (iconName != null)
                    {
                        // getIdentifier returns 0 for an unknown name, so a missing drawable falls
                        // back to the app icon just like a null name.
                        icon = c.getResources().getIdentifier(iconName, "drawable", c.getPackageName());
                    }

                    if (icon == 0)
                    {
                        icon = c.getApplicationInfo().icon;
                    }

                    Intent applicationIntent = new Intent(Intent.ACTION_MAIN);
                    applicationIntent.setComponent(ComponentName.unflattenFromString(activityClass));
                    // The launcher action and category target this app's own activity component,
                    // so tapping opens the app through its normal entry point with the extras
                    // attached.
                    applicationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    applicationIntent.putExtra(INTENT_DATA_STARTED_FROM_NOTIFICATION, true);
                    if (notificationData != null) {
                        applicationIntent.putExtra(INTENT_DATA_NOTIFICATION_PAYLOAD, notificationData);
                    }

                    PendingIntent contentIntent;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent
                        // with the same identifier, so the newest payload wins; FLAG_IMMUTABLE is
                        // added from API 23, where it exists.
                        contentIntent = PendingIntent.getActivity(c, notificationIdentifier, applicationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        contentIntent = PendingIntent.getActivity(c, notificationIdentifier, applicationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }

                    String channelId = getPackageName() + ".notificationChannel";
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(c, channelId)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(icon)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);
                    if (soundName != null && !soundName.equals(""))
                    {
                        builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + c.getPackageName() + "/raw/" + soundName));
                        builder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                    else
                    {
                        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                    }

                    // The displayed time is the planned delivery time, not the moment the
                    // notification was built.
                    builder.setWhen(alarmTime);

                    Notification notification = builder.build();
                    Intent alarmIntent = new Intent(c.getApplicationContext(), NotificationReceiver.class);
                    alarmIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationIdentifier);
                    alarmIntent.putExtra(EXTRA_NOTIFICATION, notification);
                    PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        pendingIntent = PendingIntent.getBroadcast(c, notificationIdentifier, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    else
                        pendingIntent = PendingIntent.getBroadcast(c, notificationIdentifier, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // The alarm uses elapsed realtime, so changing the device clock does not shift
                    // delivery, and WAKEUP lets it fire while the device sleeps. From API 19 the
                    // system may batch such alarms, so delivery can be slightly late.
                    long futureInMillis = SystemClock.elapsedRealtime() + delayInSeconds * 1000L;
                    AlarmManager alarmManager = (AlarmManager)c.getSystemService(Activity.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
                    String identifier = notificationIdentifier + ";";
                    SharedPreferences sharedPref = Application.getInstance().getPreferences(Context.MODE_PRIVATE);
                    String preferences = sharedPref.getString("alarm", "");

                    // Appends "<id>;" only when that text is not already in the list, so
                    // scheduling the same identifier twice records it once.
                    if (!preferences.contains(identifier))
                    {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("alarm", preferences + identifier);
                        editor.commit();
                    }
                }
            }
        );
    }

    public static void updateDeviceGallery(String path)
    {
        File file = new File(path);
        // Asks the media scanner to index the file so gallery apps list it.
        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * Invoke the device's vibrator feature.
     * @param time Number of seconds to vibrate.
     */
    public static void vibrate(final float time)
    {
        // Probes on first use, so vibrate works without a prior isVibraSupported call.
        if (!hasCheckedVibraSupport)
        {
            isVibraSupported();
        }

        if (isVibraSupported)
        {
            Vibrator v = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // Converts seconds to milliseconds, so 0.5 gives 500 ms; fractions of a millisecond
            // are cut off.
            v.vibrate((long)(time * 1000));
        }
    }

    public static Activity getActivity()
    {
        // Every other method reaches the activity through here, so they all act on whatever
        // Application.getInstance returns at the time of the call.
        return Application.getInstance();
    }

    @SuppressLint("NewApi")
    public static DisplayMetrics getDisplayMetrics()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        // From API 17, getRealMetrics reports the whole display, including the areas taken by
        // system bars; older versions report only the app's area.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        else
        {
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        }
        return metrics;
    }

    public static AssetManager getAssetManager()
    {
        return getActivity().getAssets();
    }

    public static AssetFileDescriptor openAssetFileDescriptor(String asset)
    {
        AssetFileDescriptor descriptor = null;

        try
        {
            // openFd fails for missing assets and for assets stored compressed; in both cases the
            // method returns null.
            descriptor = getActivity().getAssets().openFd(asset);
        }
        catch (IOException e)
        {

        }

        return descriptor;
    }

    /**
     * Add a new view to the layout.
     */
    public static void addView(View v)
    {
        // Unlike setKeepScreenOn, this does not post itself, so the caller must already be on the
        // UI thread.
        Application.getApplicationInstance().getLayout().addView(v);
    }

    /**
     * Remove a given view from the layout.
     */
    public static void removeView(View v)
    {
        Application.getApplicationInstance().getLayout().removeView(v);
    }

    /**
     * Return information about the current thread: this is either a string marking the UI-Thread or the thread-name/id.
     */
    public static String getThreadInfo()
    {
        // Returns either "UI Thread" or the thread name and id joined by a slash, such as
        // "worker/57".
        return isRunningOnMainThread() ? "UI Thread" : Thread.currentThread().getName() + "/" + Thread.currentThread().getId();
    }

    /**
     * Returns a URL (as String) pointing to the news page.
     */
    public static String getNewsPageUrl(String url, String platform)
    {
        // Reads the timestamp and version that startup and showNewsPage store.
        SharedPreferences preferences = getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
        // "0" is sent when no visit was ever recorded, and the version falls back to the current
        // one.
        String timestamp = preferences.getString(PREFERENCES_KEY_NEWS_TIMESTAMP, "0");
        String version = preferences.getString(PREFERENCES_KEY_NEWS_VERSION, getVersionNumber());
        if (url == null || url.length() == 0)
        {
            url = "https://www.gamestudio.example/newsletter/";
        }
        if (platform == null || platform.length() == 0)
        {
            platform = "android";
        }
        // With defaults this gives
        // "...?webview&platform=android&lang=de_DE&app=<package>&version=<version>&since=<seconds>";
        // callers append further parameters with "&".
        return url + "?webview&platform=" + platform + "&lang=" + getCurrentLocale() + "&app=" + getPackageName() + "&version=" + version + "&since=" + timestamp;
    }

    /**
     * Returns true if the calling thread is the UI thread, false if it is a worker thread.
     */
    public static boolean isRunningOnMainThread()
    {
        // Compares the main looper with this thread's; a thread without a looper gets null and
        // counts as a worker.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * Looks the name up in data and returns defaultValue when the key is missing or mapped to
     * null; the numeric and boolean getters below build on this.
     */
    public static String getStringProperty(String propertyName, HashMap<String, String> data, String defaultValue)
    {
        String value = null;

        boolean useMsgHandler = false;
        if (useMsgHandler)
        {
        }
        else
        {
            value = data.get(propertyName);
        }

        if (value == null)
        {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Missing or unparseable values yield defaultValue, so "12" gives 12 while "12.5" or "abc"
     * give the default.
     */
    public static int getIntegerProperty(String propertyName, HashMap<String, String> data, int defaultValue)
    {
        String value = getStringProperty(propertyName, data, null);
        if (value != null)
        {
            int integerValue;
            try
            {
                integerValue = Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                integerValue = defaultValue;
            }

            defaultValue = integerValue;
        }

        return defaultValue;
    }

    /**
     * Same rule for long: "9000000000" parses, while "1e3" gives the default.
     */
    public static long getLongProperty(String propertyName, HashMap<String, String> data, long defaultValue)
    {
        String value = getStringProperty(propertyName, data, null);
        if (value != null)
        {
            long longValue;
            try
            {
                longValue = Long.parseLong(value);
            }
            catch (NumberFormatException e)
            {
                longValue = defaultValue;
            }

            defaultValue = longValue;
        }

        return defaultValue;
    }

    /**
     * Float.parseFloat accepts forms such as "1.5", "2" and "1e3"; anything else gives the
     * default.
     */
    public static float getFloatProperty(String propertyName, HashMap<String, String> data, float defaultValue)
    {
        String value = getStringProperty(propertyName, data, null);
        if (value != null)
        {
            float floatValue;
            try
            {
                floatValue = Float.parseFloat(value);
            }
            catch (NumberFormatException e)
            {
                floatValue = defaultValue;
            }

            defaultValue = floatValue;
        }

        return defaultValue;
    }

    /**
     * Boolean.parseBoolean maps "true" in any letter case to true and every other present value to
     * false. So "yes" returns false even with a default of true, and only a missing key yields the
     * default.
     */
    public static boolean getBooleanProperty(String propertyName, HashMap<String, String> data, boolean defaultValue)
    {
        String value = getStringProperty(propertyName, data, null);
        if (value != null)
        {
            boolean booleanValue;
            try
            {
                booleanValue = Boolean.parseBoolean(value);
            }
            catch (NumberFormatException e)
            {
                booleanValue = defaultValue;
            }

            defaultValue = booleanValue;
        }

        return defaultValue;
    }

    public static void hgAssert(boolean condition, String message)
    {
        // Unlike Java's assert keyword this check always runs, so a false condition throws in
        // every build.
        if (!condition) throw new RuntimeException(message);
    }

    /**
     * Fallback viewer for openURL: a dialog holding a WebView, an optional title and a single
     * close button.
     */
    private static void openWebViewForUrl(final String title, final String url, final String closeButton)
    {
        final Activity activity = getActivity();
        activity.runOnUiThread(
            new Runnable()
            {
                public void run()
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    if (title != null)
                    {
                        alert.setTitle(title);
                    }

                    WebView wv = new WebView(activity);
                    wv.loadUrl(url);
                    // Returning true after loadUrl keeps followed links inside this WebView
                    // instead of handing them to another app.
                    wv.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            view.loadUrl(url);
                            return true;
                        }
                    });

                    alert.setView(wv);
                    alert.setNegativeButton(closeButton, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });

                    alert.show();
                }
            }
        );
    }

    /**
     * Copies source to dest, overwriting dest, and returns false on any IOException, such as a
     * missing source. Both streams are closed on every path.
     */
    private static boolean copyFile(File source, File dest)
    {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try
        {
            inStream = new FileInputStream(source);
            outStream = new FileOutputStream(dest, false);
            byte[] buf = new byte[1024];
            int len;
            while ((len = inStream.read(buf)) > 0)
            {
                outStream.write(buf, 0, len);
            }
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            if (inStream != null)
            {
                try { inStream.close(); } catch (IOException e) {  }
            }
            if (outStream != null)
            {
                try { outStream.close(); } catch (IOException e) {  }
            }
        }
        return true;
    }

    private static int generatePermissionData(IPermissionCallback callback)
    {
        // The pre-increment makes the first code 1. Codes only grow, so append, which is cheapest
        // for ascending keys, always adds at the end.
        sPermissionRequestId++;
        int identifier = sPermissionRequestId;
        sPermissionData.append(identifier, callback);
        return identifier;
    }

    public static void logVerbose(String message)
    {
        // The five log methods pass levels 0 through 4, in increasing severity, to the native
        // logger.
        FrameworkWrapperPlatform.nativeLog(0, message);
    }

    public static void logDebug(String message)
    {
        FrameworkWrapperPlatform.nativeLog(1, message);
    }

    public static void logInfo(String message)
    {
        FrameworkWrapperPlatform.nativeLog(2, message);
    }

    public static void logWarning(String message)
    {
        FrameworkWrapperPlatform.nativeLog(3, message);
    }

    public static void logError(String message)
    {
        FrameworkWrapperPlatform.nativeLog(4, message);
    }

    /**
     * Adapts native callback ids to IPermissionCallback so the generic permission flow can answer
     * native callers; the explanation feeds the retry dialog in onRequestPermissionsResult.
     */
    public static class PermissionData implements IPermissionCallback
    {
        private int mCallbackObject;
        private int mCallbackMethod;
        private String mExplanation;

        public PermissionData(int callbackObject, int callbackMethod, String explanation)
        {
            mCallbackObject = callbackObject;
            mCallbackMethod = callbackMethod;
            mExplanation = explanation;
        }

        @Override
        public void OnPermissionDenied(String permission)
        {
            NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "", new String[] {permission, "0"});
        }

        @Override
        public void OnPermissionGranted(String permission)
        {
            NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "", new String[] {permission, "1"});
        }

        @Override
        public String getExplanation()
        {
            return mExplanation;
        }
    }
}
