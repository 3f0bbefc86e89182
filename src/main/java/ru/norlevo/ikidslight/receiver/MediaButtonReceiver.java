/*
 * Opens the settings popup of the activity this receiver was built with, on every broadcast it
 * gets.
 */
package ru.norlevo.ikidslight.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.norlevo.ikidslight.activity.BaseActivity;

public class MediaButtonReceiver extends BroadcastReceiver {
    private final BaseActivity mActivity;

    public MediaButtonReceiver(BaseActivity activity){
        mActivity = activity;
        Log.d("MyTag","MediaButtonReceiver");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action and extras are never read, so only the filter used at registration
        // decides what triggers the popup.
        Log.d("MyTag","onReceive");
        mActivity.showSettingsPopup();
    }
}
