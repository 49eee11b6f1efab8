package com.dorvino.neptu.ui.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.MiscJobs;
import com.sendtion.xrichtext.RichTextEditor;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Section F of the jobs: secure notes, security overview and logs, lessons; and the device's disconnect and low battery. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest extends MiscJobs {

    /** J38: a note written with the device connected is stored on it, listed, then selected and deleted. */
    @Test
    public void aNoteIsStoredOnTheDeviceListedAndDeleted() throws Exception {
        tapHome(1);
        ActivityController<ActivityNoteList> screen = Robolectric.buildActivity(ActivityNoteList.class, next(ActivityNoteList.class)).setup();
        ActivityNoteList list = screen.get();
        list.findViewById(R.id.button_ok).performClick();
        ActivityNoteDetail detail = start(shadowOf(list).getNextStartedActivityForResult().intent);
        screen.pause().stop();
        RichTextEditor editor = detail.findViewById(R.id.et_new_content);
        editor.addEditTextAtIndex(editor.getLastIndex(), "Door code 4711");
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/door.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put("_data", photo.getPath());
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        detail.findViewById(R.id.fab_new).performClick();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> editor.buildEditData().stream().anyMatch(part -> part.imagePath != null));
        detail.onBackPressed();
        waitFor(detail::isFinishing);
        assertEquals("Note saved", ShadowToast.getTextOfLatestToast());

        screen.restart().resume();
        RecyclerView notes = list.findViewById(R.id.list_main);
        waitFor(() -> notes.getAdapter().getItemCount() == 1);
        assertEquals("1 notes", ((TextView) list.findViewById(R.id.text_archived)).getText().toString());
        assertTrue(texts(notes).startsWith("Door code 4711\n"));
        waitFor(() -> notes.getChildAt(0).findViewById(R.id.note_item_image).getVisibility() == View.VISIBLE);

        list.findViewById(R.id.button_title_right2).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_edit).performClick();
        notes.getChildAt(0).performClick();
        list.findViewById(R.id.edit_delete_notes).performClick();
        tapDialog("Confirm");
        waitFor(() -> notes.getAdapter().getItemCount() == 0);
        assertEquals("0 notes", ((TextView) list.findViewById(R.id.text_archived)).getText().toString());
    }
}
