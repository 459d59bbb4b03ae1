/*
 * Decodes one advertising field, laid out as a length byte, a type byte and payload bytes, into a
 * readable name and value. The constructor splits the bytes. getType looks the type up in a static
 * name table. getData picks a decoder by type, after checking the payload against minDataLength so
 * that reads at fixed offsets stay in range. Multi-byte values are stored little-endian and
 * printed most significant byte first, and known 16-bit service and appearance values get a name
 * from the other two tables.
 */
package dordenor.bluetoothanalyzer;

import java.util.Arrays;
import java.util.HashMap;

public class AdvDataField {

	/**
	 * AD type code to display name; 0x16, 0x20 and 0x21 share one name and differ only in the UUID
	 * width getData reads.
	 */
	private static final HashMap<Integer, String> DataType = new HashMap<Integer, String>();
	/**
	 * 16-bit service UUID to service name, consulted by getUUID only for types 2 and 3.
	 */
	private static final HashMap<Integer, String> GattService;
	/**
	 * Appearance value to device category, consulted for type 0x19.
	 */
	private static final HashMap<Integer, String> AppareanceID;
	
	private int len;
	private int type;
	private byte[] data;
	
	public AdvDataField(byte[] field)
	{
		// Only a field with at least one payload byte is parsed; a shorter one keeps type 0 and
		// null data, so getData returns an empty string and getType shows "00 ".
		if (field.length > 2)
		{
			len = field[0]&0xFF;
			type = field[1]&0xFF;
			data = Arrays.copyOfRange(field, 2, field.length);
		}
	}
	
	/**
	 * Upper-case hex bytes, each followed by a space, e.g. {0x0F, 0x18} gives "0F 18 "; empty when
	 * there is no payload.
	 */
	public String getRawData()
	{
		String raw = "";
		if (data != null)
		{
			for (int i = 0 ; i < data.length ; i++)
				raw += String.format("%02X ", data[i]);
		}
		return raw;
	}
	
	public String getRawType()
	{
		return String.format("%02X ", type);
	}
	
	/**
	 * Formats a little-endian UUID of size 16, 32 or 128 bits; any other size returns an empty
	 * string. Bytes come from the argument, but the service-name lookup depends on this field's
	 * own type.
	 */
	public String getUUID(byte[] data, int size)
	{
		String d = "";
		// Cases fall through: little-endian bytes are printed most significant first
		switch (size)
		{
			// After the 32 and 16 cases append bytes 3 to 0, the 128-bit form has groups of 4, 2,
			// 2, 2 and 6 bytes, the usual 8-4-4-4-12 hex layout.
			case 128:
				d += String.format("%02x", data[15]) + String.format("%02x", data[14]) + String.format("%02x", data[13]) + String.format("%02x", data[12])
				 + "-" 
				 + String.format("%02x", data[11]) + String.format("%02x", data[10]) 
				 + "-"
				 + String.format("%02x", data[9]) + String.format("%02x", data[8]) 
				 + "-"
				 + String.format("%02x", data[7]) + String.format("%02x", data[6]) 
				 + "-"
				 + String.format("%02x", data[5]) + String.format("%02x", data[4]);
			case 32:
				d += String.format("%02x", data[3]) + String.format("%02x", data[2]);
			case 16:
				d += String.format("%02x", data[1]) + String.format("%02x", data[0]);
				// For example, bytes 0F 18 in a type 3 field print as "180f (Battery Service)".
				if (type == 2 || type == 3)
				{
					int gatt = ((data[1]&0xFF) << 8) + (data[0]&0xFF);
					if (GattService.get(gatt) != null)
						d += " (" + GattService.get(gatt) + ")";
				}
				break;
		}
		return d;
	}
	
	/**
	 * Gives the smallest payload each decoder in getData indexes into. For service data it also
	 * gives the count of UUID bytes before the value. Types not listed need no fixed bytes.
	 */
	private static int minDataLength(int type)
	{
		switch (type)
		{
			case 0x1:
				return 1;
			case 0x16:
			case 0x19:
				return 2;
			case 0x12:
			case 0x20:
				return 4;
			case 0x21:
				return 16;
			default:
				return 0;
		}
	}
	
