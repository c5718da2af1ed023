package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the news page that FrameworkWrapper.showNewsPage asks for. When the player closes it, the
 * native side hears of it through the callback pair in the extras.
 */
public class NewsPageActivity extends Activity
{
    private int mCallbackObject;
    private int mCallbackMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mCallbackObject = intent.getIntExtra("com.hg.news.extra.callbackObject", 0);
        mCallbackMethod = intent.getIntExtra("com.hg.news.extra.callbackMethod", 0);
        String platform = intent.getStringExtra("com.hg.news.extra.platform");
        String url = intent.getStringExtra("com.hg.news.extra.url");

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(FrameworkWrapper.getNewsPageUrl(url, platform));
        setContentView(webView);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Not when the page is only recreated, for example on rotation.
        if (isFinishing())
        {
            NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "");
        }
    }
}
