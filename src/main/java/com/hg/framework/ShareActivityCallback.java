package com.hg.framework;

import android.content.Intent;

import java.io.File;

/**
 * Starts the share chooser for a result and tells the native side through the callback pair once
 * the chooser returns. The image copy that share() made in the cache is deleted then.
 */
public class ShareActivityCallback implements IActivityResultListener
{
    private final int mCallbackObject;
    private final int mCallbackMethod;
    private final File mCacheFile;
    private int mRequestCode;

    public ShareActivityCallback(int callbackObject, int callbackMethod, File cacheFile)
    {
        mCallbackObject = callbackObject;
        mCallbackMethod = callbackMethod;
        mCacheFile = cacheFile;
    }

    public void startActivity(Intent intent)
    {
        mRequestCode = PluginRegistry.registerActivityResultListener(this);
        FrameworkWrapper.getActivity().startActivityForResult(intent, mRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == mRequestCode)
        {
            PluginRegistry.unregisterActivityResultListener(this);
            if (mCacheFile != null)
            {
                mCacheFile.delete();
            }
            NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "");
        }
    }
}