	public String getData()
	{
		String d = "";
		// A payload that is too short falls back to raw hex instead of indexing past its end, e.g.
		// a 0x12 field with only 3 bytes.
		if (data == null || data.length < minDataLength(type))
			return getRawData();
		switch (type)
		{
			case 0x1:
				// Each set bit of the first flag byte adds a name, e.g. 0x06 gives
				// "GeneralDiscoverable;EDRNotSupported;".
				if ((data[0]&0x1) != 0)
					d += "LimitedDiscoverable;";
				if ((data[0]&0x2) != 0)
					d += "GeneralDiscoverable;";
				if ((data[0]&0x4) != 0)
					d += "EDRNotSupported;";
				if ((data[0]&0x8) != 0)
					d += "EDRControllerSupported;";
				if ((data[0]&0x10) != 0)
					d += "EDRHostSupported;";
				break;
			case 0x2:
			case 0x3:
				// Steps over the payload one UUID at a time, here and in the 32- and 128-bit loops
				// below. If the length is not a multiple of the UUID size, copyOfRange pads the
				// last slice with zero bytes.
				for (int i = 0 ; i < data.length ; i += 2)
				{
					d += getUUID(Arrays.copyOfRange(data, i, i + 2), 16) + ";";
				}
				break;
			case 0x4:	
			case 0x5:
				for (int i = 0 ; i < data.length ; i += 4)
				{
					d += getUUID(Arrays.copyOfRange(data, i, i + 4), 32) + ";";
				}
				break;
			case 0x6:
			case 0x7:
				for (int i = 0 ; i < data.length ; i += 16)
				{
					d += getUUID(Arrays.copyOfRange(data, i, i + 16), 128) + ";";
				}
				break;
			case 0x8:
			case 0x9:
				for (int i = 0 ; i < data.length ; i ++)
				{
					// Each byte becomes one char.
					d +=(char)data[i];
				}
				break;
			case 0x12:
				// Both interval bounds are little-endian counts of 1.25 ms, e.g. payload 06 00 0C
				// 00 gives "7.5ms - 15.0ms".
				double min = ((data[1]&0xFF) << 8) + (data[0]&0xFF);
				min *= 1.25;
				double max = ((data[3]&0xFF) << 8) + (data[2]&0xFF);
				max *= 1.25;
				d += min + "ms" + " - " + max + "ms";
				break;
			case 0x21:
				// The service data cases fall through as in getUUID: 0x21 prints a 128-bit UUID,
				// 0x20 a 32-bit one and 0x16 a 16-bit one, each most significant byte first and
				// without dashes.
				d += String.format("%02X", data[15]) + String.format("%02X", data[14]) + String.format("%02X", data[13]) + String.format("%02X", data[12]) + String.format("%02X", data[11]) + String.format("%02X", data[10]) + String.format("%02X", data[9]) + String.format("%02X", data[8]) + String.format("%02X", data[7]) + String.format("%02X", data[6]) + String.format("%02X", data[5]) + String.format("%02X", data[4]);
			case 0x20:
				d += String.format("%02X", data[3]) + String.format("%02X", data[2]);
			case 0x16:
				d += String.format("%02X", data[1]) + String.format("%02X", data[0]) + " = ";
				// The service value starts where minDataLength says the UUID ends, e.g. type 0x16
				// with payload 0F 18 64 prints "180F = 64 ".
				for (int i = minDataLength(type) ; i < data.length ; i++)
					d += String.format("%02X ", data[i]);
				break;
			case 0x19:
				// Appearance is little-endian and printed in lower-case hex, e.g. C1 00 gives
				// "00c1 (Watch: Sports)".
				d += String.format("%02x", data[1]) + String.format("%02x", data[0]);
				int val = ((data[1]&0xFF) << 8) + (data[0]&0xFF);
				if (AppareanceID.get(val) != null)
					d += " (" + AppareanceID.get(val) + ")";
				break;
			default: 				
				// Types without a decoder, such as Tx Power Level (0x0a) or manufacturer data
				// (0xff), show as raw hex.
				d += getRawData();
				break;
		}
		return d;
	}
	
