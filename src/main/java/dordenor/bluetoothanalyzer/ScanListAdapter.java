/*
 * Backs the LE scan list, with one row per device that has a ScanResult: its name, scan timestamp,
 * address, signal bar and parsed advertising record. updateData rebuilds the rows from the full
 * device list and drops devices without a result. getView reads each row straight from its
 * ScanResult.
 */
package dordenor.bluetoothanalyzer;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ScanListAdapter extends BaseAdapter {
    private List<BluetoothDeviceEx> mDevices;
    private Context mContext;
    private LayoutInflater mInflater;
    private int developID;

    public ScanListAdapter(Context mContext, List<BluetoothDeviceEx> mDevices) {
        this.mContext = mContext;
        this.mDevices = mDevices;
        mInflater = LayoutInflater.from(this.mContext);
        developID = -1;
        if(this.mDevices == null) {
            this.mDevices = new ArrayList<BluetoothDeviceEx>();
        }
    }

    public void updateData(List<BluetoothDeviceEx> devices) {
        // only the devices with an LE scan result have a row
        this.mDevices = new ArrayList<BluetoothDeviceEx>();
        // Null input leaves the list empty.
        if(devices != null) {
            for(BluetoothDeviceEx device : devices) {
                if(device.getScanResult() != null) this.mDevices.add(device);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Choosing the same position twice clears the selection back to -1, and any other position
     * replaces it.
     */
    public void develop(int position) {
        if(position == developID) developID = -1;
        else developID = position;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ScanResult bScan = mDevices.get(position).getScanResult();
        if(bScan == null) return null;

        if (view == null) {
            view = mInflater.inflate(R.layout.scan_layout, viewGroup, false);
        }

        TextView textName = (TextView)view.findViewById(R.id.device_name);
        // The name is followed by the scan's timestamp in nanoseconds, so every new result for a
        // device changes the title.
        textName.setText(bScan.getDevice().getName() + ": " + bScan.getTimestampNanos());

        TextView textAddr = (TextView)view.findViewById(R.id.device_address);
        textAddr.setText(bScan.getDevice().getAddress());


        TextView textRssi = (TextView)view.findViewById(R.id.device_rssi);
        ProgressBar prgrRssi = (ProgressBar)view.findViewById(R.id.progress_rssi);
        prgrRssi.setMax(100);
        // Same mapping as the device list: -70 dBm gives progress 30 of 100.
        prgrRssi.setProgress(100 + bScan.getRssi());
        textRssi.setText("rssi: " + bScan.getRssi());

        TextView textData = (TextView)view.findViewById(R.id.scan_data);
        AdvData data = new AdvData(bScan.getScanRecord().getBytes());
        textData.setText(data.toString());
        return view;
    }
}
