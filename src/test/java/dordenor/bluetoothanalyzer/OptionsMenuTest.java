/*
 * Tests each item of the options menu on a running app. The items cover discovery, turning the
 * radio off and on, filtering to LE devices, the LE scan screen and advertising. Radio state
 * changes reach the app only through the broadcasts the tests send, as on a device.
 */
package dordenor.bluetoothanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class OptionsMenuTest extends RunningApp
{
    @Test
    public void discoverListsTheDevicesFound()
    {
        discover(classic);
        // No DISCOVERY_FINISHED has been sent, so the header still reads "Discovering...".
        assertEquals("Discovering...", AppHost.header(activity));
        List<String> rows = AppHost.rows(activity, R.id.list_view_devices);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Speaker | 00:11:22:33:44:01 | rssi: -50"));
    }

    @Test
    public void bluetoothOffClearsTheListAndOnComesBack()
    {
        discoverAndFinish(classic);
        // The switch item turns the adapter off. The app reacts only to the ACTION_STATE_CHANGED
        // sent next, which clears the list and changes the header.
        AppHost.choose(activity, R.id.action_bt_switch);
        assertFalse(AppHost.adapter().isEnabled());
        AppHost.send(BluetoothAdapter.ACTION_STATE_CHANGED, null);
        assertEquals("Bluetooth is disabled", AppHost.header(activity));
        assertTrue(AppHost.rows(activity, R.id.list_view_devices).isEmpty());

        // Discover while the radio is off does nothing
        AppHost.choose(activity, R.id.action_settings);
        assertEquals("Bluetooth is disabled", AppHost.header(activity));
        assertFalse(AppHost.adapter().isDiscovering());

        // Choosing the switch again turns the adapter back on, and the header returns to idle.
        AppHost.choose(activity, R.id.action_bt_switch);
        assertTrue(AppHost.adapter().isEnabled());
        AppHost.send(BluetoothAdapter.ACTION_STATE_CHANGED, null);
        assertEquals("Bluetooth devices", AppHost.header(activity));
    }

    @Test
    public void filterLeKeepsOnlyLeDevices()
    {
        discover(classic, le);
        assertEquals(2, AppHost.rows(activity, R.id.list_view_devices).size());
        // Filtering drops the classic device, leaving only the LE one.
        AppHost.choose(activity, R.id.action_filter_type);
        List<String> rows = AppHost.rows(activity, R.id.list_view_devices);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Tag (Smart) | 00:11:22:33:44:02"));
    }

    @Test
    public void leScanScreenListsTheAdvertisementsAndBackReturns()
    {
        discoverAndFinish(classic);
        AppHost.choose(activity, R.id.action_scan);
        // Flags byte 0x06 shows as GeneralDiscoverable and EDRNotSupported. Each row starts with
        // the name and the result's 1000 timestamp.
        AppHost.advertise(le, new byte[] {2, 0x01, 0x06, 4, 0x09, 'T', 'a', 'g'}, -60);
        BluetoothDevice other = AppHost.device("00:11:22:33:44:03", "Band", BluetoothDevice.DEVICE_TYPE_LE);
        AppHost.advertise(other, new byte[] {5, 0x09, 'B', 'a', 'n', 'd'}, -70);

        List<String> rows = AppHost.rows(activity, R.id.list_view_scans);
        assertEquals(2, rows.size());
        assertEquals("Tag: 1000 | 00:11:22:33:44:02 | rssi: -60 | "
                + "Flags: GeneralDiscoverable;EDRNotSupported;\nComplete Local Name: Tag\n | ", rows.get(0));
        assertEquals("Band: 1000 | 00:11:22:33:44:03 | rssi: -70 | Complete Local Name: Band\n | ", rows.get(1));

        // Back leaves the scan screen but not the scan, so the header stays "Scanning...". Both
        // advertisers have joined the discovered device, making three device rows.
        activity.onBackPressed();
        AppHost.idle();
        assertEquals("Scanning...", AppHost.header(activity));
        assertEquals(3, AppHost.rows(activity, R.id.list_view_devices).size());
    }

    @Test
    public void advertiseSaysIfSupportedAndAdvertisesTheName()
    {
        // With multiple advertisement reported as supported, the app toasts that. It then starts
        // advertising with the device name and TX power included.
        shadowOf(AppHost.adapter()).setIsMultipleAdvertisementSupported(true);
        AppHost.choose(activity, R.id.action_adv);
        assertEquals("ADV SUPPORTED", ShadowToast.getTextOfLatestToast());
        AdvertiseData data = shadowOf(AppHost.adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertTrue(data.getIncludeDeviceName());
        assertTrue(data.getIncludeTxPowerLevel());
    }
}