	public String getType()
	{
		// An unknown type code shows as its hex byte followed by a space.
		String t = DataType.get(type);
		if (t == null)
			t = getRawType();
		
		return t;
	}
	
	public String toString()
	{
		return getType() + ": " + getData();
	}
	
	static 
	{
		DataType.put(0x01,"Flags");
		DataType.put(0x02,"Incomplete 16-bit Service Class UUID");
		DataType.put(0x03,"Complete 16-bit Service Class UUID");
		DataType.put(0x04,"Incomplete 32-bit Service Class UUID");
		DataType.put(0x05,"Complete 32-bit Service Class UUID");
		DataType.put(0x06,"Incomplete 128-bit Service Class UUID");
		DataType.put(0x07,"Complete 128-bit Service Class UUID");
		DataType.put(0x08,"Shortened Local Name");
		DataType.put(0x09,"Complete Local Name");
		DataType.put(0x0a,"Tx Power Level");
		DataType.put(0x0b,"UNDEF");
		DataType.put(0x0c,"UNDEF");
		DataType.put(0x0d,"Class of Device");
		DataType.put(0x0e,"Simple Pairing Hash C");
		DataType.put(0x0f,"Simple Pairing Randomizer R");
		DataType.put(0x10,"Device ID");
		DataType.put(0x11,"Security Manager Out of Band Flags");
		DataType.put(0x12,"Slave Connection Interval Range");
		DataType.put(0x14,"List of 16-bit Service Solicitation UUIDs");
		DataType.put(0x1f,"List of 32-bit Service Solicitation UUIDs");
		DataType.put(0x15,"List of 128-bit Service Solicitation UUIDs");
		DataType.put(0x16,"Service Data UUID");
		DataType.put(0x20,"Service Data UUID");
		DataType.put(0x21,"Service Data UUID");
		DataType.put(0x22,"\u200bLE Secure Connections Confirmation Value");
		DataType.put(0x23,"LE Secure Connections Random Value");
		DataType.put(0x17,"Public Target Address");
		DataType.put(0x18,"Random Target Address");
		DataType.put(0x19,"Appearance");
		DataType.put(0x1a,"Advertising Interval");
		DataType.put(0x1b,"LE Bluetooth Device Address");
		DataType.put(0x1c,"LE Role");
		DataType.put(0x1d,"\u200bSimple Pairing Hash C-256");
		DataType.put(0x1e,"\u200bSimple Pairing Randomizer R-256");
		DataType.put(0x3d,"\u200b3D Information Data");
		DataType.put(0xff,"Manufacturer Specific Data");
	}
	
	static
	{
		// Keys are the int that getUUID builds from the two little-endian bytes, so they are
		// written here most significant digit first.
		GattService = new HashMap<Integer, String>();
		GattService.put(0x1811,"Alert Notification Service");
		GattService.put(0x180f,"Battery Service");
		GattService.put(0x1810,"Blood Pressure");
		GattService.put(0x181b,"Body Composition");
		GattService.put(0x181e,"Bond Management");
		GattService.put(0x181f,"Continuous Glucose Monitor");
		GattService.put(0x1805,"Current Time Service");
		GattService.put(0x1818,"Cycling Power");
		GattService.put(0x1816,"Cycling Speed and Cadence");
		GattService.put(0x180A,"Device Information");
		GattService.put(0x181A,"Environmental Sensing");
		GattService.put(0x1800,"Generic Access");
		GattService.put(0x1801,"Generic Attribute");
		GattService.put(0x1808,"Glucose");
		GattService.put(0x1809,"Health Thermometer");
		GattService.put(0x180D,"Heart Rate");
		GattService.put(0x1812,"Human Interface Device");
		GattService.put(0x1802,"Immediate Alert");
		GattService.put(0x1821,"Indoor Positioning");
		GattService.put(0x1820,"Internet Protocol Support");
		GattService.put(0x1803,"Link Loss");
		GattService.put(0x1819,"Location and Navigation");
		GattService.put(0x1807,"Next DST Change Service");
		GattService.put(0x180E,"Phone Alert Status Service");
		GattService.put(0x1806,"Reference Time Update Serv");
		GattService.put(0x1814,"Running Speed and Cadence");
		GattService.put(0x1813,"Scan Parameters");
		GattService.put(0x1804,"Tx Power");
		GattService.put(0x181C,"User Data");
		GattService.put(0x181D,"Weight Scale");
		
	}
	
