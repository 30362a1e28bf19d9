/*
 * Drives the Audio530157 screen through its playback controls and checks AudioService and the
 * views against Robolectric's main-looper clock. The setup makes each shadow MediaPlayer take its
 * length from the WAV header of the file it opens, so track lengths, and the moments tracks end,
 * follow the asset files. Each test works through start(), which replaces host, controller and
 * screen together. It then acts with tapRow, click or a menu item and moves time with wait. Each
 * such helper calls host.run() last, so the asserts read the state after that step.
 */
package com.lorvonix.martin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

/**
 * The music controls of the screen, driven as a user does, with AudioService playing the shipped
 * asset tracks on the host's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private Host host;
	private ActivityController<Audio530157> controller;
	private Audio530157 screen;

	@Before
	public void feedThePlayer() {
		// As a device's decoder would, the player takes the duration from the WAV header of the
		// file it is given: data size / byte rate.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// Only the first 44 bytes are read, the size of a plain WAV header; the two fields
			// used sit at offsets 28 and 40 of it.
			ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			try {
				// Not closed: the descriptor stays the caller's.
				new FileInputStream(fd).getChannel().read(header, offset);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
			// Byte rate is at offset 28 and data size at 40, both little-endian; for example
			// 352800 data bytes at 88200 bytes a second give 352800 * 1000 / 88200 = 4000 ms, and
			// the long factor keeps the product from overflowing an int.
			return String.valueOf(header.getInt(40) * 1000L / header.getInt(28));
		});
		// The duration string returned above becomes the source's dataSource field, read here by
		// reflection and parsed back as the length in milliseconds, with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source ->
				new ShadowMediaPlayer.MediaInfo(Integer.parseInt(ReflectionHelpers.getField(source, "dataSource")), 0));
		// Each test begins with a screen already set up; tests that need a saved list or a launch
		// extra destroy it and call start again.
		start(null);
	}

	/**
	 * setup() takes the activity through create, start and resume; a null launch intent gives the
	 * screen no extras.
	 */
	private void start(Intent launch) {
		host = new Host();
		controller = Robolectric.buildActivity(Audio530157.class, launch).setup();
		screen = controller.get();
		host.run();
	}

	@Test
	public void tappingRowTwoPlaysItAndTheControlsFollowTheClock() {
		// Row 1 is the second row, Noon Tone, whose header makes it 4 s long, hence 0:04.
		tapRow(1);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals("Noon Tone", text(R.id.track_title));
		assertEquals("0:04", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// 2500 ms into the track the clock shows whole seconds, 0:02, and the seek bar, which
		// counts milliseconds, divides down to 2.
		wait(2500);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2, seekBar().getProgress() / 1000);
	}

	@Test
	public void pauseShowsPlayAndBlinksTheTimeUntilPlayResumes() {
		tapRow(1);
		wait(1200);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// While paused the current time blinks: hidden after 500 ms, shown again after 1000 ms.
		wait(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		wait(500);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		// Paused at 1200 ms, play resumes from that spot, so the position is still in second 1.
		assertEquals(1, service().getPosition() / 1000);
	}

	@Test
	public void nextPlaysRowThree() {
		tapRow(1);
		click(R.id.next);
		assertEquals("Evening Tone", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
	}

	@Test
	public void prevAndNextMoveTheSelectionWhileTheServicePlaysAnotherList() {
		Playlist other = new Playlist();
		// A playlist id unlike the screen's makes the service hold a different list from the one
		// shown.
		other.playlistId = "another screen";
		AudioService.setPlaylist(other);

		// Starting on row 0, next, next and prev move the selection 0 to 1 to 2 to 1 without
		// starting playback, so play then plays Noon Tone.
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		click(R.id.play);
		assertEquals("Noon Tone", service().getTitle());
	}

	@Test
	public void seekingWithTheSeekBarMovesThePosition() {
		tapRow(1);
		// Calls the listener directly with fromUser true, as a drag to 3000 ms would.
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 3000, true);
		host.run();
		assertEquals(3000, service().getPosition());
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void stopFromTheOptionsMenuResetsTheControls() {
		tapRow(1);
		wait(1500);
		// A menu item built from its id alone is enough for onOptionsItemSelected to act on.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, seekBar().getProgress());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void repeatOneReplaysTheTrackAtItsEnd() {
		// One tap of the repeat indicator turns on repeat of the current song.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		tapRow(1);
		// 4500 ms passes the 4-second end of Noon Tone, so it has started again and is in its
		// first second.
		wait(4500);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals("Noon Tone", service().getTitle());
		assertEquals(0, service().getPosition() / 1000);
	}

	@Test
	public void shuffleAndRepeatSurviveARestart() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		// The first screen is destroyed in full before the new one reads the modes back.
		controller.pause().stop().destroy();
		host.run();

		// A new process: the service holds no list until the screen gives it one.
		AudioService.setPlaylist(null);
		start(null);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
	}

	@Test
	public void atATracksEndOffPlaysOnAndStopsAfterTheLastWhileAllWraps() {
		tapRow(1);
		// With repeat off, Noon Tone ends at about 4 s and playback moves on to Evening Tone; 5100
		// ms more passes the end of that 5-second last track and playback stops.
		wait(4100);
		assertEquals("Evening Tone", service().getTitle());
		wait(5100);
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());

		// With repeat all, the end of the last row wraps to the first, Morning Tone.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		tapRow(2);
		wait(5100);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals("Morning Tone", service().getTitle());
	}

	@Test
	public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
		// A saved list of 30 tracks, started again.
		controller.pause().stop().destroy();
		host.run();
		// Saved under the id and file the screen loads at start, so the new screen shows these 30
		// rows.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio530157/playlist_0", null);
		for (int n = 0; n < 30; n++)
			builder.addTracks(new String[] { "noon_tone.wav" }, new String[] { "Track " + n }, new String[] { "" }, new String[] { "asset" });
		new Playlist.PlaylistLoader(builder.build()).save(host.app, Playlist.SAVED_STATE_FILE);
		start(null);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		// Nothing has played yet, so there is no current track to go to.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		LinearLayoutManager rows = (LinearLayoutManager)list.getLayoutManager();
		// Row 27 only gets a view once scrolled to; the 20 ms wait lets the layout run before the
		// row is clicked.
		list.scrollToPosition(27);
		wait(20);
		rows.findViewByPosition(27).performClick();
		host.run();
		assertEquals("Track 27", service().getTitle());
		list.scrollToPosition(0);
		wait(20);
		// Back at the top, row 27 has no view, so the menu item has something to bring back.
		assertEquals(null, rows.findViewByPosition(27));

		ShadowToast.reset();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		wait(20);
		// No toast this time, and after the scroll row 27 has a view again with its title.
		assertEquals(null, ShadowToast.getLatestToast());
		assertEquals("Track 27", ((TextView)rows.findViewByPosition(27).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void autoPlayTrackPlaysItsRowOnAFreshInstallAndOnceTheListIsKept() {
		controller.pause().stop().destroy();
		host.run();
		// Deleting the kept list makes the next start a fresh install.
		host.app.deleteFile(Playlist.SAVED_STATE_FILE);
		// AutoPlayTrack 1 picks the second row, Noon Tone.
		start(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals("Noon Tone", text(R.id.track_title));

		// Left, which keeps the list, and started again in a new process.
		controller.pause().stop().destroy();
		host.run();
		// With the list now kept, the extra still picks its row: 2 is Evening Tone.
		start(new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals("Evening Tone", text(R.id.track_title));
	}

	/**
	 * getChildAt counts the views laid out, which match list positions only while the list is
	 * scrolled to its top.
	 */
	private void tapRow(int row) {
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
		host.run();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private SeekBar seekBar() {
		return (SeekBar)screen.findViewById(R.id.seekbar);
	}

	private void wait(int ms) {
		// Moves the main looper's clock on by ms and runs whatever is posted to it for that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.run();
	}

	private String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}
}
