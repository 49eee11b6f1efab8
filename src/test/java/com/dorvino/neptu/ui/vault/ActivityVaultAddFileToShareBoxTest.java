/*
 * Follows the add-to-share-box page from its file picker to the share handler and back. The page
 * opens an ACTION_GET_CONTENT picker as it starts and forwards the picked URIs as one
 * ACTION_SEND_MULTIPLE to ActivityHandleShare for a result. Once that result returns, the page
 * finishes with RESULT_OK.
 */
package com.dorvino.neptu.ui.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.dorvino.neptu.ui.home.ActivityHandleShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityVaultAddFileToShareBoxTest {

    @Test
    public void picksFilesHandsThemToTheCollectionBoxAndReturnsOk() {
        ActivityVaultAddFileToShareBox activity = Robolectric.buildActivity(ActivityVaultAddFileToShareBox.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        Intent picked = new Intent();
        // newRawUri with an empty label holds a.pdf as the first item and addItem appends b.jpg,
        // giving two URIs in the clip data rather than a single data URI.
        ClipData clip = ClipData.newRawUri("", Uri.parse("file:///sdcard/a.pdf"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/b.jpg")));
        picked.setClipData(clip);
        shadow.receiveResult(pick, Activity.RESULT_OK, picked);

        Intent share = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ActivityHandleShare.class.getName(), share.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // The share handler answers RESULT_CANCELED, yet the page still ends with RESULT_OK.
        shadow.receiveResult(share, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(activity.isFinishing());
    }
}
