/*
 * Receives the activity results that PluginRegistry forwards, each paired with its request code.
 */
package com.hg.framework;

import android.content.Intent;

public interface IActivityResultListener
{
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
