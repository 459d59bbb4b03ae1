/*
 * Shows the details of one device chosen from a list. update stores the list, setIndex picks the
 * entry, and onCreateView writes that entry's name, address, class, type and UUIDs into the text
 * views of the device layout. Both calls must come before the view is created, because
 * onCreateView indexes the list without a check.
 */
package dordenor.bluetoothanalyzer;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class DeviceFragment extends PlaceholderFragment 
{
	List<BluetoothDeviceEx> mDevices;
	long mIndex;
	
	@Override
	public void update(List<BluetoothDeviceEx> devices, int state)
	{
		// Keeps the caller's list reference rather than a copy, so changes to that list appear the
		// next time the view is created.
		this.mDevices = devices;
	}
	
	public void setIndex(long index)
	{
		this.mIndex = index;
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_device, container, false);
		
		TextView textName = (TextView) rootView.findViewById(R.id.text_name);
		TextView textAddress = (TextView) rootView.findViewById(R.id.text_mac);
		TextView textCategory = (TextView) rootView.findViewById(R.id.text_category);
		TextView textType = (TextView) rootView.findViewById(R.id.text_type);
		TextView textStatus = (TextView) rootView.findViewById(R.id.text_status);
		TextView textRSSI = (TextView) rootView.findViewById(R.id.text_RSSI);
		TextView textUUIDs = (TextView) rootView.findViewById(R.id.text_uuids);
		
		// mIndex is narrowed to int for the lookup and must be a valid position in the list.
		BluetoothDevice device = mDevices.get((int) this.mIndex).getDevice();
		
		// When the device is null, every text view keeps its inflated content.
		if (device != null)
		{
			// String concatenation turns a null name into "null", and Arrays.toString likewise
			// gives "null" for a null UUID array.
			textName.setText("Name: " + device.getName());
			textAddress.setText("Address: " + device.getAddress());
			textCategory.setText("Category: " + BluetoothUtils.classtoName(device.getBluetoothClass()));
			textType.setText("Type: " + BluetoothUtils.typeToString(device.getType()));
			textStatus.setText("Status: unknown");
			textUUIDs.setText("UUIDs: " + Arrays.toString(device.getUuids()));
		}
		
		return rootView;
	}
}
