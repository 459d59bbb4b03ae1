/*
 * Hosts the app's screens and links them to the bound BluetoothService. onCreate binds the service
 * and registers a receiver for its device and state broadcasts. Each broadcast, and the first
 * connection, push the service's device list and state into the fragments. Menu items and fragment
 * callbacks reach the service through getBluetoothService. The activity swaps fragments in one
 * container: the device list, the LE scan list and a single-device view. onDestroy stops all
 * service work and unbinds.
 */
package dordenor.bluetoothanalyzer;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends Activity {

    private BluetoothService mService;
    /**
     * Static, so the same fragment instances are reused on every replace and outlive any single
     * activity instance.
     */
    private static PlaceholderFragment mDevicesFragment = new PlaceholderFragment();
    private static DeviceFragment mDeviceFragment = new DeviceFragment();
    private static ScanListFragment mScanFragment = new ScanListFragment();

    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive before the service connects, and until then there is nothing
            // to read.
            if(mService != null) {

                mDevicesFragment.update(mService.getDeviceList(), mService.getState());
                mScanFragment.update(mService.getDeviceList(), mService.getState());
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            mService = ((BluetoothService.LocalBinder) binder).getService();
            // Fills the list shown at start as soon as the service is available, without waiting
            // for a broadcast.
            mDevicesFragment.update(mService.getDeviceList(), mService.getState());
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mDevicesFragment)
                .commit();

        Intent intent = new Intent(this, BluetoothService.class);
        bindService(intent, mConnection, this.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothService.DEVICES_CHANGE_EVENT);
        filter.addAction(BluetoothService.STATE_CHANGE_EVENT);

        registerReceiver(bReceiver, filter);
    }

    /**
     * Null until the service connects and again after it disconnects.
     */
    public BluetoothService getBluetoothService() {
        return mService;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bReceiver);

        // Only a connected service is stopped and unbound; the receiver is unregistered either
        // way.
        if(mService != null) {
            mService.stopAll();
            unbindService(mConnection);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            if(mService != null) {
                mService.scan();
            }
            return true;
        }

        if(id == R.id.action_bt_switch) {
            // Turns Bluetooth on when the service reports it off, and otherwise turns it off.
            mService.bluetoothEnable(mService.getState() == BluetoothService.STATE_OFF);
        }

        if (id == R.id.action_filter_type) {
            mService.setFilterType(BluetoothDevice.DEVICE_TYPE_LE);
        }

        if (id == R.id.action_scan) {
            // Starts the LE scan and switches to the scan list, which the broadcast receiver then
            // keeps filled.
            mService.startScan();
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, mScanFragment)
                    .commit();
        }

        if (id == R.id.action_adv) {
            mService.startAdv();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The device fragment gets the current list and the tapped position before it is placed in the
     * container.
     */
    public void showDevice(int position) {
        mDeviceFragment.update(mService.getDeviceList(), mService.getState());
        mDeviceFragment.setIndex(position);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mDeviceFragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back always returns to the device list instead of leaving the activity, since super is
        // not called.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mDevicesFragment)
                .commit();
    }

}
