/*
 * Checks Playlist's next and previous rules on a three-track list, both in list order and through
 * a fixed shuffled order.
 */
package com.lorvonix.martin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules that pick the track after or before the current one.
 */
public class PlaylistRulesTest {

	private static Playlist threeTracks() {
		Playlist list = new Playlist();
		for (String name : new String[] { "morning_tone.wav", "noon_tone.wav", "evening_tone.wav" }) {
			// Each item uses its file name as its title too.
			list.tracks.add(new AudioItem(name, name, "", AudioItem.StreamType.ASSET));
		}
		return list;
	}

	@Test
	public void shufflePlaysEveryTrackOnceInTheShuffledOrder() {
		Playlist list = threeTracks();
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With order [2, 0, 1] the track after index 2 is 0 and after 0 is 1, whatever the list
		// order.
		list.shuffledOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		list.setCurrentIndex(2);
		assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(0, list.getCurrentIndex());
		// With repeat off the end of the shuffled order ends playback; next wraps to its start.
		list.setCurrentIndex(1);
		// Index 1 is last in the shuffled order: a track end there returns false and stays put,
		// while a manual next wraps to index 2, the order's first.
		assertFalse(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, list.getCurrentIndex());
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());

		list.shuffle();
		ArrayList<Integer> sorted = new ArrayList<>(list.shuffledOrder);
		sorted.sort(null);
		// Whatever order shuffle() picks, sorting it must give each index exactly once.
		assertEquals(Arrays.asList(0, 1, 2), sorted);
	}

	@Test
	public void previousAtTheFirstTrackStaysThere() {
		Playlist list = threeTracks();
		assertFalse(list.previous());
		assertEquals(0, list.getCurrentIndex());

		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffledOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
		list.setCurrentIndex(1);
		// Index 1 heads the shuffled order [1, 2, 0], so previous fails there just as at index 0
		// in list order.
		assertFalse(list.previous());
		assertEquals(1, list.getCurrentIndex());
	}
}
