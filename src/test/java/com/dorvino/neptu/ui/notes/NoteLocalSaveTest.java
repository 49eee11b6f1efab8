/*
 * Saves a note from the detail page with no device set up by the test, then checks that it landed
 * in the phone's NoteDatabase as a plain note with its text, and that deleteNote removes it when
 * given its getNoteType() value.
 */
package com.dorvino.neptu.ui.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvino.neptu.R;
import com.dorvino.neptu.db.NoteDatabase;
import com.dorvino.neptu.note.NoteUploader;
import com.sendtion.xrichtext.RichTextEditor;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteLocalSaveTest {

    @Test
    public void aNoteWrittenWithoutTheDeviceIsKeptOnThePhoneAndDeletedByItsKey() throws Exception {
        ActivityNoteDetail detail = Robolectric.buildActivity(ActivityNoteDetail.class).setup().get();
        RichTextEditor editor = detail.findViewById(R.id.et_new_content);
        editor.addEditTextAtIndex(editor.getLastIndex(), "milk, bread");
        detail.onBackPressed();
        // Up to 50 rounds of a real 100 ms sleep plus 100 ms of main-looper time, about 5 seconds,
        // give the background save time to finish and its posted callbacks time to run.
        for (int i = 0; i < 50 && !detail.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(detail.isFinishing());

        NoteDatabase database = new NoteDatabase(detail);
        List<NoteUploader> notes = database.loadNotes();
        assertEquals(1, notes.size());
        assertEquals("milk, bread", notes.get(0).getContent());
        assertEquals(NoteUploader.TYPE_PLAIN, notes.get(0).getSortIndex());

        // The note's getNoteType() value is what deleteNote takes as the row's key.
        database.deleteNote(notes.get(0).getNoteType());
        assertEquals(0, database.loadNotes().size());
    }
}
