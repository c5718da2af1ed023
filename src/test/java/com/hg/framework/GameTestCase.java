package com.hg.framework;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.hg.android.cocos2dx.Application;
import com.hg.stubs.NativeSide;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the stand-in game activity before each test, with the native side emptied and the
 * framework's per-process state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase
{
    protected Application activity;

    @Before
    public void startGame() throws Exception
    {
        NativeSide.clear();
        setStatic(FrameworkWrapper.class, "userConsent", 0);
        setStatic(FrameworkWrapper.class, "gdprDialogueOpen", false);
        setStatic(FrameworkWrapper.class, "USE_OLD_CONSENT_STYLE", false);
        setStatic(FrameworkWrapper.class, "adsRequired", false);
        setStatic(FrameworkWrapper.class, "rewardedAds", false);
        setStatic(FrameworkWrapper.class, "hasCheckedVibraSupport", false);
        // FileProvider caches the folders of the first test's app, and each test has its own.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>)paths.get(null)).clear();
        activity = Robolectric.buildActivity(Application.class).setup().get();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The native callbacks so far, as NativeSide prints them. */
    protected static List<String> callbacks()
    {
        List<String> lines = new ArrayList<String>();
        synchronized (NativeSide.CALLS)
        {
            for (NativeSide.Call call : NativeSide.CALLS)
            {
                lines.add(call.toString());
            }
        }
        return lines;
    }

    /** Waits up to ten seconds for a callback from a worker thread. */
    protected static NativeSide.Call awaitCallback() throws InterruptedException
    {
        for (int i = 0; i < 200 && NativeSide.CALLS.isEmpty(); i++)
        {
            Thread.sleep(50);
            idle();
        }
        return NativeSide.CALLS.get(0);
    }
}
