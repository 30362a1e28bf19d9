/*
 * Drives the row context menu's cache and player entries against a local HTTP server that answers
 * every path with 20000 seeded random bytes, and checks the cache map's eviction and merge rules
 * on their own. start() resets process state through a new Host, installs a one-track playlist and
 * records status and progress broadcasts; select() and offered() act on and read the menu by group
 * id, and host.run() settles services and loopers between steps.
 */
package com.lorvonix.martin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The row context menu's cache and player entries, against a track served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Filled in serve() by Random(7), so every run serves the same 20000 bytes, later compared
	 * with the downloaded file byte for byte.
	 */
	private final byte[] song = new byte[20000];
	/**
	 * Sent as the response's Content-Type; a test sets text/html before start() so the server
	 * answers like a web page.
	 */
	private String type = "audio/mpeg";
	private HttpServer server;
	private String url;
	private Host host;
	private ActivityController<Audio530157> controller;
	private Audio530157 screen;
	private AudioCacheService cache;
	/**
	 * Each status broadcast's EXTRA_STATUS in arrival order, e.g. [QUEUED, DOWNLOADING,
	 * DOWNLOADED]; progressTotal keeps the last progress broadcast's total bytes.
	 */
	private final List<String> states = new ArrayList<>();
	private long progressTotal;

	@Before
	public void serve() throws IOException {
		// Background work of AsyncTasks runs inline on the calling thread, so idling the main
		// looper is enough to finish it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every media source reports a 4000 ms duration and prepares without delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		new Random(7).nextBytes(song);
		// Port 0 lets the system pick a free port, read back when url is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context answers every path, so /song.mp3 gets the song with its length as
		// Content-Length.
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, song.length);
			exchange.getResponseBody().write(song);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Starts the app, gives the screen a playlist of the one served track and records the cache states. */
	private void start() {
		host = new Host();
		controller = Robolectric.buildActivity(Audio530157.class).create();
		screen = controller.get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("cache-test", null);
		builder.addTracks(new String[] {url}, new String[] {"Song"}, new String[] {""}, new String[] {"file"});
		// The playlist is put in and the adapter refreshed before the screen starts, so the list
		// holds the one served track.
		ReflectionHelpers.setField(screen, "playlist", builder.build());
		ReflectionHelpers.callInstanceMethod(screen, "refreshAdapter");
		controller.start().postCreate(null).resume().visible();
		host.run();
		cache = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
		filter.addAction(FileDownloader.BROADCAST_PROGRESS);
		// An IntentFilter matches only when it lists every category of the intent, so broadcasts
		// carrying the default category still arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) progressTotal = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);
				else states.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
			}
		}, filter);
	}

	private void select(int group) {
		RoboMenuItem item = new RoboMenuItem(0);
		// Only the group id is set; the tests pick menu entries by group alone.
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	/** The cache and player groups (11-19) the row's context menu offers. */
	private String offered() {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, 0);
		String groups = "";
		for (int n = 0; n < menu.size(); n++) {
			// Keeps groups from 11 up, space-separated in menu order, e.g. "11 12 14".
			if (menu.getItem(n).getGroupId() >= 11) groups += " " + menu.getItem(n).getGroupId();
		}
		return groups.trim();
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCacheFolder() throws IOException {
		start();
		assertEquals("11 12 14", offered());
		select(12);
		// While the request is queued, 13 takes the place of 11 and 12.
		assertEquals("13 14", offered());
		host.run();

		// host.run drives the download to its end, announcing the three states in order.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
		assertEquals(song.length, progressTotal);
		File file = new File(cache.getFilePath(url));
		assertEquals(new File(screen.getFilesDir(), "audio_cache"), file.getParentFile());
		assertArrayEquals(song, Files.readAllBytes(file.toPath()));
		// After the download the item is marked merged, and the menu offers only 14 and 19.
		assertTrue(cache.getItem(url).merged);
		assertEquals("14 19", offered());

		// Asked again for the file on disk, the service drops its download notification
		select(12);
		host.run();
		assertTrue(shadowOf((NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		select(11);
		host.run();

		AudioService player = host.service(AudioService.class);
		// Playing but not streaming shows the player uses the downloaded file.
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		assertEquals("16 17 18 19", offered());

		// Back on the screen, the cache sync keeps the download and records the playing
		controller.pause().stop().restart().resume();
		host.run();
		assertTrue(cache.getItem(url).merged);
		assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(url).state);
	}

	@Test
	public void playerEntriesActOnTheServicesTrack() {
		start();
		AudioService player = host.service(AudioService.class);
		select(14);
		host.run();
		assertTrue(player.isPlaying() && player.isStreaming());
		// After 16 the menu offers 15, which starts playback again; 17 stops it and brings back
		// the first three entries.
		select(16);
		host.run();
		assertEquals("11 12 15 17 18", offered());
		select(15);
		host.run();
		assertTrue(player.isPlaying());
		select(17);
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
		assertEquals("11 12 14", offered());
	}

	@Test
	public void cancelDownloadStopsIt() {
		start();
		select(12);
		// The request still waits in the downloader's queue when the cancel reaches it
		Intent download = shadowOf(screen.getApplication()).getNextStartedService();
		select(13);
		host.run();
		// The held-back request now arrives after the cancel; the states must show no DOWNLOADING.
		screen.startService(download);
		host.run();

		assertEquals("[QUEUED, CANCELLED]", states.toString());
		assertFalse(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		start();
		select(12);
		host.run();
		File file = new File(cache.getFilePath(url));
		select(19);
		host.run();

		assertFalse(file.exists());
		// A deleted download goes back to READY, and the menu returns to the entries of an
		// uncached track.
		assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
		assertEquals("11 12 14", offered());

		// A delete that finishes after the service is gone
		select(12);
		host.run();
		file = new File(cache.getFilePath(url));
		select(19);
		// The service is destroyed before host.run lets the pending delete finish.
		cache.onDestroy();
		host.run();
		assertFalse(file.exists());
	}

	@Test
	public void theCacheIsSavedAndLoadedOnTheNextStart() {
		start();
		select(12);
		host.run();
		String path = cache.getFilePath(url);
		// The download writes the cache map to audio_cache.dat in the files folder.
		assertTrue(screen.getFileStreamPath("audio_cache.dat").exists());

		start();  // a new process: Host starts with no cache maps in memory
		assertTrue(cache.isCached(url));
		assertEquals(path, cache.getFilePath(url));
	}

	@Test
	public void anEarlierVersionsCacheIsMergedAndDeletedOnBind() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		File file = new File(app.getFilesDir(), "old.mp3");
		Files.write(file.toPath(), song);
		// Capacity 8 with no eviction callback; saved under Audio530157_cache.dat rather than
		// audio_cache.dat.
		AudioCacheMap old = new AudioCacheMap(8, null);
		old.setFilePath(url, file.getPath());
		old.setState(url, CacheItem.CacheState.DOWNLOADED);
		old.save(app, "Audio530157_cache.dat");

		start();
		assertTrue(cache.isCached(url));
		// After binding, the map held under audio_cache.dat has the old file's path, and the old
		// map file is gone.
		assertEquals(file.getPath(), AudioCacheService.getCache("audio_cache.dat").getFilePath(url));
		assertFalse(app.getFileStreamPath("Audio530157_cache.dat").exists());
	}

	@Test
	public void aServerAnsweringHtmlGivesError() {
		type = "text/html";
		start();
		select(12);
		host.run();

		assertEquals("[QUEUED, ERROR]", states.toString());
		assertFalse(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void theMapEvictsTheLeastRecentlyUsedFile() throws IOException {
		List<String> deleted = new ArrayList<>();
		// Capacity 2: a and b fill it, reading a's state makes b the least recently used, and
		// adding c evicts b, calling back with b and true and deleting its file.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		File a = File.createTempFile("one", ".mp3"), b = File.createTempFile("two", ".mp3");
		map.setFilePath("a", a.getPath());
		map.setFilePath("b", b.getPath());
		map.getState("a");
		map.setState("c", CacheItem.CacheState.QUEUED);

		assertEquals("[b true]", deleted.toString());
		assertFalse(b.exists());
		assertTrue(a.exists() && map.hasItem("a") && map.hasItem("c") && !map.hasItem("b"));
	}

	@Test
	public void mergingKeepsCachedEntriesAndTakesCachedOrMissingOnes() {
		AudioCacheMap mine = new AudioCacheMap(8, null), theirs = new AudioCacheMap(8, null);
		mine.setFilePath("kept", "/k");
		mine.setState("kept", CacheItem.CacheState.DOWNLOADED);
		theirs.setState("kept", CacheItem.CacheState.ERROR);
		mine.setState("queued", CacheItem.CacheState.QUEUED);
		theirs.setState("queued", CacheItem.CacheState.CANCELLED);
		mine.setFilePath("taken", "/m");
		theirs.setFilePath("taken", "/t");
		theirs.setMerged("taken", true);
		theirs.setState("added", CacheItem.CacheState.QUEUED);
		// Mine keeps its DOWNLOADED entry over their ERROR and its QUEUED over their CANCELLED,
		// takes their merged entry and path for taken, and copies added, which it lacks.
		mine.mergeFrom(theirs);

		assertEquals(CacheItem.CacheState.DOWNLOADED, mine.getState("kept"));
		assertEquals(CacheItem.CacheState.QUEUED, mine.getState("queued"));
		assertTrue(mine.isCached("taken") && "/t".equals(mine.getFilePath("taken")));
		assertEquals(CacheItem.CacheState.QUEUED, mine.getState("added"));
	}
}
