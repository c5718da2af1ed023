/*
 * Stand-in for the game engine's activity, a host program that is not rebuilt here. It holds
 * what the framework asks of the engine: the current activity, the intent the game was started
 * with and the layout behind the game's view. Like a game's activity it hands activity results to
 * PluginRegistry and permission results to FrameworkWrapper.
 */
package com.hg.android.cocos2dx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.PluginRegistry;

public class Application extends Activity
{
    private static Application sInstance;

    private FrameLayout mLayout;

    public static Application getInstance()
    {
        return sInstance;
    }

    public static Application getApplicationInstance()
    {
        return sInstance;
    }

    public Intent getApplicationIntent()
    {
        return getIntent();
    }

    public ViewGroup getLayout()
    {
        return mLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // AppCompat's and Material's dialogs need a Theme.MaterialComponents context.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        sInstance = this;
        mLayout = new FrameLayout(this);
        setContentView(mLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        PluginRegistry.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FrameworkWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
