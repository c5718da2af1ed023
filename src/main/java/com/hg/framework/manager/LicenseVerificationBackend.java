package com.hg.framework.manager;

/**
 * A licence verification module that LicenseVerificationManager creates by class name, through a
 * public (String moduleIdentifier, HashMap&lt;String, String&gt; backendData) constructor. It
 * reports a verified licence through LicenseVerificationManager.fireOnLicenseVerified.
 */
public interface LicenseVerificationBackend
{
    void init();

    void dispose();
}
