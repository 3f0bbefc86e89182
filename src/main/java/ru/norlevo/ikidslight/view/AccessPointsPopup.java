/*
 * Shows a Wi-Fi network picker that starts a scan on creation and fills a grid with the results
 * when the scan broadcast arrives, keeping the strongest access point for each SSID. Picking a
 * secured network shows an in-dialog password overlay. The AccessPointsListItem being handled is
 * carried in the connect button's tag, so the close and connect handlers can report back to it. A
 * static reference to the open instance lets other code find it, and cancel or dropInstance clears
 * that reference.
 */
package ru.norlevo.ikidslight.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.ScreenElements.AccessPointsListItem;
import ru.norlevo.ikidslight.adapter.AccessPointsListAdapter;
import ru.norlevo.ikidslight.data.Category;

public class AccessPointsPopup extends BaseDialog {

    /**
     * Set by the constructor and cleared by cancel or dropInstance; holds only the latest dialog
     * created.
     */
    private static AccessPointsPopup mInstance;
    private WifiManager wifi;
    private Button btnClose, btnPassClose, APPassPopupConnectBtn;
    private GridView gridView;
    private ArrayList<ScanResult> items;
    private ArrayList<Category> categories;
    private RelativeLayout APPassPopup;
    private TextView APPassPopupPassNetName;
    private EditText APPassPopupPassEditText;
    private AccessPointsListAdapter adapter;

    public static Object getInstance() {
        return mInstance;
    }

    public static void dropInstance() {
        mInstance = null;
    }

    public void cancel() {
        mInstance = null;
        // mInstance is cleared even if the dialog is not showing, and dismiss then unregisters the
        // scan receiver.
        if (isShowing())
            dismiss();
    }

    private BroadcastReceiver receiverWifi = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast rebuilds items from the current scan results, replacing the previous
            // list.
            List<ScanResult> scanResults = wifi.getScanResults();
            items = new ArrayList<ScanResult>();
            items.addAll(scanResults);
            // Оставляем по одной точке на SSID, с самым сильным сигналом
            for (int i=0; i< items.size(); i++)
            {
                if (i < items.size()-1) {
                    for (int j = i+1; j< items.size(); j++)
                    {
                        // SSIDs are compared without regard to case. Example with A(−70), B(−50),
                        // A(−40): at i=0 the stronger A at j=2 removes item i, and i-- makes the
                        // next pass look again at index 0, now B. The result is B, A(−40).
                        if (items.get(i).SSID.equalsIgnoreCase(items.get(j).SSID))
                        {
                            if (items.get(i).level < items.get(j).level)
                            {
                                items.remove(i);
                                i--;
                                break;
                            }
                            else
                            {
                                items.remove(j);
                                // After removing the weaker duplicate at j, stepping j back checks
                                // the element that shifted into that slot.
                                j--;
                            }
                        }
                    }
                }
            }
            // The first call creates the adapter and attaches it to the grid; later calls pass the
            // new list to the existing adapter.
            initAPList();
        }

    };
    @Override
    public void dismiss() {
        // Pairs with the registration in the constructor; each dialog unregisters exactly what it
        // registered.
        mContext.unregisterReceiver(receiverWifi);
        super.dismiss();
    }
    
    /**
     * A plain copy of the ScanResult fields, built either from a ScanResult or from separate
     * values.
     */
    public class myScanResults {
        public String BSSID;
        public String SSID;
        public String capabilities;
        public int frequency;
        public int level;

        public myScanResults(ScanResult scanResult) {
            this.BSSID = scanResult.BSSID;
            this.SSID = scanResult.SSID;
            this.capabilities = scanResult.capabilities;
            this.frequency = scanResult.frequency;
            this.level = scanResult.level;
        }
        public myScanResults(String BSSID, String SSID, String capabilities, int frequency, int level) {
            this.BSSID = BSSID;
            this.SSID = SSID;
            this.capabilities = capabilities;
            this.frequency = frequency;
            this.level = level;
        }
    }

    public AccessPointsPopup(Context context) {
        super(context,R.layout.access_points_list_popup);
        mInstance = this;
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The scan is requested before the receiver is registered, and results arrive through
        // receiverWifi as a broadcast.
        wifi.startScan();
        mContext.registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

    }

    public void showPassPopup(AccessPointsListItem item) {
        APPassPopup.setVisibility(View.VISIBLE);
        APPassPopupPassNetName.setText(item.getScanResult().SSID.toString());
        // The item is kept in the connect button's tag, and both overlay handlers read it back
        // from there, so this must run before either handler is used.
        APPassPopupConnectBtn.setTag(item);
        APPassPopupPassEditText.setText("");
    }

    private void initAPList(){
        Log.d("MyTag", "initAPList");
        if (adapter == null) {
            adapter = new AccessPointsListAdapter(mContext, items, wifi);
            gridView.setAdapter(adapter);
        } else {
            adapter.update(items);
        }
    }

    @Override
    public void initListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btnAccessPointsClose:
                        dismiss();
                        break;
                    case R.id.btnAccessPointsPassClose:
                        APPassPopup.setVisibility(View.GONE);
                        APPassPopupPassEditText.setText("");
                        ((AccessPointsListItem) APPassPopupConnectBtn.getTag()).passPopupCancel();
                        break;
                    case R.id.btnWifiPassConnect:
                        // нажимают "подключиться"
                        if (!APPassPopupPassEditText.getText().toString().equals("")) {
                            APPassPopup.setVisibility(View.GONE);
                            ((AccessPointsListItem) APPassPopupConnectBtn.getTag()).callBackAfterPassEnter(APPassPopupPassEditText.getText().toString());
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        btnClose.setOnClickListener(clickListener);
        btnPassClose.setOnClickListener(clickListener);
        APPassPopupConnectBtn.setOnClickListener(clickListener);
    }

    @Override
    public void initElements() {
        Typeface typeface = IKidsApplication.getApplication(mContext).getFont();

        btnClose = (Button) findViewById(R.id.btnAccessPointsClose);
        btnPassClose = (Button) findViewById(R.id.btnAccessPointsPassClose);
        btnClose.setTypeface(typeface);

        gridView = (GridView) findViewById(R.id.accessPointsListView);

        APPassPopup = (RelativeLayout) findViewById(R.id.accessPointPassPopup);
        APPassPopup.setVisibility(View.GONE);
        APPassPopupConnectBtn = (Button) findViewById(R.id.btnWifiPassConnect);
        APPassPopupConnectBtn.setTypeface(typeface);
        APPassPopupPassEditText = (EditText) findViewById(R.id.wifiPassEditText);
        APPassPopupPassEditText.setTypeface(typeface);
        APPassPopupPassNetName = (TextView) findViewById(R.id.wifiPassPopupNetName);
        APPassPopupPassNetName.setTypeface(typeface);
    }
}
