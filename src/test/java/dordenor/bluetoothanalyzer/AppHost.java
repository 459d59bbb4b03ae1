/*
 * Stands in for Android and the radio in Robolectric tests. start() binds the real
 * BluetoothService to a running MainActivity. send, found and advertise then play the radio's
 * events to the app. header and rows read back what the screen shows. Each call that posts work
 * ends with idle(), so the main looper has handled everything before a test asserts.
 */
package dordenor.bluetoothanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's part in a run of the app under Robolectric, and no more: it creates BluetoothService,
 * hands its binder to MainActivity's bindService, and plays the radio (Robolectric's Bluetooth
 * shadows) by sending the broadcasts and scan results that a real radio sends.
 */
class AppHost
{
    /**
     * Robolectric's shadowed default adapter; every helper here reaches the radio through it.
     */
    static BluetoothAdapter adapter()
    {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The adapter is switched on first, so the activity starts in the radio-on state. The service
     * is created before the activity binds, so bindService hands back its live binder.
     */
    static ActivityController<MainActivity> start()
    {
        shadowOf(adapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(null));
        // setup() runs the activity through create, start and resume; idle() then delivers the
        // bind callback and any posted work.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * getRemoteDevice returns a device for the address, and the shadow supplies the name and type
     * the app reads.
     */
    static BluetoothDevice device(String address, String name, int type)
    {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(type);
        return device;
    }

    /**
     * A null device sends the action with no EXTRA_DEVICE, as adapter-wide events such as
     * discovery start and finish do.
     */
    static void send(String action, BluetoothDevice device)
    {
        Intent intent = new Intent(action);
        if (device != null)
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /**
     * The RSSI is put as a short, the type ACTION_FOUND carries it in, so a receiver reading it as
     * short finds it.
     */
    static void found(BluetoothDevice device, int rssi)
    {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /**
     * Hands the result straight to every callback the app registered with the scanner. The 1000 is
     * the result's timestamp, which the scan list shows after the name.
     */
    static void advertise(BluetoothDevice device, byte[] record, int rssi)
    {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 1000);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        idle();
    }

    // Builds the options menu as Android does and chooses one of its items
    static void choose(Activity activity, int itemId)
    {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
        idle();
    }

    /**
     * Runs every task queued on the main looper, including broadcasts and handler messages, before
     * returning.
     */
    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String header(Activity activity)
    {
        // The header TextView shows the app's current state, such as "Discovering..." or
        // "Bluetooth devices".
        return ((TextView) activity.findViewById(R.id.bluetooth_state)).getText().toString();
    }

    // Each row of a list as the ListView would draw it: the texts of its views
    static List<String> rows(Activity activity, int listId)
    {
        ListView list = activity.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(texts(adapter.getView(i, null, list)));
        return rows;
    }

    /**
     * A row is flattened depth first: each TextView adds its text plus " | ", a ViewGroup adds its
     * children in order, and any other view adds nothing.
     */
    private static String texts(View view)
    {
        if (view instanceof TextView)
            return ((TextView) view).getText() + " | ";
        String s = "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                s += texts(((ViewGroup) view).getChildAt(i));
        return s;
    }
}
