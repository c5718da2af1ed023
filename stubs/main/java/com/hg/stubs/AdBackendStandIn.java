/*
 * Stand-in for an ad service's SDK, a host that is not rebuilt here: it shows no ads. It answers
 * requests through AdManager's fire methods and logs the calls it gets. Its size comes from the
 * backend data "width" and "height".
 */
package com.hg.stubs;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.AdBackend;
import com.hg.framework.manager.AdError;
import com.hg.framework.manager.AdManager;

import java.util.HashMap;

public class AdBackendStandIn implements AdBackend
{
    private final String mModuleIdentifier;
    private final int mWidth;
    private final int mHeight;
    private boolean mInitialized = false;

    public AdBackendStandIn(String moduleIdentifier, HashMap<String, String> backendData)
    {
        mModuleIdentifier = moduleIdentifier;
        mWidth = FrameworkWrapper.getIntegerProperty("width", backendData, 320);
        mHeight = FrameworkWrapper.getIntegerProperty("height", backendData, 50);
    }

    private void log(String call)
    {
        FrameworkWrapper.logDebug("AdBackendStandIn(" + mModuleIdentifier + "): " + call);
    }

    public void init()
    {
        mInitialized = true;
        log("init");
    }

    public void dispose()
    {
        mInitialized = false;
        log("dispose");
    }

    public void requestAd()
    {
        if (mInitialized)
            AdManager.fireOnRequestAdSuccess(mModuleIdentifier);
        else
            AdManager.fireOnRequestAdFailure(mModuleIdentifier, AdError.AD_ERROR_INVALID_REQUEST);
    }

    public void setAdVisibility(boolean visibility)
    {
        if (visibility)
            AdManager.fireOnPresentAd(mModuleIdentifier);
        else
            AdManager.fireOnDismissAd(mModuleIdentifier);
    }

    public int getAdWidth()
    {
        return mWidth;
    }

    public int getAdHeight()
    {
        return mHeight;
    }

    public void startRemoveAdButtonAnimation()
    {
        log("startRemoveAdButtonAnimation");
    }

    public void stopRemoveAdButtonAnimation(boolean reenableButton)
    {
        log("stopRemoveAdButtonAnimation " + reenableButton);
    }

    public boolean isInitialized()
    {
        return mInitialized;
    }
}
