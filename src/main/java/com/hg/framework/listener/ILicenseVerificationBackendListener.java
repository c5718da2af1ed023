package com.hg.framework.listener;

/**
 * A listener that the licence verification manager keeps in its notify list.
 */
public interface ILicenseVerificationBackendListener
{
}
