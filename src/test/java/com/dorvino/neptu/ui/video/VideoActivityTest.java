/*
 * Starts VideoActivity under Robolectric with a path extra and a title extra, then checks that the
 * title view shows the title and that the video view was given the path as its URI and was
 * started.
 */
package com.dorvino.neptu.ui.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorvino.neptu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void playsThePathUrlUnderItsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("path", "http://localhost:10567/clip.mp4").putExtra("title", "clip.mp4");
        // setup() takes the activity through create, start and resume, so whatever the activity
        // does while starting up has already run when the asserts read its views.
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();

        assertEquals("clip.mp4", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_view));
        assertEquals("http://localhost:10567/clip.mp4", video.getVideoURIString());
        // START is the state the shadow records once start() has been called on the VideoView, so
        // this shows that playback was requested.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
