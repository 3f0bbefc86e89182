/*
 * Asks the server once an hour whether a newer version exists, using ServerApiHelper with
 * METHOD_CHECK_UPDATE. A broadcast on BROADCAST_ACTION pauses or resumes the hourly chain through
 * the handler, which owns isStoped.
 */
package ru.norlevo.ikidslight.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;

import ru.norlevo.ikidslight.helper.ServerApiHelper;

public class AutoUpdateService extends Service {

    public static final String BROADCAST_ACTION = "ru.norlevo.ikidslight.auto_update";
    public static final String BROADCAST_TAG = "stop_updating";

    private static final String LOG_TAG = AutoUpdateService.class.getSimpleName();

    private boolean isStoped = false;

    private BroadcastReceiver br;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean shouldStop = intent.getBooleanExtra(BROADCAST_TAG, false);
                if(shouldStop){
                    handler.sendEmptyMessage(-1);
                    Log.d(LOG_TAG, "Stop updating");
                }
                else {
                    if(isStoped){
                        handler.sendEmptyMessage(1);
                        Log.d(LOG_TAG, "Start updating");
                    }
                }
            }
        };
        // Registered without a permission, so any sender can pause or resume the checks.
        registerReceiver(br, new IntentFilter(BROADCAST_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(br);
        handler.removeMessages(0);
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start runs one check at once and schedules the next an hour later.
        handler.sendEmptyMessage(0);

        return START_STICKY;
    }

    private final Handler handler = new Handler() {

        private void checkForUpdate() {
            // No data map is needed because an update check sends only the app version. The
            // application context is what the helper casts to Context to send its update
            // broadcast.
            ServerApiHelper serverRequest = new ServerApiHelper(null, getApplicationContext());
            serverRequest.execute(ServerApiHelper.METHOD_CHECK_UPDATE);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Message 0 checks and reschedules unless stopped. Message 1 resumes with the first
            // check an hour away. Message -1 sets the stop flag, so the pending check does nothing
            // and ends the chain.
            switch (msg.what) {
                case 0:
                    if(!isStoped) {
                        checkForUpdate();
                        sendEmptyMessageDelayed(0, DateUtils.HOUR_IN_MILLIS);
                    }
                    break;
                case 1:
                    isStoped = false;
                    sendEmptyMessageDelayed(0, DateUtils.HOUR_IN_MILLIS);
                    break;
                case -1:
                    isStoped = true;
                    break;
            }
        }

    };
}
