/*
 * Keeps the device inside a set of allowed apps. A handler loop checks the foreground task every
 * 500 ms and brings MainActivity to the front when its top or base package is not allowed. The
 * list starts with this app and a few system packages, and it grows from the start intent and
 * through addApp/removeApp from bound callers. A permission-protected broadcast pauses or resumes
 * the loop through the same handler, which owns isStoped.
 */
package ru.norlevo.ikidslight.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.MainActivity;

public class AppScannerService extends Service {

    public static final String BROADCAST_ACTION = "ru.norlevo.ikidslight.allowed_app_to_be_restarted";
    public static final String BROADCAST_TAG = "stop_scanning";
    public static final String BROADCAST_PERMISSION = "ru.norlevo.ikidslight.permission.SCANNING";

    public static final String IN_ALLOWED_APPS = "allowed_apps";

    private static final String LOG_TAG = AppScannerService.class.getSimpleName();

    /**
     * Changed only by handler messages. While it is true, message 0 neither checks nor
     * reschedules, which ends the loop.
     */
    private boolean isStoped = false;
    private ActivityManager activityManager;
    /**
     * Duplicates are kept, and removeApp drops a single occurrence, so a package added twice stays
     * allowed after one removal.
     */
    private final List<String> allowedApps = new ArrayList<>();

    private BroadcastReceiver br;

    private MyBinder binder = new MyBinder();

    public void addApp(String packageName){
        allowedApps.add(packageName);
    }

    public void removeApp(String packageName){
        allowedApps.remove(packageName);
    }

    private ActivityManager.RunningTaskInfo getTopRunningTaskInfo() {
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(10);
        return tasks != null && tasks.size() > 0 ? tasks.get(0) : null;
    }

    /**
     * Allowed when BaseActivity.isRegistrationFoto or isSettingsFoto is set, or when
     * ru.norlevo.ikids is listed and the top package starts with that text. Failing those, the top
     * package must be listed, and that last path is closed while locked and not parent.
     */
    private boolean isTopAppAllowed(String topApp) {
         return (((BaseActivity.isRegistrationFoto) || (BaseActivity.isSettingsFoto))
                 || (allowedApps.contains("ru.norlevo.ikids") && (topApp.startsWith("ru.norlevo.ikids"))))
                 || (!(BaseActivity.isLocked && !BaseActivity.isParent())
                 && allowedApps.contains(topApp));
    }

    private void showErrorView(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void showNotification(){
    }

    protected boolean isAllowedAppRinning() {
        final ActivityManager.RunningTaskInfo taskInfo = getTopRunningTaskInfo();
        // Missing task information counts as allowed, so no interruption happens then.
        if (taskInfo == null)
            return true;
        boolean result = isTopAppAllowed(taskInfo.topActivity.getPackageName());
        String baseApp = taskInfo.baseActivity.getPackageName();
        // Both packages must pass: an allowed top activity inside a task whose base package is
        // unlisted is still rejected.
        if (result)
            result = allowedApps.contains(baseApp);
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        allowedApps.add(getPackageName());
        allowedApps.add("android");
        allowedApps.add("com.android.packageinstaller");
        allowedApps.add("com.android.camera");
        allowedApps.add("com.android.gallery3d");

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean shouldStop = intent.getBooleanExtra(BROADCAST_TAG, false);
                if(shouldStop){
                    handler.sendEmptyMessage(-1);
                    Log.d(LOG_TAG, "Stop Scanning");
                }
                else
                {
                  // A resume is sent only when stopped, because sending it while running would
                  // start a second chain of delayed checks.
                  if(isStoped){
                      handler.sendEmptyMessage(1);
                      Log.d(LOG_TAG, "Start Scanning");
                  }
                }
            }
        };
        // Only senders holding BROADCAST_PERMISSION can pause or resume scanning.
        registerReceiver(br, new IntentFilter(BROADCAST_ACTION), BROADCAST_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(br);
        handler.removeMessages(0);
        stopForeground(true);
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            ArrayList<String> inAllowedApps = intent
                    .getStringArrayListExtra(IN_ALLOWED_APPS);
            if (inAllowedApps != null) {
                allowedApps.addAll(inAllowedApps);
            }
            // A sticky restart delivers a null intent, which adds no packages and starts no loop.
            handler.sendEmptyMessage(0);
        }
        return START_STICKY;
    }

    private final Handler handler = new Handler() {

        private void checkTopApp() {
            if (!isAllowedAppRinning()) {
                showErrorView();
            }
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Message 0 runs one check and schedules the next one 500 ms later. Message 1 clears
            // the stop flag and schedules a check. Message -1 only sets the flag, so the next 0
            // ends the chain.
            switch (msg.what) {
                case 0:
                    if(!isStoped) {
                        checkTopApp();
                        sendEmptyMessageDelayed(0, 500);
                    }
                    break;
                case 1:
                    isStoped = false;
                    sendEmptyMessageDelayed(0, 500);
                    break;
                case -1:
                    isStoped = true;
                    break;
            }
        }

    };

    public class  MyBinder extends Binder {
        /**
         * Lets clients that bind in the same process call addApp and removeApp on this instance.
         */
        public AppScannerService getService(){
            return AppScannerService.this;
        }
    }
}
