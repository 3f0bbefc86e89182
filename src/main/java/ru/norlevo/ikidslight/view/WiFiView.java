/*
 * An ImageView shows the Wi-Fi signal as one of five icons, levels 0 to 4, and hides itself while
 * Wi-Fi is off. The constructor registers a broadcast receiver on the given context for Wi-Fi
 * state and connectivity changes, and onDestroy unregisters it. On a connectivity broadcast the
 * receiver re-reads the signal level and redraws only if the level changed. Every broadcast then
 * re-applies the icon and visibility. wifiLevel and oldWifiLevel are shared by the receiver and
 * WiFiUpdateTask.
 */
package ru.norlevo.ikidslight.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.norlevo.ikidslight.R;

public class WiFiView extends ImageView {

	private WifiManager mwifiManager;
	private WiFiUpdateTask mwifiUpdater;
	private Context mContext;
    private int wifiLevel;
    /**
     * Starts at -1, a value the level never takes, so the first check always redraws.
     */
    private int oldWifiLevel = -1;

	public WiFiView(final Context context, AttributeSet attrs) {
		super(context,attrs);
		mContext = context;

		mwifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		this.setBackgroundResource(R.drawable.wifi);

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered on the passed context; onDestroy must be called exactly once to unregister,
		// since unregistering twice throws.
		context.registerReceiver(WiFiInfoReceiver, iFilter);

		// At this point wifiLevel is still 0, so an enabled Wi-Fi shows the level-0 icon until the
		// first broadcast arrives.
		update();
	}
	
	public void onDestroy(){
		mContext.unregisterReceiver(WiFiInfoReceiver);
	}
	
	private void update(){
		if(mwifiManager.isWifiEnabled()){
		// Only levels 0 to 4 change the icon; any other value keeps the current background.
		switch (wifiLevel) {
		case 0:
			this.setBackgroundResource(R.drawable.wifi_0);
			break;
		case 1:
			this.setBackgroundResource(R.drawable.wifi_1);
			break;
		case 2:
			this.setBackgroundResource(R.drawable.wifi_2);
			break;
		case 3:
			this.setBackgroundResource(R.drawable.wifi_3);
			break;
		case 4:
			this.setBackgroundResource(R.drawable.wifi_4);
			break;
		}
		}
		if(mwifiManager.isWifiEnabled()){
			setVisibility(VISIBLE);
		}else{
			setVisibility(GONE);
		}
	}

    /**
     * calculateSignalLevel maps RSSI in dBm onto 5 buckets, 0 to 4; a strong -50 dBm gives 4. Any
     * exception while reading the connection info leaves the level at 0.
     */
    public int getWifiSignalStrength() {
        int levels = 5;
        int level = 0;
        try {
            WifiInfo connectionInfo = mwifiManager.getConnectionInfo();//connection info for wifi AP
            level = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), levels);//rssi in dBm
        } catch (Exception e) {
        }
        return level;
    }

    /**
     * Redraws only when the level differs from the last one seen, then remembers the new one.
     */
    private void checkChangeWiFiLevel() {
        if (oldWifiLevel != wifiLevel) {
            update();
        }
        oldWifiLevel = wifiLevel;
    }

    private BroadcastReceiver WiFiInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                wifiLevel = getWifiSignalStrength();
                checkChangeWiFiLevel();
			}
            // Runs for every broadcast, including Wi-Fi on/off, so visibility follows the Wi-Fi
            // state even when the level is unchanged.
            update();
		}
	};

    /**
     * Reads the signal repeatedly on a background thread until cancelled. Each reading is
     * published so the change check and redraw run on the UI thread.
     */
    class WiFiUpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (!isCancelled()){
                wifiLevel = getWifiSignalStrength();

                publishProgress();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            checkChangeWiFiLevel();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }
}
