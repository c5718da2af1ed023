/*
 * Tests FrameworkWrapper.share. A text or image share starts a chooser for result that wraps an
 * ACTION_SEND intent, and the native callback is sent when that result comes back. An image is
 * copied into the cache folder hgutil_shared, offered through the FileProvider with read
 * permission, and deleted once the chooser returns. With nothing to share, nothing is started or
 * reported.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class ShareTest extends GameTestCase
{
    /**
     * Takes the activity that share started for result and checks that it is a chooser wrapping a
     * send intent.
     */
    private ShadowActivity.IntentForResult chooser()
    {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent)started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        return started;
    }

    @Test
    public void aTextShareReportsOnceWhenTheChooserReturns()
    {
        FrameworkWrapper.share(5, 6, "Subject", "Message", null);
        ShadowActivity.IntentForResult started = chooser();
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Message", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(callbacks().isEmpty());

        // The result reaches the framework first through the activity and then again directly
        // through PluginRegistry with the same request code, and the single expected callback
        // shows the repeat is not reported.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        PluginRegistry.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("callback 5 6 \"\" []"), callbacks());
    }

    @Test
    public void anImageIsSharedFromTheCacheThroughTheFileProvider() throws Exception
    {
        File image = new File(activity.getFilesDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[] {1, 2, 3});
        out.close();
        // The path is passed with backslashes in place of slashes, and the copy below still holds
        // the file's bytes, so either separator is accepted.
        FrameworkWrapper.share(5, 6, null, null, image.getPath().replace("/", "\\"));

        ShadowActivity.IntentForResult started = chooser();
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        // The content URI uses the provider path "share" followed by the file's name.
        assertEquals(Uri.parse("content://com.hg.framework.core.fileprovider/share/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File copy = new File(activity.getCacheDir(), "hgutil_shared/shot.png");
        // 3 is the count of bytes written above, so the copy is complete.
        assertEquals(3, copy.length());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser still deletes the copy and reports exactly once.
        assertFalse(copy.exists());
        assertEquals(1, callbacks().size());
    }

    @Test
    public void nothingToShareStartsNothing()
    {
        FrameworkWrapper.share(5, 6, null, null, null);
        // With no subject, message or image, no chooser is started and no callback is sent.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(callbacks().isEmpty());
    }
}
