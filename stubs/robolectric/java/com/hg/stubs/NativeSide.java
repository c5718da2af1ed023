/*
 * Stand-in for the game's native side, a host that is not rebuilt here. Under Robolectric its two
 * shadows take the place of the native library (src/test/resources/robolectric.properties names
 * them): every native callback and log line is printed and kept in CALLS and LOGS.
 */
package com.hg.stubs;

import com.hg.framework.FrameworkWrapperPlatform;
import com.hg.framework.NativeMessageHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NativeSide
{
    public static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<Call>());
    public static final List<String> LOGS = Collections.synchronizedList(new ArrayList<String>());

    public static class Call
    {
        public final int object;
        public final int method;
        public final String identifier;
        public final String[] args;
        public final byte[] data;

        Call(int object, int method, String identifier, String[] args, byte[] data)
        {
            this.object = object;
            this.method = method;
            this.identifier = identifier;
            this.args = args;
            this.data = data;
        }

        @Override
        public String toString()
        {
            return "callback " + object + " " + method + " \"" + identifier + "\" " + Arrays.toString(args)
                    + (data == null ? "" : " " + data.length + " bytes");
        }
    }

    public static void clear()
    {
        CALLS.clear();
        LOGS.clear();
    }

    @Implements(NativeMessageHandler.class)
    public static class ShadowNativeMessageHandler
    {
        @Implementation
        protected static void nativeCallback(int callbackObject, int callbackMethod, String identifier, String[] args, byte[] data)
        {
            Call call = new Call(callbackObject, callbackMethod, identifier, args, data);
            System.out.println("[native] " + call);
            CALLS.add(call);
        }
    }

    @Implements(FrameworkWrapperPlatform.class)
    public static class ShadowFrameworkWrapperPlatform
    {
        /**
         * Under Robolectric this replaces the native method, so no native code runs; the line is
         * kept as the level, a space and the message, which is the form MoreGamesTest searches
         * LOGS for.
         */
        @Implementation
        protected static void nativeLog(int level, String message)
        {
            String line = level + " " + message;
            System.out.println("[native] log " + line);
            LOGS.add(line);
        }
    }
}
