/*
 * Shows the more-games page. The platform setting is either a full http(s) URL, loaded directly,
 * or a name that becomes a .zip archive address whose content is downloaded into a subdirectory of
 * the app cache by MoreGamesCacheUpdater. init registers for activity results, and
 * displayMoreGames uses the request code it gets to launch MoreGamesActivity with extras. When
 * that activity returns, or when no cached content exists yet, the cache update is started and
 * MoreGamesManager is told the play button was clicked, so the game moves on either way.
 */
package com.hg.framework.moregames;

import android.content.Intent;
import android.util.DisplayMetrics;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.IActivityResultListener;
import com.hg.framework.PluginRegistry;
import com.hg.framework.manager.MoreGamesBackend;
import com.hg.framework.manager.MoreGamesManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MoreGamesBackendRichMoreGames implements MoreGamesBackend, IActivityResultListener {

    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "moregames.debug.logs";

    private static final String BACKEND_KEY_PLATFORM = "moregames.platform";

    /**
     * These four keys are shared with MoreGamesActivity, which reads each value back under the
     * same name.
     */
    public static final String INTENT_EXTRA_WEBVIEW_URL = "com.hg.moregames.extra.url";

    public static final String INTENT_EXTRA_VIEW_WIDTH = "com.hg.moregames.extra.view.width";

    public static final String INTENT_EXTRA_VIEW_HEIGHT = "com.hg.moregames.extra.view.height";

    public static final String INTENT_EXTRA_LOAD_WITH_URL = "com.hg.moregames.extra.loadwithUrl";

    /**
     * The cached pages live in this folder under the activity's cache directory.
     */
    private static final String CACHE_SUBDIR = "moregames";

    protected final String mModuleIdentifier;

    /**
     * Flag if debug logging is enabled.
     */
    private final boolean   mEnableDebugLogs;

    /**
     * URL of the requested more games content.
     */
    private final String    mMoreGamesUrl;

    /**
     * The field stays 0 until init stores the code that PluginRegistry assigns.
     */
    private int mMoregamesActivityRequestCode;

    private final boolean mLoadFromUrl;

    public MoreGamesBackendRichMoreGames(String moduleIdentifier, HashMap<String, String> backendData) {
        this.mModuleIdentifier = moduleIdentifier;

        this.mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);

        String moregamesUrl = FrameworkWrapper.getStringProperty(BACKEND_KEY_PLATFORM, backendData, "android");
        if (moregamesUrl.startsWith("http://") || moregamesUrl.startsWith("https://")) {
            this.mLoadFromUrl = true;
        } else {
            this.mLoadFromUrl = false;
            moregamesUrl = "https://content.example/" + moregamesUrl + ".zip";
        }

        this.mMoreGamesUrl = moregamesUrl;

        if (mMoreGamesUrl == null) {

            StringBuffer message = new StringBuffer();
            message.append("MoreGamesBackendRichMoreGames(").append(mModuleIdentifier).append("): ctor()\n");
            message.append("    ERROR creating the plugin");
            if (mMoreGamesUrl == null)
                message.append("\n    Missing moregames url, use ").append(BACKEND_KEY_PLATFORM)
                        .append(" to set the url");

            FrameworkWrapper.logError(message.toString());

            throw new IllegalArgumentException("Failed to create MoreGamesBackend-RichMoreGames module: "
                    + mModuleIdentifier);
        }

    }

    @Override
    public void init() {
        // The code ties startActivityForResult in startMoreGamesActivity to the matching check in
        // onActivityResult, so init must run before displayMoreGames.
        this.mMoregamesActivityRequestCode = PluginRegistry.registerActivityResultListener(this);

        if (mEnableDebugLogs) {

            StringBuffer message = new StringBuffer();
            message.append("MoreGamesBackendRichMoreGames(").append(mModuleIdentifier).append("): init()\n");
            message.append("    URL: ").append(this.mMoreGamesUrl).append("\n");
            message.append("    Load URL: ").append((this.mLoadFromUrl ? "true" : "false")).append("\n");
            message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

            FrameworkWrapper.logDebug(message.toString());
        }
    }

    @Override
    public void dispose() {

        if (mEnableDebugLogs) {

            StringBuffer message = new StringBuffer();
            message.append("MoreGamesBackendRichMoreGames(").append(mModuleIdentifier).append("): dispose()\n");
            message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

            FrameworkWrapper.logDebug(message.toString());
        }
    }

    @Override
    public void displayMoreGames() {

        if (mEnableDebugLogs) {

            StringBuffer message = new StringBuffer();
            message.append("MoreGamesBackendRichMoreGames(").append(mModuleIdentifier).append("): displayMoreGames()\n");
            message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

            FrameworkWrapper.logDebug(message.toString());
        }

        // The page is shown when it is remote, or when the cache already holds index.html.
        if (mLoadFromUrl || isCacheAvailable()) {

            String webviewurl = this.mMoreGamesUrl;
            // isCacheAvailable has just confirmed this directory is non-null. The trailing slash
            // lets MoreGamesActivity append "index.html" directly.
            if (!mLoadFromUrl) webviewurl = getMoreGamesCacheDir() + "/";

            // The full display size is passed so the activity can scale its button against it.
            DisplayMetrics dm = FrameworkWrapper.getDisplayMetrics();

            int displayWidth = dm.widthPixels;
            int displayHeight = dm.heightPixels;

            Intent i = this.createMoreGamesIntent();
            i.putExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_LOAD_WITH_URL, this.mLoadFromUrl);
            i.putExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_WEBVIEW_URL, webviewurl);
            i.putExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_VIEW_WIDTH, displayWidth);
            i.putExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_VIEW_HEIGHT, displayHeight);

            this.startMoreGamesActivity(i);

        } else {

            // With nothing cached yet, a download is started and the manager gets the same
            // callback as a closed page, so the caller continues without waiting.
            updateMoreGamesCache();
            MoreGamesManager.fireOnPlayButtonClicked(mModuleIdentifier);

        }
    }

    /**
     * Subclasses can override these two hooks to change the activity class or how it is launched.
     */
    protected Intent createMoreGamesIntent() {
        return new Intent(FrameworkWrapper.getActivity(), MoreGamesActivity.class);
    }

    protected void startMoreGamesActivity(Intent i) {
        FrameworkWrapper.getActivity().startActivityForResult(i, this.mMoregamesActivityRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other plugins share the result channel through PluginRegistry, so results with other
        // codes are ignored. The result code itself is only logged.
        if (requestCode == this.mMoregamesActivityRequestCode) {

            if (mEnableDebugLogs) {

                StringBuffer message = new StringBuffer();
                message.append("MoreGamesBackendRichMoreGames(): onActivityResult()\n");
                message.append("    Request Code: ").append(requestCode).append("\n");
                message.append("    Result Code: ").append(resultCode).append("\n");
                message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

                FrameworkWrapper.logDebug(message.toString());
            }

            // Every time the page closes, the cache update runs again so a later display can pick
            // up newer content.
            updateMoreGamesCache();
            MoreGamesManager.fireOnPlayButtonClicked(mModuleIdentifier);
        }
    }

    // Download and update the more games cache
    protected void updateMoreGamesCache() {

        // Remote mode has no cache to maintain.
        if (mLoadFromUrl) {
            return;
        }
        if (mEnableDebugLogs) {

            StringBuffer message = new StringBuffer();
            message.append("MoreGamesBackendRichMoreGames(): updateMoreGamesCache()\n");
            message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

            FrameworkWrapper.logDebug(message.toString());
        }

        File cacheDir = getMoreGamesCacheDir();
        // A null directory means the cache path could not be resolved, and no update is attempted.
        if (cacheDir != null) {

            // Instanciate the updater
            MoreGamesCacheUpdater updater = new MoreGamesCacheUpdater(mModuleIdentifier, mEnableDebugLogs, this.mMoreGamesUrl, cacheDir);
            // The remote archive URL and the target directory are handed to MoreGamesCacheUpdater,
            // which is started here.
            updater.start();
        }
    }

    // Checks whether the more games cache is available
    private static boolean isCacheAvailable() {

        File cacheDir = getMoreGamesCacheDir();
        if (cacheDir == null) {
            return false;
        }
        if (!cacheDir.exists()) {
            return false;
        }

        // The directory only counts as usable when index.html exists inside it, since that is the
        // file MoreGamesActivity loads.
        File index = new File(cacheDir, "index.html");
        return index.exists();
    }

    // Returns the cache directory
    private static File getMoreGamesCacheDir() {

        // The canonical path is used. On an IOException or a missing base directory, null is
        // returned, which callers treat as no cache.
        File baseCacheDir = FrameworkWrapper.getActivity().getCacheDir();
        if (baseCacheDir != null) {
            try {
                return new File(baseCacheDir.getCanonicalPath(), CACHE_SUBDIR);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
