package dordenor.bluetoothanalyzer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A test of the running app: MainActivity bound to BluetoothService as AppHost joins them,
 * ended after each test as Android ends it when the user leaves.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp
{
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * The RSSIs the tests expect (-50) come from discover, not from these devices.
     */
    protected final BluetoothDevice classic = AppHost.device("00:11:22:33:44:01", "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC);
    protected final BluetoothDevice le = AppHost.device("00:11:22:33:44:02", "Tag", BluetoothDevice.DEVICE_TYPE_LE);

    @Before
    public void setUp()
    {
        controller = AppHost.start();
        activity = controller.get();
    }

    @After
    public void tearDown()
    {
        // Ends the activity fully, so its receivers and the binding go before the next test.
        controller.pause().stop().destroy();
    }

    // Discover from the options menu, and the radio finds these devices
    protected void discover(BluetoothDevice... devices)
    {
        // action_settings is the menu's discover item.
        AppHost.choose(activity, R.id.action_settings);
        for (BluetoothDevice device : devices)
            AppHost.found(device, -50);
    }

    // A discovery that finds one device, then ends
    protected void discoverAndFinish(BluetoothDevice device)
    {
        discover(device);
        AppHost.send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
    }
}
