/*
 * Checks each array in ResourceIds against a list of expected resource names by asking the built
 * Resources for the full name of every id. check() also loads each resource: string ids must yield
 * non-empty text, and ids of any other type must yield a drawable with positive intrinsic width.
 * Position i of each array is compared with name i, so the order of names matters as much as the
 * names do.
 */
package com.dorvino.neptu.filemodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The numbers in ResourceIds resolve, in the built resources, to the resources they stand for. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceIdsTest {

    private void check(int[] ids, String type, String... names) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Comparing lengths first makes a missing or extra entry fail here, instead of failing on
        // an index or skipping names.
        assertEquals(names.length, ids.length);
        for (int i = 0; i < ids.length; i++) {
            // getResourceName returns package:type/entry. For example, the second category icon
            // must give com.dorvino.neptu:mipmap/category_sms.
            assertEquals("com.dorvino.neptu:" + type + "/" + names[i], res.getResourceName(ids[i]));
            if (type.equals("string")) {
                assertFalse(res.getString(ids[i]).isEmpty());
            } else {
                // Every type other than "string" takes this drawable branch, so a new resource
                // type passed to check would need its own case.
                assertTrue(res.getDrawable(ids[i], null).getIntrinsicWidth() > 0);
            }
        }
    }

    @Test
    public void eachNumberResolvesToItsResource() {
        check(ResourceIds.categoryIcons, "mipmap", "category_contact", "category_sms", "category_call_log",
                "category_photo", "category_audio", "category_video", "category_document", "category_others");
        // Several categories share one unit, so duplicate names are expected: the first three
        // entries all resolve to unit_tiao.
        check(ResourceIds.categoryUnits, "string", "unit_tiao", "unit_tiao", "unit_tiao", "unit_zhang",
                "unit_shou", "unit_ge", "unit_ge", "unit_ge");
        check(ResourceIds.categoryNames, "string", "contact", "sms", "call_log", "photo", "audio", "video",
                "document", "collection_box");
        check(ResourceIds.settingsIcons, "mipmap", "setting_super_password", "setting_secret_email",
                "setting_auto_backup", "setting_contact_us", "setting_about", "setting_lab");
        check(ResourceIds.settingsNames, "string", "super_password", "super_email", "auto_backup", "contact_us",
                "about", "lab");
        String[] logIcons = {"security_abnormal_access_log", "security_manual_backup_log",
                "security_auto_backup_log", "security_collection_log"};
        // tabIcons and securityLogIcons must hold the same four icons in the same order.
        check(ResourceIds.tabIcons, "mipmap", logIcons);
        check(ResourceIds.securityLogIcons, "mipmap", logIcons);
        check(ResourceIds.securityLogNames, "string", "abnormal_access_logs", "manual_backup_logs", "auto_backup_logs",
                "collection_logs");
        check(ResourceIds.aboutItemNames, "string", "function_introduction", "check_update", "reset_device");
    }
}
