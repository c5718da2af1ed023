/*
 * The host's part at launch, for trying the framework out: under Robolectric it starts the
 * stand-in game activity and calls FrameworkWrapper.startup() as the game's native code does;
 * NativeSide prints what reaches the native side. Run it with the README's start command.
 */
package com.hg.stubs;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.FrameworkWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void start()
    {
        Robolectric.buildActivity(Application.class).setup();
        FrameworkWrapper.startup();
    }
}
