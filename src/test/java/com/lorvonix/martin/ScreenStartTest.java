/*
 * Checks the screen's first state: the title "Audio", the three rows from the arrays, and controls
 * that show no track.
 */
package com.lorvonix.martin;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

	@Test
	public void startShowsTheTracksOfTheArraysAndIdleControls() {
		Host host = new Host();
		Audio530157 screen = Robolectric.buildActivity(Audio530157.class).setup().get();
		host.run();

		assertEquals("Audio", screen.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		// Three views means each track of the arrays got a row; row 1 is the noon track.
		assertEquals(3, list.getChildCount());
		assertEquals("Noon Tone", ((TextView)list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		// With nothing chosen, the bar names no track and the total time is zero.
		assertEquals("No track", ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView)screen.findViewById(R.id.time_total)).getText().toString());
	}
}
