package com.hg.framework;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands the activity results that the game's activity receives to the listeners that started
 * activities for a result.
 */
public class PluginRegistry
{
    private static HashMap<IActivityResultListener, Integer> sRequestCodes = new HashMap<IActivityResultListener, Integer>();
    private static int sLastRequestCode = 0;

    /**
     * Returns the listener's own request code, which is never 0. A listener registered again keeps
     * its code.
     */
    public static int registerActivityResultListener(IActivityResultListener listener)
    {
        Integer requestCode = sRequestCodes.get(listener);
        if (requestCode == null)
        {
            requestCode = ++sLastRequestCode;
            sRequestCodes.put(listener, requestCode);
        }
        return requestCode;
    }

    public static void unregisterActivityResultListener(IActivityResultListener listener)
    {
        sRequestCodes.remove(listener);
    }

    /**
     * Called by the game's activity; every registered listener sees the result and picks its own
     * request code.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A copy, since a listener may unregister itself while it handles the result.
        for (IActivityResultListener listener : new ArrayList<IActivityResultListener>(sRequestCodes.keySet()))
        {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
