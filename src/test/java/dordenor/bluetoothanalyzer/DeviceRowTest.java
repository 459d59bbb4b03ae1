/*
 * Tests the popup and long-press actions on a device row. These cover SDP queries, LE scanning,
 * tracking, details and pairing, plus what the service reports. Each test finds a device through
 * discovery first, then drives the row and plays the radio's answer. The header shows which state
 * the app is in after each step.
 */
package dordenor.bluetoothanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.os.ParcelUuid;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

public class DeviceRowTest extends RunningApp
{
    /**
     * The A2DP sink UUID, named "Audio Sink (A2DP)" by BluetoothUtils, so rows can be checked for
     * that name.
     */
    private static final ParcelUuid A2DP_SINK = ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb");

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
        // Clicking row 0 opens its popup, which Robolectric keeps as the latest one. The listener
        // is then called for each item whose title matches; a title with no match does nothing.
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
        // The listener is called with a null view; only the position 0 is used to pick the row.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        AppHost.idle();
    }

    @Test
    public void sdpRequestListsTheServicesInTheExpandedRow()
    {
        discoverAndFinish(classic);
        choose("SDP Request");
        assertEquals("SDP Query...", AppHost.header(activity));
        // The UUIDs are set before ACTION_UUID is sent, because the app reads them from the device
        // when the event arrives.
        shadowOf(classic).setUuids(new ParcelUuid[] {A2DP_SINK});
        AppHost.send(BluetoothDevice.ACTION_UUID, classic);
        assertEquals("Bluetooth devices", AppHost.header(activity));
        assertTrue(row(), row().contains("\nUUIDs:\nAudio Sink (A2DP)"));
    }

    @Test
    public void leScanStopsAtTheDevicesAdvertisement()
    {
        discoverAndFinish(le);
        choose("LE scan");
        assertEquals("Scanning...", AppHost.header(activity));
        // An advertisement from a different device must leave the scan running.
        AppHost.advertise(AppHost.device("00:11:22:33:44:03", "Band", BluetoothDevice.DEVICE_TYPE_LE),
                new byte[] {5, 0x09, 'B', 'a', 'n', 'd'}, -40);
        assertEquals("Scanning...", AppHost.header(activity));
        // The scanned device's own advertisement ends the scan and unregisters its callback.
        AppHost.advertise(le, new byte[] {4, 0x09, 'T', 'a', 'g'}, -60);
        assertEquals("Bluetooth devices", AppHost.header(activity));
        assertTrue(shadowOf(AppHost.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Band at -40 sorts above Tag at -60, so Tag is the second row.
        String tag = AppHost.rows(activity, R.id.list_view_devices).get(1);
        assertTrue(tag, tag.startsWith("Tag (Smart) | ") && tag.contains("\nComplete Local Name: Tag\n"));
    }

    @Test
    public void trackFollowsTheDeviceUntilCancelled()
    {
        discoverAndFinish(classic);
        choose("Track");
        assertEquals("Tracking...", AppHost.header(activity));
        for (int rssi : new int[] {-60, -45})
        {
            // Each round the app has a discovery running; it stops it once the tracked device is
            // found. FINISHED then leaves the header at "Tracking...", so the next round starts a
            // new discovery.
            assertTrue(AppHost.adapter().isDiscovering());
            AppHost.send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
            AppHost.found(classic, rssi);
            assertTrue(row(), row().contains("rssi: " + rssi));
            assertFalse(AppHost.adapter().isDiscovering());
            AppHost.send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
            assertEquals("Tracking...", AppHost.header(activity));
        }
        // Cancel stops the discovery at once, but the header returns to idle only on the following
        // DISCOVERY_FINISHED.
        activity.findViewById(R.id.cancel).performClick();
        AppHost.idle();
        assertFalse(AppHost.adapter().isDiscovering());
        AppHost.send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals("Bluetooth devices", AppHost.header(activity));
    }

    @Test
    public void longPressAsksForMissingUuidsExpandsThenFolds()
    {
        discoverAndFinish(classic);
        // classic has no UUIDs yet, so a long press starts an SDP query, not just an expand.
        longPress();
        assertEquals("SDP Query...", AppHost.header(activity));
        shadowOf(classic).setUuids(new ParcelUuid[] {A2DP_SINK});
        AppHost.send(BluetoothDevice.ACTION_UUID, classic);
        assertTrue(row(), row().contains("\nUUIDs:\nAudio Sink (A2DP)"));
        // A second long press on an expanded row folds it, and the UUID lines go away.
        longPress();
        assertEquals("Bluetooth devices", AppHost.header(activity));
        assertFalse(row(), row().contains("UUIDs:"));
    }

    @Test
    public void detailsShowTheDeviceAndBackReturns()
    {
        // The UUIDs are set before discovery, so the details screen shows them.
        shadowOf(classic).setUuids(new ParcelUuid[] {A2DP_SINK});
        discoverAndFinish(classic);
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
        // With a created bond set, createBond succeeds and the state becomes BONDED at once. The
        // app leaves "Pairing..." only on the BOND_STATE_CHANGED broadcast.
        shadowOf(classic).setCreatedBond(true);
        activity.getBluetoothService().pair(classic);
        AppHost.idle();
        assertEquals("Pairing...", AppHost.header(activity));
        assertEquals(BluetoothDevice.BOND_BONDED, classic.getBondState());
        AppHost.send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, classic);
        assertEquals("Bluetooth devices", AppHost.header(activity));
    }

    @Test
    public void serviceReportsWhatTheRadioFoundAndTurnsSco()
    {
        BluetoothService service = activity.getBluetoothService();
        discoverAndFinish(classic);
        AppHost.choose(activity, R.id.action_scan);
        AppHost.advertise(le, new byte[] {4, 0x09, 'T', 'a', 'g'}, -60);
        // -50 comes from the discovery's find and -60 from the LE scan result.
        assertEquals(-50, service.getRSSI(classic));
        assertEquals(-60, service.getRSSI(le));
        // Only the discovered device is listed there; the device seen by the scan alone is kept
        // among the scans. getScan returns null for a device with no scan.
        assertEquals(Arrays.asList(classic), service.getBluetoothDevices());
        assertEquals(1, service.getScans().size());
        assertEquals(le, service.getScan(le).getDevice());
        assertNull(service.getScan(classic));
        service.turnSCO(true);
        AppHost.idle();
        assertTrue(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn());
    }
}
