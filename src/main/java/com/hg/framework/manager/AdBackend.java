package com.hg.framework.manager;

/**
 * An ad module that AdManager creates by class name, through a public
 * (String moduleIdentifier, HashMap&lt;String, String&gt; backendData) constructor. It reports
 * through AdManager's fire methods.
 */
public interface AdBackend
{
    void init();

    void dispose();

    void requestAd();

    void setAdVisibility(boolean visibility);

    int getAdWidth();

    int getAdHeight();

    void startRemoveAdButtonAnimation();

    void stopRemoveAdButtonAnimation(boolean reenableButton);

    boolean isInitialized();
}
