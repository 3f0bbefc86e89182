/*
 * Shows one Wi-Fi scan result as a list row and connects to it when the row is tapped. The
 * constructor inflates the row, wires the click and binds the result through update; update can
 * later rebind the same row. Secured networks go through the password popup, which calls back into
 * this row. Every path ends either in connect, which adds the network through mWifi, or in
 * getStateText, which reads the live connection for mScanResult.
 */
package ru.norlevo.ikidslight.ScreenElements;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.view.AccessPointsPopup;

/**
 * One Wi-Fi network row: name, signal icon and connection state. A tap on an open network
 * connects to it; a tap on a secured one asks AccessPointsPopup for the password, which comes
 * back through callBackAfterPassEnter or passPopupCancel.
 */
public class AccessPointsListItem extends RelativeLayout {

	/**
	 * Ordered weakest to strongest. calculateSignalLevel gets the array length as its number of
	 * levels, so it returns an index from 0 to 4 that always fits the array.
	 */
	private static final int[] SIGNAL_ICONS = { R.drawable.wifi_0, R.drawable.wifi_1,
			R.drawable.wifi_2, R.drawable.wifi_3, R.drawable.wifi_4 };

	private WifiManager mWifi;
	private ScanResult mScanResult;
	private TextView mLabel;
	private TextView mState;
	private ImageView mIcon;

	public AccessPointsListItem(Context context, WifiManager wifi, ScanResult scanResult) {
		super(context);
		mWifi = wifi;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.access_points_list_item, this);

		// The label and the state line both take the application's bold font.
		Typeface typeface = IKidsApplication.getApplication(context).getFont();
		mLabel = (TextView) findViewById(R.id.accessPointLabel1);
		mLabel.setTypeface(typeface);
		mState = (TextView) findViewById(R.id.accessPointState);
		mState.setTypeface(typeface);
		mIcon = (ImageView) findViewById(R.id.accessPointIcon1);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSecured()) {
					// The state line shows authenticating while the popup is open; passPopupCancel
					// puts the real state back if the user gives up.
					mState.setText(R.string.access_point_item_state_authenticating);
					((AccessPointsPopup) AccessPointsPopup.getInstance()).showPassPopup(AccessPointsListItem.this);
				} else {
					connect(null);
				}
			}
		});

		// update runs last, so the views found above exist before they are filled.
		update(scanResult);
	}

	/**
	 * Rebinds the row to a scan result and reads the current connection state again.
	 */
	public void update(ScanResult scanResult) {
		mScanResult = scanResult;
		mLabel.setText(scanResult.SSID);
		mIcon.setImageResource(SIGNAL_ICONS[WifiManager.calculateSignalLevel(scanResult.level, SIGNAL_ICONS.length)]);
		// The state is read from the live connection, so a row rebound to a new scan result also
		// shows a current state.
		mState.setText(getStateText());
	}

	public ScanResult getScanResult() {
		return mScanResult;
	}

	/**
	 * The password popup was closed without connecting: the state line shows the real state again.
	 */
	public void passPopupCancel() {
		mState.setText(getStateText());
	}

	public void callBackAfterPassEnter(String pass) {
		connect(pass);
	}

	private boolean isSecured() {
		String caps = mScanResult.capabilities;
		// Any of these markers counts as secured. For example, "[WPA2-PSK-CCMP][ESS]" is secured
		// and "[ESS]" is open.
		return caps.contains("WEP") || caps.contains("WPA") || caps.contains("PSK") || caps.contains("EAP");
	}

	/**
	 * Adds the network with the given password (null for an open one) and switches to it.
	 */
	private void connect(String pass) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID wrapped in double quotes.
		config.SSID = "\"" + mScanResult.SSID + "\"";

		if (pass == null) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (mScanResult.capabilities.contains("WEP")) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			// The quotes make the key be read as ASCII text rather than hex.
			config.wepKeys[0] = "\"" + pass + "\"";
			config.wepTxKeyIndex = 0;
		} else {
			// Every other network that was given a password is set up as WPA personal, with the
			// password as its passphrase.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + pass + "\"";
		}

		int networkId = mWifi.addNetwork(config);
		// The true argument disables the other configured networks, so the device moves to this
		// one.
		mWifi.enableNetwork(networkId, true);
		// Connecting is shown at once; the real state is read again only on the next update or
		// passPopupCancel.
		mState.setText(R.string.access_point_item_state_connecting);
	}

	/**
	 * Only the network the device is on (WifiInfo gives its SSID in quotes) has a state of its
	 * own; every other one shows as not connected.
	 */
	private int getStateText() {
		WifiInfo info = mWifi.getConnectionInfo();
		// When the device is on a different SSID, the detailed Wi-Fi state belongs to that
		// network, so this row just shows disconnected.
		if (!("\"" + mScanResult.SSID + "\"").equals(info.getSSID())) {
			return R.string.access_point_item_state_disconnected;
		}

		ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Detailed states not listed here, such as IDLE, DISCONNECTED or BLOCKED, fall to
		// disconnected.
		switch (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState()) {
			case CONNECTED:
				return R.string.access_point_item_state_connected;
			case CONNECTING:
			case SCANNING:
				return R.string.access_point_item_state_connecting;
			case AUTHENTICATING:
				return R.string.access_point_item_state_authenticating;
			case OBTAINING_IPADDR:
				return R.string.access_point_item_state_getting_ip;
			case VERIFYING_POOR_LINK:
				return R.string.access_point_item_state_verifying_poor_link;
			case DISCONNECTING:
				return R.string.access_point_item_state_disconnecting;
			case FAILED:
				return R.string.access_point_item_state_failed;
			default:
				return R.string.access_point_item_state_disconnected;
		}
	}
}