	static
	{
		// Keys are the int built from the two little-endian payload bytes in getData's 0x19 case.
		AppareanceID = new HashMap<Integer, String>();
		AppareanceID.put(0x0000, "Unknown");
		AppareanceID.put(0x0040, "Generic Phone");
		AppareanceID.put(0x0080, "Generic Computer");
		AppareanceID.put(0x00C0, "Generic Watch");
		AppareanceID.put(0x00C1, "Watch: Sports");
		AppareanceID.put(0x0100, "Generic Clock");
		AppareanceID.put(0x0140, "Generic Display");
		AppareanceID.put(0x0180, "Generic Remote Control");
		AppareanceID.put(0x01C0, "Generic Eye-glasses");
		AppareanceID.put(0x0200, "Generic Tag");
		AppareanceID.put(0x0240, "Generic Keyring");
		AppareanceID.put(0x0280, "Generic Media Player");
		AppareanceID.put(0x02C0, "Generic Barcode Scanner");
		AppareanceID.put(0x0300, "Generic Thermometer");
		AppareanceID.put(0x0301, "Thermometer: Ear");
		AppareanceID.put(0x0340, "Generic Heart rate Sensor");
		AppareanceID.put(0x0341, "Heart Rate Sensor: Heart Rate Belt");
		AppareanceID.put(0x0380, "Generic Blood Pressure");
		AppareanceID.put(0x0381, "Blood Pressure: Arm");
		AppareanceID.put(0x0382, "Blood Pressure: Wrist");
		AppareanceID.put(0x03C0, "Human Interface Device");
		AppareanceID.put(0x03C1, "Keyboard");
		AppareanceID.put(0x03C2, "Mouse");
		AppareanceID.put(0x03C3, "Joystick");
		AppareanceID.put(0x03C4, "Gamepad");
		AppareanceID.put(0x03C5, "Digitizer Tablet");
		AppareanceID.put(0x03C6, "Card Reader");
		AppareanceID.put(0x03C7, "Digital Pen");
		AppareanceID.put(0x03C8, "Barcode Scanner");
		AppareanceID.put(0x0400, "Generic Glucose Meter");
		AppareanceID.put(0x0440, "Generic: Running Walking Sensor");
		AppareanceID.put(0x0441, "Running Walking Sensor: In-Shoe");
		AppareanceID.put(0x0442, "Running Walking Sensor: On-Shoe");
		AppareanceID.put(0x0443, "Running Walking Sensor: On-Hip");
		AppareanceID.put(0x0480, "Generic: Cycling");
		AppareanceID.put(0x0481, "Cycling: Cycling Computer");
		AppareanceID.put(0x0482, "Cycling: Speed Sensor");
		AppareanceID.put(0x0483, "Cycling: Cadence Sensor");
		AppareanceID.put(0x0484, "Cycling: Power Sensor");
		AppareanceID.put(0x0485, "Cycling: Speed and Cadence Sensor");
		AppareanceID.put(0x0C40, "Generic: Pulse Oximeter");
		AppareanceID.put(0x0C41, "Fingertip \tPulse Oximeter");
		AppareanceID.put(0x0C42, "Wrist Worn \tPulse Oximeter");
		AppareanceID.put(0x0C80, "Generic: Weight Scale");
		AppareanceID.put(0x1440, "Generic: Outdoor Sports");
		AppareanceID.put(0x1441, "Location Display Device");
		AppareanceID.put(0x1442, "Location and Navigation Display Device");
		AppareanceID.put(0x1443, "Location Pod");
		AppareanceID.put(0x1444, "Location and Navigation Pod");
	}
}
