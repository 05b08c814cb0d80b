/*
 * A service that is only ever started, never bound. Its sole job is to report task removal to
 * LastCrash and then stop itself.
 */
package io.lastcrash.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started at setup so that removing the app's task from recents is reported as a termination.
 */
public class ForceTerminationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Reports first and stops afterwards, so the event is recorded before the service ends.
        LastCrash.applicationForceTermination();
        stopSelf();
    }
}
