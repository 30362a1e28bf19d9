/*
 * Drives the row context menu and the share item of the screen. For setting a sound it checks what
 * is written: the copied file in the public folder, the row inserted into the test's media store
 * provider, the system setting, and the broadcasts of SetRingtoneService. Permission steps are
 * played out by hand: writeSettings switches the write-settings app op, clickOk confirms the
 * dialog, and the settings screen or permission result is fed back to the activity. A success ends
 * with assertSet and a refusal with assertNothingWritten, while shares are read back as the next
 * started activity.
 */
package com.lorvonix.martin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest {

	private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/** The device's media store: keeps the rows inserted, all of them audio. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so asserts can read them without the provider instance; onCreate clears both
		 * each time the provider is set up.
		 */
		static final List<ContentValues> rows = new ArrayList<>();
		static Uri last;
		@Override public boolean onCreate() { rows.clear(); last = null; return true; }
		/**
		 * Ids follow the count of rows, from 1 up, and last keeps the URI of the newest insert for
		 * the setting check.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return last = ContentUris.withAppendedId(uri, rows.size()); }
		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	}

	private Host host;
	private Audio530157 screen;
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void start() {
		// Registered under the "media" authority, so media store URIs reach this provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Storage starts mounted in each test; one test removes it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host();
		// The two actions SetRingtoneService reports with; each heard action is kept in broadcasts
		// in order.
		IntentFilter filter = new IntentFilter("com.lorvonix.martin.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.lorvonix.martin.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction()); }
		}, filter);
		screen = Robolectric.buildActivity(Audio530157.class).setup().get();
		host.run();
	}

	@Test
	public void setAsNotificationSoundThroughWriteSettingsAndStorageGrants() throws Exception {
		// Write-settings starts refused, so choosing the entry first shows a dialog whose OK opens
		// the system settings screen for this package.
		writeSettings(AppOpsManager.MODE_ERRORED);
		screen.onContextItemSelected(entry(0, R.string.audio_context_menu_notification_sound));
		clickOk();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.lorvonix.martin", settings.intent.getDataString());
		// The op is allowed before the result comes back, so the screen moves on to asking for
		// storage.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
		shadowOf(host.app).grantPermissions(STORAGE);
		// A grant result of 0 is PERMISSION_GRANTED.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
		host.run();
		// Row 0 is Morning Tone, so its file lands in the notifications folder.
		assertSet("morning_tone.wav", Environment.DIRECTORY_NOTIFICATIONS, AudioColumns.IS_NOTIFICATION, Settings.System.NOTIFICATION_SOUND);
	}

	@Test
	public void setAsRingtoneFromAnAssetAndAlarmSoundFromAUrl() throws Exception {
		// Port 0 lets the system pick a free port, read back below for the URL; the handler serves
		// the evening asset's bytes whatever the path.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = asset("evening_tone.wav");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			AudioItem item = playlist().getItem(2);
			item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/evening_tone.wav";
			// The third row now points at that URL as a file rather than an asset.
			item.streamType = AudioItem.StreamType.FILE;
			shadowOf(host.app).grantPermissions(STORAGE);

			screen.onContextItemSelected(entry(1, R.string.audio_context_menu_ringtone));
			host.run();
			// The ringtone from row 1 copies the Noon Tone asset; the alarm from row 2 comes from
			// the URL, and both files must match the asset bytes.
			assertSet("noon_tone.wav", Environment.DIRECTORY_RINGTONES, AudioColumns.IS_RINGTONE, Settings.System.RINGTONE);

			screen.onContextItemSelected(entry(2, R.string.audio_context_menu_alarm_sound));
			host.run();
			assertSet("evening_tone.wav", Environment.DIRECTORY_ALARMS, AudioColumns.IS_ALARM, Settings.System.ALARM_ALERT);
		}
		finally {
			// Stopped in finally so a failed assert does not leave the server running.
			server.stop(0);
		}
	}

	@Test
	public void liveStreamAndMissingStorageAreRefusedAndNothingIsWritten() {
		// The alarm entry on a LIVE row is refused at once with a toast.
		playlist().getItem(2).streamType = AudioItem.StreamType.LIVE;
		shadowOf(host.app).grantPermissions(STORAGE);
		screen.onContextItemSelected(entry(2, R.string.audio_context_menu_alarm_sound));
		assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

		// With no storage, the notification entry is refused before any file or row is written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.onContextItemSelected(entry(1, R.string.audio_context_menu_notification_sound));
		assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
		assertNothingWritten();
	}

	@Test
	public void refusedPermissionsLeaveNoPendingRequest() {
		// Write-settings still refused on return from the settings screen
		writeSettings(AppOpsManager.MODE_ERRORED);
		// With write-settings refused, OK on the dialog starts the settings screen; its request
		// code is kept for the replies below.
		screen.onContextItemSelected(entry(1, R.string.audio_context_menu_notification_sound));
		clickOk();
		int settingsRequest = shadowOf(screen).getNextStartedActivityForResult().requestCode;
		// A cancelled return ends the request, so the later OK result, with the op allowed and
		// storage granted, must write nothing.
		screen.onActivityResult(settingsRequest, Activity.RESULT_CANCELED, null);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(host.app).grantPermissions(STORAGE);
		screen.onActivityResult(settingsRequest, Activity.RESULT_OK, null);
		host.run();
		assertNothingWritten();

		// Storage denied after its rationale
		shadowOf(host.app).denyPermissions(STORAGE);
		// With a rationale due, OK on its dialog asks for storage, which is answered with -1,
		// PERMISSION_DENIED.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		screen.onContextItemSelected(entry(2, R.string.audio_context_menu_alarm_sound));
		clickOk();
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
		shadowOf(host.app).grantPermissions(STORAGE);
		// A late result with the old settings code, after the grant, must still write nothing.
		screen.onActivityResult(settingsRequest, Activity.RESULT_OK, null);
		host.run();
		assertNothingWritten();
	}

	@Test
	public void ringtoneIsNotOfferedOrSetWithoutTelephony() {
		// A phone type of NONE makes the device report no telephony.
		shadowOf((TelephonyManager)screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// entry returns null, so the ringtone entry is left out of the menu.
		assertNull(entry(1, R.string.audio_context_menu_ringtone));
		assertNotNull(entry(1, R.string.audio_context_menu_notification_sound));

		shadowOf(host.app).grantPermissions(STORAGE);
		// An item with id 1 in group 1, built by hand, reaches the handler though the menu offers
		// no ringtone, and is refused with a toast.
		RoboMenuItem stale = new RoboMenuItem(1);
		stale.setGroupId(1);
		screen.onContextItemSelected(stale);
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
		assertNothingWritten();
	}

	@Test
	public void shareRowSendsTitleAlbumAndArtist() {
		AudioItem item = playlist().getItem(0);
		item.album = "Day Tones";
		item.artist = "Martin";
		screen.onContextItemSelected(entry(0, R.string.audio_context_menu_share));
		// Album and artist go in brackets after the title, separated by a comma.
		assertSent("Listening to Morning Tone (Day Tones, Martin)");
	}

	@Test
	public void shareFromOptionsMenuSendsWhatIsPlayingElseTheCurrentRow() {
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		// With nothing played, the share names the current row, row 0.
		assertSent("Listening to Morning Tone");

		// No media info provider is set up in this class, so one with a fixed 4000 ms length is
		// given before a row is played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.run();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// Once Noon Tone plays, the share names it.
		assertSent("Listening to Noon Tone");
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingAssetGivesErrorAndWritesNothing() {
		// No asset has this name, so the copy cannot be made.
		playlist().getItem(2).uri = "missing_tone.wav";
		shadowOf(host.app).grantPermissions(STORAGE);
		screen.onContextItemSelected(entry(2, R.string.audio_context_menu_alarm_sound));
		host.run();
		// The failure is reported by the ERROR broadcast alone, and no row, setting or file
		// follows it.
		assertEquals(Arrays.asList("com.lorvonix.martin.SetRingtoneService.ERROR"), broadcasts);
		assertTrue(MediaStoreProvider.rows.isEmpty());
		assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing_tone.wav").exists());
	}

	/** The entry of the row's context menu with that title; null when the menu has none. */
	private MenuItem entry(int row, int title) {
		// Has the row's view fill a fresh context menu and matches entries by their title string,
		// so the item ids are never needed.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		for (int n = 0; n < menu.size(); n++) {
			if (menu.getItem(n).getTitle().toString().equals(screen.getString(title))) return menu.getItem(n);
		}
		return null;
	}

	private Playlist playlist() {
		// Reads the screen's private playlist by reflection, so tests can change its items in
		// place.
		return ReflectionHelpers.getField(screen, "playlist");
	}

	private void writeSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);
		// Sets the op for this process's uid and the app's package.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	private static void clickOk() {
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so work posted by the click runs before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] asset(String name) throws java.io.IOException {
		// Relative to the working directory, so the expected bytes come from the module's source
		// assets.
		return Files.readAllBytes(new File("src/main/assets", name).toPath());
	}

	private void assertSet(String name, String folder, String flag, String setting) throws Exception {
		// The copy keeps the source file's name inside the public folder of that type.
		File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
		assertTrue(Arrays.equals(asset(name), Files.readAllBytes(file.toPath())));
		ContentValues row = MediaStoreProvider.rows.get(MediaStoreProvider.rows.size() - 1);
		assertEquals(file.getAbsolutePath(), row.getAsString(AudioColumns.DATA));
		// Only the flag of this sound type is true in the inserted row; the other two are false.
		for (String type : new String[] {AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM}) {
			assertEquals(type.equals(flag), row.getAsBoolean(type));
		}
		// The system setting holds the URI of the newest row, which MediaStoreProvider built from
		// the row count.
		assertEquals(MediaStoreProvider.last.toString(), Settings.System.getString(host.app.getContentResolver(), setting));
		// The last broadcast heard must be the success action.
		assertEquals("com.lorvonix.martin.SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1));
	}

	private void assertNothingWritten() {
		assertTrue(broadcasts.isEmpty());
		assertTrue(MediaStoreProvider.rows.isEmpty());
		for (String folder : new String[] {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS}) {
			// list() is null when the folder was never made, which counts as empty.
			String[] files = Environment.getExternalStoragePublicDirectory(folder).list();
			assertTrue(files == null || files.length == 0);
		}
	}

	private void assertSent(String text) {
		Intent send = shadowOf(screen).getNextStartedActivity();
		// A plain-text send intent with the share line as its text.
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
