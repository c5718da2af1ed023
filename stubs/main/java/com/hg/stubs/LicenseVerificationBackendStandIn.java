/*
 * Stand-in for a licence server, a host that is not rebuilt here: it always refuses, so
 * LicenseVerificationManager.fireOnLicenseVerified never fires from it.
 */
package com.hg.stubs;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.LicenseVerificationBackend;

import java.util.HashMap;

public class LicenseVerificationBackendStandIn implements LicenseVerificationBackend
{
    private final String mModuleIdentifier;

    public LicenseVerificationBackendStandIn(String moduleIdentifier, HashMap<String, String> backendData)
    {
        mModuleIdentifier = moduleIdentifier;
    }

    public void init()
    {
        FrameworkWrapper.logWarning("LicenseVerificationBackendStandIn(" + mModuleIdentifier + "): the licence is refused");
    }

    public void dispose()
    {
    }
}
