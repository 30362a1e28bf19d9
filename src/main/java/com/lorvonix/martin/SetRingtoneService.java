/*
 * Handles one request at a time on the IntentService worker. It picks the public folder from the
 * ringtone type and copies the track there, from the app assets or over HTTP. It then inserts the
 * file into the media store with flags for that type and sets the new content URI as the system
 * default. Any exception along the way ends in the ERROR broadcast.
 */
package com.lorvonix.martin;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			AudioItem item = intent.getParcelableExtra("com.lorvonix.martin.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.lorvonix.martin.SetRingtoneService.AUDIO_FOLDER");
			int type = intent.getIntExtra("com.lorvonix.martin.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

			String directory;
			// Any type other than notification or alarm, including a missing extra, uses the
			// ringtones folder.
			switch (type) {
				case RingtoneManager.TYPE_NOTIFICATION: directory = Environment.DIRECTORY_NOTIFICATIONS; break;
				case RingtoneManager.TYPE_ALARM: directory = Environment.DIRECTORY_ALARMS; break;
				default: directory = Environment.DIRECTORY_RINGTONES; break;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// The file takes the last path segment of the track's URI as its name, so a file of
			// the same name in that folder is replaced.
			String name = Uri.parse(item.uri).getLastPathSegment();
			File file = new File(dir, name);

			// Copy the audio
			InputStream in;
			HttpURLConnection connection = null;
			if (item.isAsset()) {
				// Asset tracks are read relative to the given folder when one is set; folder
				// "tones" and uri "a.mp3" open "tones/a.mp3".
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				in = getAssets().open(path);
			}
			else {
				connection = (HttpURLConnection)new URL(item.uri).openConnection();
				in = connection.getInputStream();
			}
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
				in.close();
				if (connection != null) connection.disconnect();
			}

			// Add it to the media store
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// Each flag is true only when the type equals that constant, so an unlisted type sets
			// none of them.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			// A failed insert gives a null URI and ends with ERROR without setting a default.
			if (uri == null) {
				broadcast("com.lorvonix.martin.SetRingtoneService.ERROR");
				return;
			}

			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast("com.lorvonix.martin.SetRingtoneService.RINGTONE_SET");
		}
		catch (Exception e) {
			// Any failure, such as a missing item, a network error or a storage error, is printed
			// and reported as ERROR.
			e.printStackTrace();
			broadcast("com.lorvonix.martin.SetRingtoneService.ERROR");
		}
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
