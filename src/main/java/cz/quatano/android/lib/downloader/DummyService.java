package cz.quatano.android.lib.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Empty service that {@link Downloader} keeps started while it distributes requests, so that the
 * process runs with service priority during downloads. It does no work itself.
 */
public class DummyService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not restarted after the process is killed: the queued downloads are gone with it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
