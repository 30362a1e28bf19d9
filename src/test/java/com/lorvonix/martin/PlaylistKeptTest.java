/*
 * Checks how the screen and Audio530157_PlaylistManager keep the track list in a file between
 * starts, and the manager's status for each outcome. A receiver set up before each test records
 * every manager broadcast as a short string, so a test compares the whole sequence at once. Tests
 * that need a saved file make it through savedStart. That method lets a first screen save the
 * list, then rewrites the JSON with edit to set its age or a changed title before the next start.
 * Other tests send intents straight to the manager and run the host before reading getStatus.
 */
package com.lorvonix.martin;

import static com.lorvonix.martin.Audio530157_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The playlist kept across starts: the screen with Audio530157_PlaylistManager, and the
 * manager's own intents and status rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistKeptTest {

	private static final String FILE = Playlist.SAVED_STATE_FILE;
	/**
	 * One day in milliseconds, the age that separates a FRESH load from a STALE one in
	 * statusRules.
	 */
	private static final long DAY = 86400000L;
	private Host host;
	private Audio530157 screen;
	/** The manager's broadcasts: name, status extra, and whether the refresh item spun then. */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void listen() {
		host = new Host();
		// Both the manager's and the service's playlist are cleared so no test begins holding a
		// list.
		setCurrentPlaylist(null);
		AudioService.setPlaylist(null);
		IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
		for (String action : new String[] { PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR })
			filter.addAction(action);
		// A filter must list every category an intent carries, so this lets broadcasts that carry
		// CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction(), status = intent.getStringExtra(EXTRA_STATUS);
				// Keeps the part of the action after its last dot, so a record reads like
				// "PLAYLIST_NOT_LOADED STALE spinning"; screen is null until the first start, so
				// earlier broadcasts never say spinning.
				heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : "")
						+ (screen != null && refresh() != null && refresh().isActionViewExpanded() ? " spinning" : ""));
			}
		}, filter);
	}

	@Test
	public void savedListLoadsAtTheNextStart() throws Exception {
		savedStart(0);
		// The file saved by the first screen loads, then is saved again.
		assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard.toString());
		// The renamed middle title shows the rows came from the file, not from the arrays.
		assertEquals("Morning Tone|Noon Tone (saved)|Evening Tone", rows());
		assertEquals(PlaylistStatus.SAVED, getStatus(host.app));
		assertTrue(refresh() != null && refresh().isVisible());
	}

	@Test
	public void listOlderThanADayIsRebuiltFromTheArraysAndSaved() throws Exception {
		savedStart(2 * DAY);
		// At two days old the list is not loaded; it is rebuilt from the arrays while the refresh
		// item spins, then saved.
		assertRebuilt("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED spinning, PLAYLIST_SAVED]");
	}

	@Test
	public void refreshRebuildsTheList() throws Exception {
		savedStart(0);
		heard.clear();
		screen.onOptionsItemSelected(refresh());
		// The item spins at once, before the host runs the rebuild.
		assertTrue(refresh().isActionViewExpanded());
		host.run();
		assertRebuilt("[PLAYLIST_EXPANDED spinning, PLAYLIST_SAVED]");
	}

	@Test
	public void stopSavesAndRestartReloads() throws Exception {
		ActivityController<Audio530157> controller = savedStart(0);
		// Deleting the file first shows that stopping the screen writes it afresh.
		host.app.deleteFile(FILE);
		heard.clear();
		controller.pause().stop();
		host.run();
		assertEquals("[PLAYLIST_SAVED]", heard.toString());
		assertTrue(json().toString().contains("Noon Tone (saved)"));

		// The title is changed in the file only, so the rows after restart show it was read back.
		edit(0, "Noon Tone (again)");
		controller.restart().resume();
		host.run();
		assertEquals("Morning Tone|Noon Tone (again)|Evening Tone", rows());
	}

	@Test
	public void cancelStopsALoadAndAnExpand() throws Exception {
		save(new Playlist.PlaylistBuilder("Audio530157/playlist_0", null).build());
		// Load and cancel are both sent before host.run(), and the status then shows the load was
		// cancelled.
		host.app.startService(intent(ACTION_LOAD, FILE));
		host.app.startService(intent(ACTION_CANCEL, null));
		host.run();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(host.app));
		// A cancelled load hands no list to the service.
		assertNull(host.service(AudioService.class).getPlaylist());

		host.app.startService(expandIntent());
		host.app.startService(intent(ACTION_CANCEL, null));
		host.run();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(host.app));
		// The only PLAYLIST_SAVED comes from the save at the start; each cancel is reported as an
		// ERROR with its status.
		assertEquals("[PLAYLIST_SAVED, ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", heard.toString());
	}

	@Test
	public void emptyFileNameGivesError() {
		setCurrentPlaylist(new Playlist());
		// An empty file name fails both a load and a save, each with its own status.
		send(intent(ACTION_LOAD, ""));
		send(intent(ACTION_SAVE, ""));
		assertEquals("[ERROR ERROR_LOADING, ERROR ERROR_SAVING]", heard.toString());
	}

	@Test
	public void statusRules() throws Exception {
		// No request has been handled yet.
		assertEquals(PlaylistStatus.UNKNOWN, getStatus(host.app));
		send(intent(ACTION_LOAD, FILE));
		// No file has been saved yet.
		assertEquals(PlaylistStatus.NOT_FOUND, getStatus(host.app));
		send(expandIntent());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(host.app));

		save(new Playlist.PlaylistBuilder("Audio530157/playlist_0", null).build());
		// savedAt set to now minus one day less a minute loads as FRESH, and one day plus a minute
		// as STALE, so the limit for a plain ACTION_LOAD intent lies between the two.
		edit(DAY - 60000, null);
		send(intent(ACTION_LOAD, FILE));
		assertEquals(PlaylistStatus.FRESH, getStatus(host.app));
		edit(DAY + 60000, null);
		send(intent(ACTION_LOAD, FILE));
		assertEquals(PlaylistStatus.STALE, getStatus(host.app));
		send(loadIntent(host.app, FILE));  // maxAge 0: no limit
		assertEquals(PlaylistStatus.FRESH, getStatus(host.app));
		edit(-60000, null);  // saved in the future
		send(intent(ACTION_LOAD, FILE));
		assertEquals(PlaylistStatus.STALE, getStatus(host.app));
		// FRESH loads broadcast PLAYLIST_LOADED, NOT_FOUND and STALE come as PLAYLIST_NOT_LOADED
		// with the status, and the failed expand is an ERROR.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, ERROR ERROR_EXPANDING, PLAYLIST_SAVED, PLAYLIST_LOADED,"
				+ " PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE]", heard.toString());
	}

	/**
	 * Starts the screen on a fresh install (the list from the arrays), leaves it, which saves the
	 * list through the manager, dates the file back by age with the noon track renamed, and
	 * starts the screen again.
	 */
	private ActivityController<Audio530157> savedStart(long age) throws Exception {
		// The first start finds no file, so the list comes from the arrays, and leaving the screen
		// saves it once.
		start().pause().stop().destroy();
		host.run();
		assertEquals("[PLAYLIST_SAVED]", heard.toString());
		edit(age, "Noon Tone (saved)");
		heard.clear();
		return start();
	}

	private ActivityController<Audio530157> start() {
		ActivityController<Audio530157> controller = Robolectric.buildActivity(Audio530157.class).setup();
		screen = controller.get();
		host.run();
		return controller;
	}

	private void assertRebuilt(String broadcasts) throws Exception {
		assertEquals(broadcasts, heard.toString());
		assertEquals("Morning Tone|Noon Tone|Evening Tone", rows());
		assertFalse(refresh().isActionViewExpanded());
		JSONObject saved = json();
		assertEquals("Noon Tone", saved.getJSONArray("tracks").getJSONObject(1).getString("title"));
		// savedAt is in milliseconds; a rebuilt list must have been saved within the last minute.
		assertTrue(System.currentTimeMillis() - saved.getLong("savedAt") < 60000);
	}

	private void save(Playlist playlist) {
		setCurrentPlaylist(playlist);
		// Makes the given list the manager's current one and asks for it to be written to the kept
		// file.
		send(intent(ACTION_SAVE, FILE));
	}

	private void send(Intent intent) {
		host.app.startService(intent);
		host.run();
	}

	private Intent intent(String action, String filename) {
		// Explicit intent to the manager; the file name may be null or empty, as the tests need.
		return new Intent(action, null, host.app, Audio530157_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
	}

	private Intent expandIntent() {
		// Names the four array resources of the screen's tracks, from which the manager rebuilds
		// the list.
		return intent(ACTION_EXPAND, null).putExtra(EXTRA_FILES_RES_ID, R.array.Audio530157_track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio530157_track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio530157_track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio530157_track_types);
	}

	private JSONObject json() throws Exception {
		try (Scanner in = new Scanner(host.app.getFileStreamPath(FILE), "UTF-8")) {
			// "\\A" matches only at the start of input, so next() returns the whole file as one
			// token.
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	/** Dates the saved file back by age and renames its noon track when a title is given. */
	private void edit(long age, String noonTitle) throws Exception {
		// A negative age puts savedAt in the future.
		JSONObject saved = json().put("savedAt", System.currentTimeMillis() - age);
		// Index 1 is the noon track in the saved order.
		if (noonTitle != null) saved.getJSONArray("tracks").getJSONObject(1).put("title", noonTitle);
		try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath(FILE))) {
			out.write(saved.toString().getBytes("UTF-8"));
		}
	}

	private MenuItem refresh() {
		return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private String rows() {
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		StringBuilder titles = new StringBuilder();
		for (int n = 0; n < list.getChildCount(); n++)
			titles.append(n > 0 ? "|" : "").append(((TextView)list.getChildAt(n).findViewById(R.id.row_title)).getText());
		return titles.toString();
	}
}
