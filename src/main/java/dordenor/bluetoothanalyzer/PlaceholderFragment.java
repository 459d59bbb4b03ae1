/*
 * Shows the discovered devices under a status line, driven by the service's device list and state.
 * MainActivity pushes data through update, which refreshes the DeviceListAdapter and sets the
 * status text and the refresh and cancel icons for the current state. Tapping a row opens a popup
 * whose entries call into the service (LE scan, SDP request, tracking, details) and then toggle
 * that row's expanded detail. A long press fetches missing UUIDs or scan data and also toggles the
 * detail. onCreateView wires these views, then draws the service's state if it is bound.
 */
package dordenor.bluetoothanalyzer;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * A placeholder fragment containing a simple view.
 */
public class PlaceholderFragment extends Fragment {

    // state icons
    private TextView textState;
    /**
     * Assigned in onCreateView from the inflated layout.
     */
    private ProgressBar progressState;
    private ImageView imgRefresh;
    private ImageView imgCancel;


    /**
     * Created anew in each onCreateView and null before the first, so an update before then leaves
     * no list to refresh.
     */
    private DeviceListAdapter mDeviceListAdapter;

    public void update(List<BluetoothDeviceEx> devices, int state) {
        // A null list leaves the current rows in place instead of clearing them.
        if(mDeviceListAdapter != null && devices != null) {
            mDeviceListAdapter.updateData(devices);
        }

        // change state ui
        if(imgRefresh != null) imgRefresh.setVisibility(View.INVISIBLE);
        if(imgCancel != null) imgCancel.setVisibility(View.INVISIBLE);

        // Each state sets the status text; discovering, tracking and scanning show the cancel
        // icon, and any state not listed here shows refresh.
        if(state == BluetoothService.STATE_DISCOVERING) {
            textState.setText("Discovering...");
            progressState.setVisibility(View.VISIBLE);
            imgCancel.setVisibility(View.VISIBLE);

        } else if(state == BluetoothService.STATE_TRACKING) {
            textState.setText("Tracking...");
            progressState.setVisibility(View.VISIBLE);
            imgCancel.setVisibility(View.VISIBLE);

        } else if(state == BluetoothService.STATE_SDP) {
            progressState.setVisibility(View.VISIBLE);
            textState.setText("SDP Query...");

        } else if(state == BluetoothService.STATE_OFF) {
            progressState.setVisibility(View.INVISIBLE);
            textState.setText("Bluetooth is disabled");

        } else if(state == BluetoothService.STATE_ENABLING) {
            progressState.setVisibility(View.VISIBLE);
            textState.setText("Enabling...");

        } else if(state == BluetoothService.STATE_PAIRING) {
            textState.setText("Pairing...");
        } else if(state == BluetoothService.STATE_SCANNING) {
            textState.setText("Scanning...");
            imgCancel.setVisibility(View.VISIBLE);
        } else {
            progressState.setVisibility(View.INVISIBLE);
            imgRefresh.setVisibility(View.VISIBLE);
            textState.setText("Bluetooth devices");
        }

        progressState.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // init device list
        ListView listViewDevices = (ListView) rootView.findViewById(R.id.list_view_devices);
        // Starts empty; rows arrive through update.
        mDeviceListAdapter = new DeviceListAdapter(getActivity(), null);
        listViewDevices.setAdapter(mDeviceListAdapter);

        listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, final View view, int position, long id) {
                Context wrapper = PlaceholderFragment.this.getActivity();

                // The tapped device is captured in final locals so the menu callback acts on it
                // even if the list changes before a choice is made.
                final BluetoothDeviceEx dev = (BluetoothDeviceEx)mDeviceListAdapter.getItem(position);
                final BluetoothDevice d = dev.getDevice();

                final PopupMenu popup = new PopupMenu(wrapper, view, Gravity.CENTER);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_device, popup.getMenu());

                // One entry is added by device type: LE devices get LE scan, the others an SDP
                // request. The remaining entries come from the menu resource.
                if(d.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    popup.getMenu().add("LE scan");
                } else {
                    popup.getMenu().add("SDP Request");
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Entries are matched by title, so these strings must equal the added
                        // titles and those in the menu resource.
                        if(item.getTitle().equals("LE scan")) {
                            ((MainActivity)getActivity()).getBluetoothService().startScan(d);
                        } else {
                            if(item.getTitle().equals("SDP Request")) {
                                ((MainActivity)getActivity()).getBluetoothService().fetchUUIDs(d);
                            } else {
                                if(item.getTitle().equals("Track")) {
                                    ((MainActivity)getActivity()).getBluetoothService().track(d);
                                } else if(item.getTitle().equals("Details")) {
                                    ((MainActivity)getActivity()).showDevice(position);
                                }
                            }
                        }
                        // Whatever entry was chosen, the row's detail is toggled. Returning false
                        // reports the click as not consumed.
                        mDeviceListAdapter.develop(dev);
                        return false;
                    }
                });

                popup.show();
            }
        });

        listViewDevices.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Remembers the last long-pressed device across presses for as long as this listener
            // lives.
            BluetoothDeviceEx selected;
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                BluetoothDeviceEx dev = (BluetoothDeviceEx)mDeviceListAdapter.getItem(i);
                BluetoothDevice d = dev.getDevice();

                // A repeated long press on the same device first calls fetchUUIDs with null and
                // stops the scan.
                if(selected != null && selected.equals(dev)) {
                    ((MainActivity) getActivity()).getBluetoothService().fetchUUIDs(null);
                    ((MainActivity) getActivity()).getBluetoothService().stopScan();
                }

                // Data is requested only when missing: for an LE device without a scan result, or
                // for any other device with no UUIDs yet.
                if(dev.getDevice().getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    if(dev.getScanResult() == null) {
                        ((MainActivity) getActivity()).getBluetoothService().fetchUUIDs(d);
                    }
                } else {
                    if(dev.getDevice().getUuids() == null) {
                        ((MainActivity) getActivity()).getBluetoothService().fetchUUIDs(d);
                    }
                }

                selected = dev;
                mDeviceListAdapter.develop(dev);
                // Returning true consumes the press, so no click follows it.
                return true;
            }
        });

        // init state ui
        textState = (TextView)rootView.findViewById(R.id.bluetooth_state);
        // Each required view is checked, and if the layout lacks one the method returns null.
        if(textState == null) return null;
        progressState = (ProgressBar)rootView.findViewById(R.id.progress_state);
        if(progressState == null) return null;

        imgRefresh = (ImageView)rootView.findViewById(R.id.refresh);
        if(imgRefresh == null) return null;
        // Refresh starts a new scan when the service is bound.
        imgRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BluetoothService bluetoothService = ((MainActivity)getActivity()).getBluetoothService();
                if(bluetoothService != null) {
                    bluetoothService.scan();
                }
            }
        });


        imgCancel = (ImageView)rootView.findViewById(R.id.cancel);
        if(imgCancel == null) return null;
        // Cancel stops all work in the service when it is bound.
        imgCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BluetoothService bluetoothService = ((MainActivity)getActivity()).getBluetoothService();
                if(bluetoothService != null) {
                    bluetoothService.stopAll();
                }
            }
        });

        // shown again: the service is bound and holds the devices and the state
        BluetoothService bluetoothService = ((MainActivity)getActivity()).getBluetoothService();
        // Without a service, the screen shows the off state and keeps the empty list.
        if(bluetoothService != null) {
            update(bluetoothService.getDeviceList(), bluetoothService.getState());
        } else {
            update(null, BluetoothService.STATE_OFF);
        }

        return rootView;
    }
}
