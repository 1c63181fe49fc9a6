/*
 * Starts the Audio585994 screen with a Host and runs host.deliver(). It then checks the screen's
 * title and the titles of the four shipped playlist rows, in order.
 */
package com.mivorio.dev622020.app1024791;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio585994Test {
    @Test
    public void startShowsTheShippedPlaylistExpanded() {
        Host host = new Host();
        Audio585994 activity = Robolectric.buildActivity(Audio585994.class).setup().get();
        host.deliver();

        assertEquals("Audio Player", activity.getTitle().toString());
        assertEquals(Arrays.asList("Intro", "Low tone", "Middle tone", "High tone"), Host.rowTitles(activity));
    }
}
