/*
 * Shows the LE scan list. MainActivity pushes the device list through update, and the
 * ScanListAdapter keeps only devices that have scan results.
 */
package dordenor.bluetoothanalyzer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

public class ScanListFragment extends Fragment {
    private ScanListAdapter mScanListAdapter;

    public void update(List<BluetoothDeviceEx> devices, int state) {
        // Before onCreateView there is no adapter, so early updates are dropped and the list fills
        // on the next broadcast.
        if(mScanListAdapter != null)
            mScanListAdapter.updateData(devices);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scan, container, false);

        // init device list
        ListView listViewDevices = (ListView) rootView.findViewById(R.id.list_view_scans);
        // A new adapter starts empty each time the view is created.
        mScanListAdapter = new ScanListAdapter(getActivity(), null);
        listViewDevices.setAdapter(mScanListAdapter);

        return rootView;
    }
}
