package com.hg.framework.manager;

/**
 * An interstitial module that InterstitialManager creates by class name, through a public
 * (String moduleIdentifier, HashMap&lt;String, String&gt; backendData) constructor. It reports
 * through InterstitialManager's fire methods.
 */
public interface InterstitialBackend
{
    void init();

    void dispose();

    void requestInterstitial();

    boolean isInterstitialReady();

    void showInterstitial();
}
