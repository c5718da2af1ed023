/*
 * Stand-in for an expansion-file download service, a host that is not rebuilt here: it downloads
 * nothing. It looks for the game's main expansion file, main.<versionCode>.<package>.obb in the
 * obb folder of external storage, and reports it available with its path, or the download canceled.
 */
package com.hg.stubs;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.ExpansionFileBackend;
import com.hg.framework.manager.ExpansionFileManager;

import java.io.File;
import java.util.HashMap;

public class ExpansionFileBackendStandIn implements ExpansionFileBackend
{
    private final String mModuleIdentifier;

    public ExpansionFileBackendStandIn(String moduleIdentifier, HashMap<String, String> backendData)
    {
        mModuleIdentifier = moduleIdentifier;
    }

    public void init()
    {
    }

    public void dispose()
    {
    }

    public void checkForExpansionFiles()
    {
        Activity activity = FrameworkWrapper.getActivity();
        long versionCode = 0;
        try
        {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName());
        File file = new File(obbFolder, "main." + versionCode + "." + activity.getPackageName() + ".obb");
        if (file.isFile())
            ExpansionFileManager.fireOnExpansionFileAvailable(mModuleIdentifier, file.getPath());
        else
            ExpansionFileManager.fireOnDownloadCanceled(mModuleIdentifier);
    }
}
