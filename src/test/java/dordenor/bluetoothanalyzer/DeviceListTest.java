package dordenor.bluetoothanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest
{
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp()
    {
        controller = AppHost.start();
        activity = controller.get();
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    @Test
    public void startShowsTheEmptyListBoundToTheService()
    {
        assertNotNull(activity.getBluetoothService());
        assertEquals("Bluetooth devices", AppHost.header(activity));
        assertTrue(AppHost.rows(activity, R.id.list_view_devices).isEmpty());
    }

    @Test
    public void discoverFromRefreshListsDevicesByRssi()
    {
        activity.findViewById(R.id.refresh).performClick();
        AppHost.idle();
        assertEquals("Discovering...", AppHost.header(activity));
        assertTrue(AppHost.adapter().isDiscovering());

        AppHost.send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        AppHost.found(AppHost.device("00:11:22:33:44:01", "Far", BluetoothDevice.DEVICE_TYPE_CLASSIC), -80);
        AppHost.found(AppHost.device("00:11:22:33:44:02", "Near", BluetoothDevice.DEVICE_TYPE_LE), -40);
        List<String> rows = AppHost.rows(activity, R.id.list_view_devices);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Near (Smart) | 00:11:22:33:44:02 | rssi: -40 | "));
        assertTrue(rows.get(1), rows.get(1).startsWith("Far | 00:11:22:33:44:01 | rssi: -80 | "));

        AppHost.send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals("Bluetooth devices", AppHost.header(activity));
    }

    @Test
    public void cancelStopsTheDiscovery()
    {
        activity.findViewById(R.id.refresh).performClick();
        AppHost.idle();
        activity.findViewById(R.id.cancel).performClick();
        AppHost.idle();
        assertEquals("Bluetooth devices", AppHost.header(activity));
        assertFalse(AppHost.adapter().isDiscovering());
    }
}
