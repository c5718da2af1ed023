package com.hg.framework;

public interface IPermissionCallback
{
    void OnPermissionGranted(String permission);

    void OnPermissionDenied(String permission);

    /**
     * The text shown when the system asks for a rationale; null or empty denies without asking
     * again.
     */
    String getExplanation();
}
