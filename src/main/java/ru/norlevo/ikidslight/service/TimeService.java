/*
 * Enforces usage limits from a long-running bound service by tracking when the current screen
 * session started and scheduling lock and unlock tasks on one Timer. updateLock chooses one of
 * three cases (time-locked period, session already over, or session still running) and either
 * locks at once through sendLockRequest or schedules lockApplication. When a lock fires, it opens
 * MainActivity with a reason code and schedules unlockApplication, which reopens MainActivity and
 * restarts the session clock. Screen on/off broadcasts pause the session and record app-usage
 * statistics. A stop broadcast suspends locking until a matching start broadcast arrives.
 */
package ru.norlevo.ikidslight.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.data.StatisticsValue;
import ru.norlevo.ikidslight.helper.HelperUtils;

public class TimeService extends Service {

    private static final String LOG_TAG = TimeService.class.getSimpleName();

    /**
     * Returned from onBind so bound clients can call the public methods directly on this service
     * instance.
     */
    public class MyBinder extends Binder {
        public TimeService getService() {
            return TimeService.this;
        }
    }

    /**
     * Handles screen off/on: off freezes the session and saves a usage record, and on resumes or
     * resets the session before rescheduling.
     */
    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String package_name;
            StatisticsValue stat;
            Dao<StatisticsValue, Integer> dao;
            String action = intent.getAction();
            if (action.equalsIgnoreCase("android.intent.action.SCREEN_OFF")) {
                // Pending tasks are cancelled so that locks and unlocks never fire while the
                // screen is off; updateLock schedules them again on screen on.
                if (mUnLockTask!=null) {
                    mUnLockTask.cancel();
                }
                if (mLockTask!=null) {
                    mLockTask.cancel();
                }
                mTimeStoped = Calendar.getInstance().getTimeInMillis();
                try {
                    package_name = HelperUtils.getStartPackageName();
                    // A usage record is written only while a started package name is set; its
                    // duration is now minus that package's start time in milliseconds.
                    if (package_name.length() > 0 ) {
                        dao = HelperUtils.getDatabaseHelper().getStatisticDao();
                        stat = new StatisticsValue(HelperUtils.getStartPackageCategory(), HelperUtils.getStartPackageName(), HelperUtils.getStartPackageTime(), System.currentTimeMillis() - HelperUtils.getStartPackageTime());
                        dao.create(stat);
                    }
                } catch (SQLException e) {
                    // A failed insert is only logged, so screen-off handling still completes.
                    Log.e("Screen off","Could not update using apps information",e);
                }

            } else if (action.equalsIgnoreCase("android.intent.action.SCREEN_ON")) {
                package_name = HelperUtils.getStartPackageName();
                if (package_name.length() > 0) {
                    // Restarts the timing for the tracked package so the time the screen was off
                    // is left out of its next record.
                    HelperUtils.setStartPackageTime(HelperUtils.getStartPackageCategory(), HelperUtils.getStartPackageName());
                }

                mCurrTime = Calendar.getInstance();
                long timeStarted = mCurrTime.getTimeInMillis();
                long subTime = timeStarted-mTimeStoped;
                // Example with a 5-minute pause limit: on at 12:00 after off at 11:58 gives
                // subTime of 2 minutes, so mTimeStarted moves forward 2 minutes and the off time
                // is not counted. A gap of 6 minutes instead starts a fresh session.
                if (subTime > HelperUtils.getMaxPauseTime()*60000) {
                    mTimeStarted = timeStarted;
                } else {
                    mTimeStarted += subTime;
                }
                updateLock();
            }
        }

    }

    private Calendar mCurrTime;
    /**
     * Separate tasks for the session lock, the timed unlock and the folder lock, so each can be
     * cancelled on its own.
     */
    private TimerTask mLockTask,mUnLockTask, mFolderLockTask;
    private Timer mTimer;
    private BroadcastReceiver stopReceiver;
    private MyBinder binder = new MyBinder();

    /**
     * True from when a lock task is scheduled until it runs; checkLock skips recomputing while it
     * is set.
     */
    private boolean isLockTaskExecuting = false;

    /**
     * Times are in epoch milliseconds; mTimeLock is the session length in milliseconds.
     */
    private long mTimeStarted = 0;
    private long mTimeStoped = 0;
    private long mTimeLock = 0;
    private long mTimeUnLock = 0;
    private boolean isStoped = false;
    /**
     * Reason code sent as "why_stoped"; updateLock and updateParentLock set it before each lock.
     */
    private int mStopIssue = 2;

    public void onCreate() {
        super.onCreate();
        mTimer = new Timer();
        mTimeStarted = Calendar.getInstance().getTimeInMillis();
        mTimeLock = HelperUtils.getMaxSessionTime()*60000;

        // Only a true "stop_scanning" extra suspends locking; a false one resumes it with
        // update(), and only if it was suspended before.
        stopReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean stop = intent.getBooleanExtra("stop_scanning", false);
                if (stop) {
                    if (mLockTask!=null) {
                        mLockTask.cancel();
                    }
                    // Выставляем флаг остановки
                    isStoped = true;

                    disposeFolderLock();
                    Log.d(LOG_TAG, "Stoped");
                } else {
                    if (isStoped) {
                        update();
                        isStoped = false;
                        Log.d(LOG_TAG, "Started");
                    }
                }
            }
        };
        IntentFilter restartFilter = new IntentFilter("ru.norlevo.ikidslight.allowed_app_to_be_restarted");
        // Registered with AppScannerService.BROADCAST_PERMISSION, so the receiver only gets
        // broadcasts from senders that hold that permission.
        registerReceiver(stopReceiver, restartFilter, AppScannerService.BROADCAST_PERMISSION, null);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(new ScreenReceiver(), filter);

    }

    /**
     * Re-reads the session limit, because the setting may have changed since onCreate, and
     * reschedules from the current session start.
     */
    public void update() {
        mTimeLock = HelperUtils.getMaxSessionTime()*60000;
        updateLock();
    }

    /**
     * Replaces any pending folder lock; an interval of zero or less only cancels the old one.
     */
    public void folderLock(int interval) {
        // Запускаем локер папки
        if (mFolderLockTask!=null) {
            mFolderLockTask.cancel();
        }

        if (interval > 0) {
            mFolderLockTask = new TimerTask() {
                @Override
                public void run() {
                    Intent dialogIntent = new Intent(getBaseContext(), MainActivity.class);
                    MainActivity.setShowPopup(true);
                    dialogIntent.putExtra("why_stoped", 1); // Прописываю сюзунса здесь, а не перемнной mStopIssue, потому что последней может оказаться число, характерное параметру родительского замка
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getApplication().startActivity(dialogIntent);
                }
            };
            mTimer.schedule(mFolderLockTask, interval);
        }
    }

    public void disposeFolderLock() {
        // Отключаем локер папки
        if (mFolderLockTask!=null) {
            mFolderLockTask.cancel();
        }
    }

    /**
     * Both pending tasks are cancelled first, so at most one lock and one unlock are ever
     * outstanding. A cancelled TimerTask cannot be scheduled again, so every call creates a new
     * one.
     */
    void lockApplication(long interval, final long unlockTime) {
        if (mLockTask!=null) {
            mLockTask.cancel();
        }
        if (mUnLockTask!=null) {
            mUnLockTask.cancel();
        }

        if (interval > 0) {
            mLockTask = new TimerTask() {
                @Override
                public void run() {
                    // The flag is cleared before the lock request so checkLock may recompute again
                    // once the lock has fired.
                    isLockTaskExecuting = false;
                    sendLockRequest(unlockTime);
                }
            };
            isLockTaskExecuting = true;
            mTimer.schedule(mLockTask, interval);
        }
    }

    void unlockApplication(long interval) {
        if (mUnLockTask!=null) {
            mUnLockTask.cancel();
        }

        if (interval > 0) {
            mUnLockTask = new TimerTask() {
                @Override
                public void run() {
                    sendUnLockRequest();
                }
            };
            mTimer.schedule(mUnLockTask, interval);
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed, which keeps the
        // timers running.
        return START_STICKY;
    }

    private void sendUnLockRequest() {
        // Unlocking is skipped in parent mode; otherwise the session clock restarts from now.
        if (!BaseActivity.isParent()) {
            Intent dialogIntent = new Intent(getBaseContext(), MainActivity.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getApplication().startActivity(dialogIntent);

            mTimeStarted = Calendar.getInstance().getTimeInMillis();
        }
    }

    private void sendLockRequest(long time) {
        // Обычный локер
        Intent dialogIntent = new Intent(getBaseContext(), MainActivity.class);
        // Saves the unlock time for other parts of the app to read and leaves parent mode before
        // MainActivity opens.
        HelperUtils.setUnlockTime(time);
        MainActivity.setShowPopup(true);
        BaseActivity.setParentMode(false);
        dialogIntent.putExtra("why_stoped", mStopIssue);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        getApplication().startActivity(dialogIntent);

        // Example: unlock at now plus 300000 schedules the unlock in 300000 ms. If that time has
        // already passed, unlockApplication(0) only cancels the pending unlock and schedules none.
        long unlockDelay = time - Calendar.getInstance().getTimeInMillis();
        if (unlockDelay>0) {
            unlockApplication(unlockDelay);
        } else {
            unlockApplication(0);
        }
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Lets callers refresh the schedule without displacing a lock that is already pending.
     */
    public void checkLock() {
        if (!isLockTaskExecuting) {
            updateLock();
        }
    }

    public void updateParentLock(long interval) {
        mCurrTime = Calendar.getInstance();
        // The unlock moment is pushed back by the interval only when less than one pause length
        // remains until it.
        if (mTimeUnLock - mCurrTime.getTimeInMillis() < HelperUtils.getMaxPauseTime()*60000) {
            mTimeUnLock+=interval;
        }

        mStopIssue = 5;
        BaseActivity.setParentMode(true);
        lockApplication(interval,mTimeUnLock);
    }


    /**
     * Example for the last branch: a 30-minute limit with a session started 10 minutes ago gives
     * timeLock = 1800000 − 600000 = 1200000 ms. If the access time left is 300000 ms, the lock
     * comes in 300000 ms and the unlock comes after that plus the night time. Otherwise the lock
     * comes at timeLock and the unlock comes one pause later.
     */
    public void updateLock() {
        if (!BaseActivity.getParentMode()) {
            // Не обновляем таймер, если в данный момент активно окно родительского контроля
            mCurrTime = Calendar.getInstance();
            if (HelperUtils.isTimeLocked(mCurrTime)) {
                // Если сейчас время виденного компьютера, ставим на паузу
                mStopIssue = 4;
                mTimeUnLock = mCurrTime.getTimeInMillis()+HelperUtils.getLockedTime(mCurrTime)*60000;
                sendLockRequest(mTimeUnLock);
            } else if ((mTimeStarted+mTimeLock) < mCurrTime.getTimeInMillis()) {
                // Post-lock
                long pauseTime = HelperUtils.getMaxPauseTime()*60000;
                long unlockedInterval = HelperUtils.getAccessTime(mCurrTime);
                // When less access time is left than one pause, the unlock is set past the end of
                // access plus the night time, not after a single pause.
                if (pauseTime>unlockedInterval) {
                    // значит сейчас ночь
                    mStopIssue = 3;
                    mTimeUnLock = mCurrTime.getTimeInMillis()+unlockedInterval+HelperUtils.getNightTime()*60000;
                } else {
                    //разлочка должна быть через max_pause_time
                    mStopIssue = 2;
                    mTimeUnLock = mCurrTime.getTimeInMillis()+pauseTime;
                }
                sendLockRequest(mTimeUnLock);
            } else {
                // Обычный локер
                long timeLock = (mTimeLock-mCurrTime.getTimeInMillis()+mTimeStarted);

                long unlockedInterval = HelperUtils.getAccessTime(mCurrTime);

                if ((unlockedInterval) < timeLock) {
                    // Доступ закончится раньше сессии: лочим по окончании доступа, разлочиваем после ночи
                    mStopIssue = 3;
                    mTimeUnLock = mCurrTime.getTimeInMillis()+unlockedInterval+HelperUtils.getNightTime()*60000;
                    lockApplication(unlockedInterval,mTimeUnLock);
                } else {
                    mStopIssue = 2;
                    mTimeUnLock = mCurrTime.getTimeInMillis()+timeLock+HelperUtils.getMaxPauseTime()*60000;
                    lockApplication(timeLock,mTimeUnLock);
                }

            }
        }

    }

    /**
     * Returns the last unlock moment computed, in epoch milliseconds, or 0 if no lock has been set
     * yet.
     */
    public long getUnlockTime() {
         return mTimeUnLock;
    }

}
