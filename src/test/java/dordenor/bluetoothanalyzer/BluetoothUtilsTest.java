/*
 * Checks the names BluetoothUtils gives UUIDs, device classes and device types. Each has a
 * fallback for an input it doesn't know, and the tests pin those fallbacks down.
 */
package dordenor.bluetoothanalyzer;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest
{
    /**
     * BluetoothClass has no public constructor, so reflection makes one for a raw class value.
     */
    private static BluetoothClass bluetoothClass(int value) throws Exception
    {
        Constructor<BluetoothClass> constructor = BluetoothClass.class.getDeclaredConstructor(int.class);
        constructor.setAccessible(true);
        return constructor.newInstance(value);
    }

    @Test
    public void uuidsAreNamedByTheirService()
    {
        // An unknown UUID in the same base form falls back to its own toString, not an error.
        assertEquals("Audio Sink (A2DP)", BluetoothUtils.UUIDtoName(UUID.fromString("0000110b-0000-1000-8000-00805f9b34fb")));
        UUID unknown = UUID.fromString("12345678-0000-1000-8000-00805f9b34fb");
        assertEquals(unknown.toString(), BluetoothUtils.UUIDtoName(unknown));
    }

    @Test
    public void classesAreNamedByTheirMajorClass() throws Exception
    {
        // A known major class gives its name and null gives "unknown". A value with no named major
        // class falls back to BluetoothClass.toString.
        assertEquals("Audio/Video", BluetoothUtils.classtoName(bluetoothClass(0x200404)));
        assertEquals("unknown", BluetoothUtils.classtoName(null));
        assertEquals(bluetoothClass(0x0900).toString(), BluetoothUtils.classtoName(bluetoothClass(0x0900)));
    }

    @Test
    public void typesAreNamed()
    {
        assertEquals("DEVICE_TYPE_LE", BluetoothUtils.typeToString(BluetoothDevice.DEVICE_TYPE_LE));
        assertEquals("DEVICE_TYPE_UNKNOWN", BluetoothUtils.typeToString(BluetoothDevice.DEVICE_TYPE_UNKNOWN));
    }
}
