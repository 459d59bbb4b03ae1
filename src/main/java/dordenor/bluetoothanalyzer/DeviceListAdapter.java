/*
 * Backs the main device list: each row shows a BluetoothDeviceEx's name, bond colour, address,
 * signal bar and either its current operation or its device class. The owning fragment swaps in
 * fresh lists through updateData, and develop toggles one device as expanded, so that getView
 * appends its advertising data and service UUIDs under the usual text. Both calls end in
 * notifyDataSetChanged, which makes the ListView call getView again for its visible rows.
 */
package dordenor.bluetoothanalyzer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.graphics.Color;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    /**
     * Never null after construction or updateData, because a null list is replaced by an empty
     * one; getCount and getItem therefore need no null checks.
     */
    private List<BluetoothDeviceEx> mDevices;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Device whose row is expanded, or null when none is. It is compared with equals, so a
     * different object equal to it still matches.
     */
    private BluetoothDeviceEx curDevice;
    private int developID;

    public DeviceListAdapter(Context mContext, List<BluetoothDeviceEx> mDevices) {
        this.mContext = mContext;
        this.mDevices = mDevices;
        mInflater = LayoutInflater.from(this.mContext);
        developID = -1;
        if(this.mDevices == null) {
            this.mDevices = new ArrayList<BluetoothDeviceEx>();
        }
    }

    public void updateData(List<BluetoothDeviceEx> devices) {
        this.mDevices = devices;
        if(this.mDevices == null) {
            this.mDevices = new ArrayList<BluetoothDeviceEx>();
        }
        notifyDataSetChanged();
    }

    /**
     * Toggles expansion: passing the expanded device again collapses it, and passing another
     * device moves the expansion to it. A null argument is ignored and triggers no redraw.
     */
    public void develop(BluetoothDeviceEx btDevice) {
        if(btDevice != null) {
            if (curDevice != null && btDevice.equals(curDevice))
                curDevice = null;
            else
                curDevice = btDevice;

            notifyDataSetChanged();
        }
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
        // The position doubles as the id, so ids change whenever updateData reorders or replaces
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        BluetoothDeviceEx bsDevice = mDevices.get(position);
        if(bsDevice == null) return null;

        BluetoothDevice bDevice = mDevices.get(position).getDevice();

        // Recycled rows keep the text, colour and visibility set for their previous device, so
        // every field below is set on every call, not only after inflation.
        if (view == null) {
            view = mInflater.inflate(R.layout.device_layout, viewGroup, false);
        }

        TextView textName = (TextView)view.findViewById(R.id.device_name);
        textName.setText(bDevice.getName());

        if(bDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            textName.setTextColor(Color.GREEN);
        } else {
            textName.setTextColor(Color.LTGRAY);
        }

        // Replaces the plain name set above for LE devices, e.g. a device named Tag shows as "Tag
        // (Smart)".
        if(bDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            textName.setText(bDevice.getName() + " (Smart)");
        }


        TextView textAddr = (TextView)view.findViewById(R.id.device_address);
        textAddr.setText(bDevice.getAddress());

        TextView textRssi = (TextView)view.findViewById(R.id.device_rssi);
        if(textRssi == null) return null;
        ProgressBar prgrRssi = (ProgressBar)view.findViewById(R.id.progress_rssi);
        if(prgrRssi == null) return null;

        // The bar is made visible first because a recycled row may have hidden it for a device
        // without a reading.
        prgrRssi.setVisibility(View.VISIBLE);
        textRssi.setText("not in range");

        // Short.MIN_VALUE marks an unknown rssi
        if(bsDevice.getRssi() != Short.MIN_VALUE) {
            prgrRssi.setMax(100);
            // Maps dBm onto 0..100: a reading of -60 gives progress 40, so stronger signals fill
            // more of the bar.
            prgrRssi.setProgress(100 + bsDevice.getRssi());
            textRssi.setText("rssi: " + bsDevice.getRssi());
        } else {
            prgrRssi.setVisibility(View.INVISIBLE);
        }

        ProgressBar prgrFetch = (ProgressBar)view.findViewById(R.id.progress_fetch);
        prgrFetch.setVisibility(View.INVISIBLE);

        TextView textUUIDs = (TextView)view.findViewById(R.id.device_uuids);
        if(textUUIDs == null) return null;

        // A running operation takes the place of the class name in this text.
        if(bsDevice.getOperation() == BluetoothDeviceEx.OPERATION_SDP) {
            textUUIDs.setText("SDP Request...");

        } else if(bsDevice.getOperation() == BluetoothDeviceEx.OPERATION_TRACK) {
            textUUIDs.setText("Tracking...");

        } else {
            textUUIDs.setText(BluetoothUtils.classtoName(bDevice.getBluetoothClass()));
        }

        // Only the expanded row gets extra detail. Each append reads the current text back, so the
        // operation or class line stays on top.
        if(curDevice != null && bsDevice.equals(curDevice)) {
            ScanResult scanRes;

            scanRes = bsDevice.getScanResult();
            ParcelUuid uuids[] = bsDevice.getDevice().getUuids();

            // Advertising data exists only for devices with an LE scan result, and UUIDs only once
            // the device has reported them; either block may be skipped.
            if(scanRes != null) {
                AdvData adv = new AdvData(scanRes.getScanRecord().getBytes());
                textUUIDs.setText(textUUIDs.getText() + "\n" + adv.toString());
            }

            if(uuids != null) {
                textUUIDs.setText(textUUIDs.getText() + "\nUUIDs:");
                for(int i = 0; i < uuids.length; i++) {
                    textUUIDs.setText(textUUIDs.getText() + "\n" + BluetoothUtils.UUIDtoName(uuids[i].getUuid()));
                }
            }
        }

        return view;
    }
}
