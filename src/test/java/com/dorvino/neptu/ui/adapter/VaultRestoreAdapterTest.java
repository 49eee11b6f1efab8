/*
 * Checks VaultRestoreAdapter against the static SyncHandler.categories list. Only categories with
 * a nonzero checked count become rows, in list order. A row's info text shows the restore
 * progress, and the row holds a progress view. The counts are set on shared static objects, so
 * they are reset after each test.
 */
package com.dorvino.neptu.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.model.RunStatus;
import com.dorvino.neptu.model.SyncCategory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultRestoreAdapterTest {

    /**
     * SyncHandler.categories is static and outlives a test, so the counts set below would leak
     * into later tests without this reset.
     */
    @After
    public void resetCategories() {
        SyncHandler.getInstance().resetCategories();
    }

    @Test
    public void listsOnlyTheCategoriesWithCheckedItemsWithTheirRestoreProgress() {
        // Only entries 1 and 3 get checked counts, so the adapter is expected to list exactly
        // these two, keeping their order in the list.
        SyncCategory sms = SyncHandler.categories.get(1);
        SyncCategory photos = SyncHandler.categories.get(3);
        sms.setCheckedCount(3);
        photos.setCheckedCount(2);
        photos.setSyncCount(1);
        photos.setDownloadCount(2);
        photos.setRecoverStatus(RunStatus.Running);

        // The adapter reads the categories when it is built, so every count has to be set before
        // this line.
        VaultRestoreAdapter adapter = new VaultRestoreAdapter(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(2, adapter.getCount());
        assertSame(sms, adapter.getItem(0));
        assertSame(photos, adapter.getItem(1));

        View row = adapter.getView(1, null, null);
        // The text is the sync count 1 over 2, the count that both the checked and the download
        // count are set to for this category.
        assertEquals("1/2", ((TextView) row.findViewById(R.id.text_info)).getText().toString());
        assertNotNull(row.findViewById(R.id.progress_working));
    }
}
