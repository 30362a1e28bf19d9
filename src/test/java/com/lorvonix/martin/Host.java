package com.lorvonix.martin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the Android system's part under Robolectric: creates the services the app binds and
 * starts, hands them their intents, and runs the main looper and the services' worker threads
 * until nothing is left to do.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	Host() {
		// A new process: no receivers left over from an earlier test's screens, and the app's
		// static playlists and cache maps start empty.
		ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(Audio530157_PlaylistManager.class, "currentPlaylist", null);
		ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		bindable(AudioService.class, null);
		bindable(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
	}

	/**
	 * Binds to the class for any intent, or for the given one.
	 */
	private void bindable(Class<? extends Service> type, Intent intent) {
		Service service = service(type);
		ComponentName name = new ComponentName(app, type);
		if (intent == null) shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, type)));
		else shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T)service;
	}

	/**
	 * Delivers every started intent and runs all loopers until they are idle.
	 */
	Host run() {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			boolean worked = intent != null;
			for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
				Class<?> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName());
				service((Class<? extends Service>)type).onStartCommand(intent, 0, ++startId);
			}
			for (Service service : services.values().toArray(new Service[0])) {
				if (service instanceof IntentService) {
					Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
					shadowOf(looper).idle();
					// An IntentService stops itself once its queue is empty.
					service.onDestroy();
					services.remove(service.getClass());
					worked = true;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (!worked) return this;
		}
		throw new AssertionError("the app keeps starting services");
	}
}
