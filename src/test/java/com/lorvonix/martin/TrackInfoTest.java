/*
 * Robolectric tests of the track-info dialog, opened through the activity's context-menu handler
 * for a chosen row. Each test runs start() first, then sets the AsyncTask executor so background
 * lookups run inline or are held back. Text fields are read through text(), which treats hidden
 * views as null, and reopen() dismisses and removes the dialog so the next open rebuilds its
 * contents. One test serves a status page from a local HTTP server and counts the requests it
 * gets.
 */
package com.lorvonix.martin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private Audio530157 screen;

	/**
	 * Builds and sets up a fresh activity for each test; the Host object is created before the
	 * activity and run after it.
	 */
	private void start() {
		Host host = new Host();
		screen = Robolectric.buildActivity(Audio530157.class).setup().get();
		host.run();
	}

	/** Long-press row, "Track info". */
	private Dialog open(int row) {
		// The item id carries the row and the group id picks the menu action; open(1) is the
		// second row.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		// Runs the work posted to the main looper, so the dialog exists before getLatestDialog
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Closes the info dialog and opens it again. Robolectric's showDialog prepares a dialog only
	 * when it creates it (the platform prepares it on every show), hence the removeDialog.
	 */
	private Dialog reopen(Dialog dialog) {
		dialog.dismiss();
		screen.removeDialog(2);
		return open(1);
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView)dialog.findViewById(id);
		// Hidden fields come back as null, so assertNull checks that a field is hidden, not that
		// it is empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTrackShowsItsTags() {
		start();
		// The retriever reads the asset through its descriptor; key every descriptor alike.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource source = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		// Runs background tasks on the calling thread, so the dialog is already filled in when
		// open returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Dialog dialog = open(1);
		assertTrue(dialog.isShowing());
		assertEquals("Noon Tone", text(dialog, R.id.title_text));
		assertEquals("Tone Maker", text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.album_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
		assertEquals("2024", text(dialog, R.id.year_text));
		assertEquals("A steady tone, four seconds long", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_art).getVisibility());
	}

	@Test
	public void liveStreamShowsItsStatusAndAnUnreadablePageIsNotFetchedAgain() throws Exception {
		String[] page = {"<html><body>5,1,12,100,4,128,Morning Show, part 2</body></html>"};
		int[] hits = {0};
		// Port 0 makes the system choose a free port; the one-element arrays let the handler
		// lambda change the page and the count.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			hits[0]++;
			byte[] body = page[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			start();
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", null);
			// Slot 0 holds an empty track, so the stream is row 1, the row that open(1) reads.
			builder.addTracks(new String[] {"", uri}, new String[] {"", "Radio"}, new String[] {"", "Talk all day"}, new String[] {"live", "live"});
			ReflectionHelpers.setField(screen, "playlist", builder.build());
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

			Dialog dialog = open(1);
			String endl = System.getProperty("line.separator");
			// The asserts show how the page is read: of "5,1,12,100,4,128,Morning Show, part 2",
			// the first value gives listeners, the third peak, the fourth max, the fifth unique
			// and the sixth the bitrate. Everything after the sixth comma is the song, commas
			// included.
			assertEquals("Radio" + endl + endl + "Morning Show, part 2", text(dialog, R.id.title_text));
			assertEquals("Online" + endl + "Listeners: 5 (4 unique)" + endl + "Peak listeners: 12" + endl
					+ "Max listeners: 100" + endl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
			assertNull(text(dialog, R.id.artist_text));
			assertNull(screen.lastBadHtml);

			// A page that is no Shoutcast status: title and description only, and the stream is marked.
			page[0] = "<html><body>Not found</body></html>";
			dialog = reopen(dialog);
			assertEquals("Radio", text(dialog, R.id.title_text));
			assertNull(text(dialog, R.id.shoutcast_text));
			assertEquals("Talk all day", text(dialog, R.id.description_text));
			assertEquals(uri, screen.lastBadHtml);
			// Each of the two opens has fetched the page once.
			assertEquals(2, hits[0]);

			dialog = reopen(dialog);
			assertTrue(dialog.isShowing());
			assertEquals("Radio", text(dialog, R.id.title_text));
			// The stream is recorded in lastBadHtml, so this third open sends no request and the
			// count stays at 2.
			assertEquals(2, hits[0]);
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	public void cancellingTheProgressDialogLeavesNoDialogAndNoTask() {
		start();
		List<Runnable> held = new ArrayList<>();
		// Holds tasks back without running them, so the progress dialog stays up until the test
		// cancels it.
		ShadowPausedAsyncTask.overrideExecutor(held::add);

		Dialog progress = open(2);
		assertTrue(progress.isShowing());
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the held tasks only after the cancel. Idling for twice the timeout then lets any
		// timer fire, which checks that late work brings no dialog back and leaves nothing
		// pending.
		for (Runnable task : held) task.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio530157.TRACK_INFO_TIMEOUT * 2));

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(screen.pendingTask);
		assertNull(screen.pendingItem);
	}
}
