/*
 * Stand-in for an interstitial ad service's SDK, a host that is not rebuilt here: it shows no
 * ads. Once initialised, a request makes it ready and reports it received (rewarded when the
 * backend data "reward" is above 0); showing it reports present, the reward and dismissed. All of
 * it goes through InterstitialManager's fire methods.
 */
package com.hg.stubs;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.InterstitialBackend;
import com.hg.framework.manager.InterstitialManager;

import java.util.HashMap;

public class InterstitialBackendStandIn implements InterstitialBackend
{
    private final String mModuleIdentifier;
    private final int mReward;
    private boolean mInitialized = false;
    private boolean mReady = false;

    public InterstitialBackendStandIn(String moduleIdentifier, HashMap<String, String> backendData)
    {
        mModuleIdentifier = moduleIdentifier;
        mReward = FrameworkWrapper.getIntegerProperty("reward", backendData, 0);
    }

    public void init()
    {
        mInitialized = true;
    }

    public void dispose()
    {
        mInitialized = false;
        mReady = false;
    }

    public void requestInterstitial()
    {
        if (!mInitialized)
        {
            InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_INVALID_REQUEST);
            return;
        }
        mReady = true;
        if (mReward > 0)
            InterstitialManager.fireOnRewardedInterstitialReceived(mModuleIdentifier, mReward);
        else
            InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
    }

    public boolean isInterstitialReady()
    {
        return mReady;
    }

    public void showInterstitial()
    {
        if (mReady)
        {
            mReady = false;
            InterstitialManager.fireOnPresentInterstitial(mModuleIdentifier);
            InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, mReward);
            InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
        }
    }
}
