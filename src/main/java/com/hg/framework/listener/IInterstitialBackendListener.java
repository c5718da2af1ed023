package com.hg.framework.listener;

/**
 * A listener that the interstitial manager keeps in its notify list.
 */
public interface IInterstitialBackendListener
{
}
