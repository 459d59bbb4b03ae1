/*
 * Tests the device list screen in a running app. Refresh starts discovery and Cancel stops it.
 * Devices the radio reports fill the list, and the header follows the discovery's state. A
 * recreated activity must still leave a single receiver for the service's events.
 */
package dordenor.bluetoothanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class DeviceListTest extends RunningApp
{
    @Test
    public void startShowsTheEmptyListBoundToTheService()
    {
        // A non-null service shows that setUp's bind completed before the test body.
        assertNotNull(activity.getBluetoothService());
        assertEquals("Bluetooth devices", AppHost.header(activity));
        assertTrue(AppHost.rows(activity, R.id.list_view_devices).isEmpty());
    }

    @Test
    public void discoverFromRefreshListsDevicesByRssi()
    {
        // The click only posts work to the service, so idle() must run before the header and
        // adapter are checked.
        activity.findViewById(R.id.refresh).performClick();
        AppHost.idle();
        assertEquals("Discovering...", AppHost.header(activity));
        assertTrue(AppHost.adapter().isDiscovering());

        // DISCOVERY_STARTED comes before the finds, as the radio sends it.
        AppHost.send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        AppHost.found(classic, -80);
        AppHost.found(le, -40);
        List<String> rows = AppHost.rows(activity, R.id.list_view_devices);
        assertEquals(2, rows.size());
        // The -40 device is listed above the -80 one though found second, so rows are ordered by
        // RSSI, strongest first. The LE device's name carries "(Smart)".
        assertTrue(rows.get(0), rows.get(0).startsWith("Tag (Smart) | 00:11:22:33:44:02 | rssi: -40 | "));
        assertTrue(rows.get(1), rows.get(1).startsWith("Speaker | 00:11:22:33:44:01 | rssi: -80 | "));

        // The header returns to idle only when DISCOVERY_FINISHED arrives.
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

    @Test
    public void rotationLeavesOneReceiverForTheServiceEvents()
    {
        // After recreate the old activity's receiver must be gone and only the new one's remain. A
        // count of 1 fails if either leaks or neither registers.
        controller.recreate();
        AppHost.idle();
        Intent event = new Intent(BluetoothService.DEVICES_CHANGE_EVENT);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(event).size());
    }
}
