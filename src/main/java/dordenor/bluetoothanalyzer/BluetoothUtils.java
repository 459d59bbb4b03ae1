/*
 * Turns Bluetooth values reported by the platform into display text: device type constants,
 * service UUIDs, device classes and the bytes of a scan record. Each conversion is a static method
 * that reads from lookup tables filled once when the class loads. A value missing from a table
 * falls back to the platform's own string form.
 */
package dordenor.bluetoothanalyzer;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class BluetoothUtils {

	/**
	 * Each key is a single service-class bit.
	 */
	private static final HashMap<Long, String> MajorServiceClass = new HashMap<Long, String>();
	/**
	 * Keyed by the masked major device class value that BluetoothClass.getMajorDeviceClass
	 * returns.
	 */
	private static final HashMap<Integer, String> MajorDeviceClass;
	/**
	 * Keyed by the 16-bit short form of a service UUID. The keys are Longs because UUIDtoName
	 * looks up a boxed long, and an Integer key would never match.
	 */
	private static final HashMap<Long, String> Services;
	/**
	 * AD type codes to names, with Long keys.
	 */
	private static final HashMap<Long, String> DataType;
	
	static 
	{
		MajorServiceClass.put(new Long(0x2000),"Limited Discoverable Mode");
		MajorServiceClass.put(new Long(0x10000),"Positioning");
		MajorServiceClass.put(new Long(0x20000),"Networking ");
		MajorServiceClass.put(new Long(0x40000),"Rendering");
		MajorServiceClass.put(new Long(0x80000),"Capturing");
		MajorServiceClass.put(new Long(0x100000),"Object Transfer");
		MajorServiceClass.put(new Long(0x200000),"Audio");
		MajorServiceClass.put(new Long(0x400000),"Telephony");
		MajorServiceClass.put(new Long(0x800000),"Information");
	}
	
	static 
	{
		MajorDeviceClass = new HashMap<Integer, String>();
		MajorDeviceClass.put(	0x0100,	"Computer"	);
		MajorDeviceClass.put(	0x0200,	"Phone"	);
		MajorDeviceClass.put(	0x0300,	"LAN "	);
		MajorDeviceClass.put(	0x0400,	"Audio/Video"	);
		MajorDeviceClass.put(	0x0500,	"Peripheral"	);
		MajorDeviceClass.put(	0x0600,	"Imaging"	);
		MajorDeviceClass.put(	0x0700,	"Wearable"	);
		MajorDeviceClass.put(	0x0800,	"Toy"	);
		MajorDeviceClass.put(	0x0,"Misc"	);
		MajorDeviceClass.put(	0x1F00,	"Uncategorized"	);
	}
	
	static 
	{
		Services = new HashMap<Long, String>();
		Services.put(new Long(0x1000),"SDP");
		Services.put(new Long(0x1101),"Serial Port");
		Services.put(new Long(0x1103),"Dialup Networking");
		Services.put(new Long(0x1105),"OBEX Object Push (OPP)");
		Services.put(new Long(0x1106),"OBEX File Transfer (FTP)");
		Services.put(new Long(0x1108),"Headset (HSP)");
		Services.put(new Long(0x110a),"Audio Source (A2DP)");
		Services.put(new Long(0x110b),"Audio Sink (A2DP)");
		Services.put(new Long(0x110c),"Audio/Video remote control target (AVRCP)");
		Services.put(new Long(0x110e),"Audio/Video remote control (AVRCP)");
		Services.put(new Long(0x1112),"Headset Audio Gateway (HSP)");
		Services.put(new Long(0x1115),"Personal Area Networking (PANU)");
		Services.put(new Long(0x1116),"Personal Area Networking (NAP)");
		Services.put(new Long(0x111e),"Handsfree (HFP)");
		Services.put(new Long(0x111f),"Handsfree Audio Gateway (HFP)");
		Services.put(new Long(0x112d),"SIM Access (SAP)");
		Services.put(new Long(0x112e),"Phonebook Access - PCE (PBAP)");
		Services.put(new Long(0x112f),"Phonebook Access - PSE (PBAP)");
		Services.put(new Long(0x1130),"Phonebook Access (PBAP)");
		Services.put(new Long(0x1118),"Basic Direct Printing (BPP)");
		Services.put(new Long(0x1119),"Basic Reference Printing (BPP)");
		Services.put(new Long(0x111a),"Basic Imaging Profile (BIP)");
		Services.put(new Long(0x111b),"Basic Imaging Responder (BIP)");
		Services.put(new Long(0x111c),"Basic Imaging Auto Archive (BIP)");
		Services.put(new Long(0x111d),"Basic Imaging Ref Obj (BIP)");
		Services.put(new Long(0x1132),"Message Access Server (MAP)");
		Services.put(new Long(0x1133),"Message Notification Server (MAP)");
		Services.put(new Long(0x1134),"Message Access Profile (MAP)");
		Services.put(new Long(0x1124),"Human Interface Device (HID)");
		Services.put(new Long(0x1401),"Health Device Source (HDP)");
		Services.put(new Long(0x1402),"Health Device Sink (HDP)");
	}
	
	static 
	{
		DataType = new HashMap<Long, String>();
		DataType.put(new Long(0x0) ,"Flags");
		DataType.put(new Long(0x2) ,"Incomplete 16-bit Service Class UUID");
		DataType.put(new Long(0x3) ,"Complete 16-bit Service Class UUID");
		DataType.put(new Long(0x4) ,"Incomplete 32-bit Service Class UUID");
		DataType.put(new Long(0x5) ,"Complete 32-bit Service Class UUID");
		DataType.put(new Long(0x6) ,"Incomplete 128-bit Service Class UUID");
		DataType.put(new Long(0x7) ,"Complete 128-bit Service Class UUID");
		DataType.put(new Long(0x8) ,"Shortened Local Name");
		DataType.put(new Long(0x9) ,"Complete Local Name");
		DataType.put(new Long(0xa) ,"Tx Power Level");
		DataType.put(new Long(0xb) ,"UNDEF");
		DataType.put(new Long(0xc) ,"UNDEF");
		DataType.put(new Long(0xd) ,"Class of Device");
		DataType.put(new Long(0xe) ,"Simple Pairing Hash C");
		DataType.put(new Long(0xf) ,"Simple Pairing Randomizer R");
	}
	
	
	/**
	 * Any value other than the three platform device-type constants maps to DEVICE_TYPE_UNKNOWN.
	 */
	public static String typeToString(int type)
	{
		String s;
		switch (type)
		{
			case BluetoothDevice.DEVICE_TYPE_CLASSIC:
				s = "DEVICE_TYPE_CLASSIC";
				break;
			case BluetoothDevice.DEVICE_TYPE_LE:
				s = "DEVICE_TYPE_LE";
				break;
			case BluetoothDevice.DEVICE_TYPE_DUAL:
				s = "DEVICE_TYPE_DUAL";
				break;
			default:
				s = "DEVICE_TYPE_UNKNOWN";
			
		}
		return s;
	}
	
	public static String UUIDtoName (UUID uuid)
	{
		// The top 32 bits of a base-form UUID hold its short value:
		// 0000110b-0000-1000-8000-00805f9b34fb shifts to 0x110b and names "Audio Sink (A2DP)". A
		// UUID not in the table returns its full string.
		String name = Services.get(uuid.getMostSignificantBits()>>32);
		if (name == null)
		{
			name = uuid.toString();
		}
		return name;
	}

	/**
	 * A null class reads "unknown"; a major class not in the table falls back to the class's own
	 * toString.
	 */
	public static String classtoName (BluetoothClass bclass)
	{
		String name;
		if (bclass == null)
			name = "unknown";
		else
		{
			name = MajorDeviceClass.get(bclass.getMajorDeviceClass());
			if (name == null)
			{
				name = bclass.toString();
			}
		}
		return name;
	}
	
	/**
	 * Describes one field slice by its size and its second byte, e.g. {0x02, 0x01} gives "2 1"; a
	 * slice of one byte or less reports 0 for the second.
	 */
	private static String advdata(byte[] b)
	{
		String text = "" + b.length;
		Long i = new Long(b.length > 1 ? b[1]&0xFF : 0);
		return text + " " + i;
	}
	
	public static String scanToText (ScanRecord record)
	{
		String text = "";
		// Walks the record field by field: each step skips the length byte plus that many bytes,
		// and a zero length byte or the end of the array stops the walk. Each slice starts at the
		// length byte and holds len bytes, so advdata sees the type byte second; e.g. record 02 01
		// 06 yields "2 1".
		for (int i = 0 ; i < record.getBytes().length && record.getBytes()[i] != 0; i += (record.getBytes()[i]&0xFF) + 1)
			text += advdata(Arrays.copyOfRange(record.getBytes(), i, i + (record.getBytes()[i]&0xFF))) + "\n";
		return text;
		
	}
	
}
