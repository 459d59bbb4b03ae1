package dordenor.bluetoothanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class DeviceRowTest
{
    private static final ParcelUuid A2DP_SINK = ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final BluetoothDevice classic = AppHost.device("00:11:22:33:44:01", "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC);
    private final BluetoothDevice le = AppHost.device("00:11:22:33:44:02", "Tag", BluetoothDevice.DEVICE_TYPE_LE);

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

    // A discovery that finds one device, then ends
    private void discover(BluetoothDevice device)
    {
        AppHost.choose(activity, R.id.action_settings);
        AppHost.found(device, -50);
        AppHost.send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
    }

    private ListView list()
    {
        return activity.findViewById(R.id.list_view_devices);
    }

    private String row()
    {
        return AppHost.rows(activity, R.id.list_view_devices).get(0);
    }

    // Taps the first row and chooses the popup's item of that title
    private void choose(String title)
    {
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
        AppHost.idle();
    }

    private void longPress()
    {
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        AppHost.idle();
    }

    @Test
    public void sdpRequestListsTheServicesInTheExpandedRow()
    {
        discover(classic);
        choose("SDP Request");
        assertEquals("SDP Query...", AppHost.header(activity));
        shadowOf(classic).setUuids(new ParcelUuid[] {A2DP_SINK});
        AppHost.send(BluetoothDevice.ACTION_UUID, classic);
        assertEquals("Bluetooth devices", AppHost.header(activity));
        assertTrue(row(), row().contains("\nUUIDs:\nAudio Sink (A2DP)"));
    }

    @Test
    public void leScanStopsAtTheDevicesAdvertisement()
    {
        discover(le);
        choose("LE scan");
        assertEquals("Scanning...", AppHost.header(activity));
        AppHost.advertise(AppHost.device("00:11:22:33:44:03", "Band", BluetoothDevice.DEVICE_TYPE_LE),
                new byte[] {5, 0x09, 'B', 'a', 'n', 'd'}, -40);
        assertEquals("Scanning...", AppHost.header(activity));
        AppHost.advertise(le, new byte[] {4, 0x09, 'T', 'a', 'g'}, -60);
        assertEquals("Bluetooth devices", AppHost.header(activity));
        assertTrue(shadowOf(AppHost.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        String tag = AppHost.rows(activity, R.id.list_view_devices).get(1);
        assertTrue(tag, tag.startsWith("Tag (Smart) | ") && tag.contains("\nComplete Local Name: Tag\n"));
    }

    @Test
    public void trackFollowsTheDeviceUntilCancelled()
    {
        discover(classic);
        choose("Track");
        assertEquals("Tracking...", AppHost.header(activity));
        for (int rssi : new int[] {-60, -45})
        {
            assertTrue(AppHost.adapter().isDiscovering());
            AppHost.send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
            AppHost.found(classic, rssi);
            assertTrue(row(), row().contains("rssi: " + rssi));
            assertFalse(AppHost.adapter().isDiscovering());
            AppHost.send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
            assertEquals("Tracking...", AppHost.header(activity));
        }
        activity.findViewById(R.id.cancel).performClick();
        AppHost.idle();
        assertFalse(AppHost.adapter().isDiscovering());
        AppHost.send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals("Bluetooth devices", AppHost.header(activity));
    }

    @Test
    public void longPressAsksForMissingUuidsExpandsThenFolds()
    {
        discover(classic);
        longPress();
        assertEquals("SDP Query...", AppHost.header(activity));
        shadowOf(classic).setUuids(new ParcelUuid[] {A2DP_SINK});
        AppHost.send(BluetoothDevice.ACTION_UUID, classic);
        assertTrue(row(), row().contains("\nUUIDs:\nAudio Sink (A2DP)"));
        longPress();
        assertEquals("Bluetooth devices", AppHost.header(activity));
        assertFalse(row(), row().contains("UUIDs:"));
    }

    @Test
    public void detailsShowTheDeviceAndBackReturns()
    {
        shadowOf(classic).setUuids(new ParcelUuid[] {A2DP_SINK});
        discover(classic);
        choose("Details");
        assertEquals("Name: Speaker", ((TextView) activity.findViewById(R.id.text_name)).getText().toString());
        assertEquals("Address: 00:11:22:33:44:01", ((TextView) activity.findViewById(R.id.text_mac)).getText().toString());
        assertEquals("UUIDs: [" + A2DP_SINK + "]", ((TextView) activity.findViewById(R.id.text_uuids)).getText().toString());
        activity.onBackPressed();
        AppHost.idle();
        assertEquals("Bluetooth devices", AppHost.header(activity));
        assertTrue(row(), row().startsWith("Speaker | "));
    }

    @Test
    public void pairBondsTheDeviceThenReturnsToIdle()
    {
        shadowOf(classic).setCreatedBond(true);
        activity.getBluetoothService().pair(classic);
        AppHost.idle();
        assertEquals("Pairing...", AppHost.header(activity));
        assertEquals(BluetoothDevice.BOND_BONDED, classic.getBondState());
        AppHost.send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, classic);
        assertEquals("Bluetooth devices", AppHost.header(activity));
    }
}
