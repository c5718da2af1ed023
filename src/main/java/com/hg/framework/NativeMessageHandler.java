package com.hg.framework;

/**
 * Hands results to the game's native side. The native code identifies the receiver by
 * callbackObject and the method to call by callbackMethod; identifier names the module or is
 * empty, args carries the values as strings and data carries raw bytes.
 */
public class NativeMessageHandler
{
    public static void fireNativeCallback(int callbackObject, int callbackMethod, String identifier)
    {
        fireNativeCallback(callbackObject, callbackMethod, identifier, new String[0], null);
    }

    public static void fireNativeCallback(int callbackObject, int callbackMethod, String identifier, String[] args)
    {
        fireNativeCallback(callbackObject, callbackMethod, identifier, args, null);
    }

    public static void fireNativeCallback(int callbackObject, int callbackMethod, String identifier, String[] args, byte[] data)
    {
        nativeCallback(callbackObject, callbackMethod, identifier, args, data);
    }

    private static native void nativeCallback(int callbackObject, int callbackMethod, String identifier, String[] args, byte[] data);
}
