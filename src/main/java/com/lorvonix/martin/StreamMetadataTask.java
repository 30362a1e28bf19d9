package com.lorvonix.martin;

/**
 * Fetches the Shoutcast status of a live stream. From the background thread, the info goes to
 * trackInfoListener; a failed fetch is told to trackInfoListener and gives the listener
 * ShoutcastInfo.unknown().
 */
class StreamMetadataTask extends TrackInfoTask<String> {

	interface Listener {
		void onShoutcastInfoLoaded(ShoutcastInfo info);
	}

	private final Listener listener;
	/** Hears the fetcher itself. */
	private final ShoutcastInfoFetcher.TrackInfoListener trackInfoListener;
	private ShoutcastInfo result;

	StreamMetadataTask(Listener listener, ShoutcastInfoFetcher.TrackInfoListener trackInfoListener) {
		this.listener = listener;
		this.trackInfoListener = trackInfoListener;
	}

	@Override
	protected Void doInBackground(String... params) {
		new ShoutcastInfoFetcher().fetch(params[0], new ShoutcastInfoFetcher.TrackInfoListener() {
			@Override
			public void onTrackInfo(ShoutcastInfo info) {
				if (!isCancelled()) {
					trackInfoListener.onTrackInfo(info);
				}
			}

			@Override
			public void onError(String url, int code) {
				trackInfoListener.onError(url, code);
				result = ShoutcastInfo.unknown();
			}
		});

		if (result != null && !isCancelled()) {
			listener.onShoutcastInfoLoaded(result);
		}
		return null;
	}
}
