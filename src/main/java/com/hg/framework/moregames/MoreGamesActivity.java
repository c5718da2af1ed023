package com.hg.framework.moregames;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.hg.framework.core.R;

import java.io.File;

/**
 * A simple activity containing the more games HTML preview next to a play
 * button that closes it.
 */
public class MoreGamesActivity extends Activity {

    private ImageButton mPlayButton;

    private String mWebviewUrl;

    /**
     * When false, mWebviewUrl holds a cache directory path that ends in a separator rather than a
     * full URL.
     */
    private boolean mLoadWithUrl = false;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        int displayWidth = dm.widthPixels;
        int displayHeight = dm.heightPixels;

        Intent i = getIntent();

        // Unpack the intent extras
        if (i != null) {
            // The extras must be read before the layout and load steps below, because the load
            // branch depends on mLoadWithUrl and mWebviewUrl.
            this.getIntentExtra(i);

            // Each size extra overrides the screen's pixel size only when present; otherwise the
            // display metrics read above are kept.
            displayWidth = i.getIntExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_VIEW_WIDTH, displayWidth);
            displayHeight = i.getIntExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_VIEW_HEIGHT, displayHeight);
        }

        setContentView(R.layout.moregames);

        try {
            // The drawable is looked up by name at run time. If it is absent, resID is 0 and
            // getDrawable throws; the catch below only logs that, and layout continues.
            int resID = getResources().getIdentifier("moregames_button", "drawable", this.getPackageName());
            ImageButton button = this.findViewById(R.id.playButton);
            button.setBackgroundDrawable(this.getResources().getDrawable(resID));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // immersive fullscreen API available since KitKat
        hideSystemUI();
        // Re-hides the bars whenever the system shows them again, which clears the fullscreen flag
        // checked below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    hideSystemUI();
            }

        });

        mPlayButton = this.findViewById(R.id.playButton);
        WebView webView = this.findViewById(R.id.webView);

        RelativeLayout.LayoutParams params;
        // Landscape: the button spans the full height at the right edge, and its width keeps the
        // drawable's aspect ratio. For a 200x400 drawable and a height of 720, the width is
        // round(200*720/400) = 360. The web view is then placed to its left.
        if (displayWidth > displayHeight) {
            params = new RelativeLayout.LayoutParams(
                    Math.round(mPlayButton.getBackground().getIntrinsicWidth() * displayHeight / (float) mPlayButton.getBackground().getIntrinsicHeight()), displayHeight);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mPlayButton.setLayoutParams(params);

            RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            webViewParams.addRule(RelativeLayout.LEFT_OF, R.id.playButton);

        } else {
            // Portrait: the button spans the full width, and its height is scaled instead. For a
            // 400x100 drawable and a width of 1080, the height is 270. The web view sits below it.
            params = new RelativeLayout.LayoutParams(displayWidth,
                    Math.round((float) (mPlayButton.getBackground().getIntrinsicHeight() * displayWidth) / mPlayButton.getBackground().getIntrinsicWidth()));
            mPlayButton.setLayoutParams(params);
            RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            webViewParams.addRule(RelativeLayout.BELOW, R.id.playButton);
        }

        mPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPlayButtonClicked();
            }
        });

        // catch remote keys events
        mPlayButton.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Start, select, the A/B/C/X/Y/Z face buttons and back all close the screen;
                // returning true consumes the key.
                boolean result = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BUTTON_START:
                    case KeyEvent.KEYCODE_BUTTON_SELECT:
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_BUTTON_B:
                    case KeyEvent.KEYCODE_BUTTON_C:
                    case KeyEvent.KEYCODE_BUTTON_X:
                    case KeyEvent.KEYCODE_BUTTON_Y:
                    case KeyEvent.KEYCODE_BUTTON_Z:
                    case KeyEvent.KEYCODE_BACK:
                        onPlayButtonClicked();
                        result = true;
                        break;
                }

                return result;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(MoreGamesActivity.this, description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Local pages stay inside the WebView, which covers the cached content served
                // through the content URI base below.
                if(url != null && (url.startsWith("file://") || url.startsWith("content://"))) {
                    //load normally
                    return false;
                }

                // Every other scheme is offered to an external app in a new task, and returning
                // true stops the WebView from loading it.
                Intent externalViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                externalViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(externalViewIntent);

                    return true;

                } catch (ActivityNotFoundException anfe) {
                    if (url != null && url.startsWith("market://")) {
                        url = url.replace("market://", "http://");
                        externalViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        externalViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            startActivity(externalViewIntent);

                            return true;

                        } catch (ActivityNotFoundException ne) {
                            return false;
                        }
                    }
                }

                return false;
            }

        });

        // catch remote keys events
        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        onPlayButtonClicked();
                        result = true;
                        break;
                }
                return result;
            }
        });

        if (mLoadWithUrl) {
            webView.loadUrl(mWebviewUrl);
        } else {
            // Local mode loads a small page whose zero-delay meta refresh jumps to index.html,
            // passing the package name as the source parameter. The base URL is the content URI of
            // index.html with the file name removed, so relative names such as back.gif and
            // index.html resolve inside the cache directory. getUriForFile throws
            // IllegalArgumentException if that file lies outside the paths the provider exposes.
            String start = "index.html" + "?source=" + getPackageName();
            String htmlString = "<html><head><meta http-equiv=\"refresh\" " + "content=\"0 ; URL=" + start
                    + "\"></head><body style=\"background-image: url('back.gif');\"></body></html>";

            Uri contentUri = FileProvider.getUriForFile(this, getString(R.string.contentprovider_authority),
                    new File(mWebviewUrl + "index.html"));

            webView.loadDataWithBaseURL(contentUri.toString().replace("index.html", ""), htmlString, "text/html", "UTF-8", null);
        }

        // The colour is opaque gray in ARGB form.
        webView.setBackgroundColor(0xff7b7b7e);

        // These links let d-pad focus move between the page and the button. Starting focus on the
        // button lets gamepad keys reach its key listener.
        webView.setNextFocusRightId(R.id.playButton);
        mPlayButton.setNextFocusLeftId(R.id.webView);

        mPlayButton.requestFocus();

    }

    protected void getIntentExtra(Intent i) {
        this.mWebviewUrl = i.getStringExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_WEBVIEW_URL);
        this.mLoadWithUrl = i.getBooleanExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_LOAD_WITH_URL, false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus is restored after returning to this screen. The null check covers a resume without
        // a completed layout.
        if (mPlayButton != null)
            mPlayButton.requestFocus();
    }

    /**
     * Subclasses may override this. Calling finish without setResult returns RESULT_CANCELED to
     * the launching activity.
     */
    protected void onPlayButtonClicked() {
        finish();
    }

    /**
     * Below Honeycomb nothing is hidden. Below KitKat only the action bar is hidden; from KitKat
     * the sticky immersive flags hide both system bars.
     */
    @SuppressLint("NewApi")
    private void hideSystemUI() {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.

        // hide the action bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();
        }

        // set fullscreen flag
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Bars can return while another window holds focus, so they are hidden again each time
        // focus comes back.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

}
