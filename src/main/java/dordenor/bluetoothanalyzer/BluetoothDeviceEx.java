/*
 * Wraps a discovered device with its signal strength, an optional LE scan result and an operation
 * code. Wrappers sort by signal strength and match by hardware address.
 */
package dordenor.bluetoothanalyzer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public class BluetoothDeviceEx implements Comparable<BluetoothDeviceEx>
{
	/**
	 * Operation codes held in mOperation; both constructors leave a new wrapper at OPERATION_NONE.
	 */
	public static final int OPERATION_NONE = 0;
	public static final int OPERATION_SDP = 1;
	public static final int OPERATION_SCAN = 2;
	public static final int OPERATION_TRACK = 3;
	
	int mRssi;
	BluetoothDevice mDevice;
	ScanResult mScanRes;
	int mOperation;

	public BluetoothDeviceEx(BluetoothDevice device, int rssi) 
	{
		super();
		this.mDevice = device;
		this.mRssi = rssi;
		this.mOperation = OPERATION_NONE;
	}
	
	public BluetoothDeviceEx(ScanResult result)
	{
		this.mDevice = result.getDevice();
		this.mRssi = result.getRssi();
		this.mScanRes = result;
	}
	
	public int getRssi() 
	{
		return mRssi;
	}

	public BluetoothDevice getDevice() 
	{
		return mDevice;
	}
	
	public ScanResult getScanResult()
	{
		return mScanRes;		
	}
	
	public void setScanResult(ScanResult res)
	{
		mScanRes = res;
	}

	@Override
	public int compareTo(BluetoothDeviceEx device) {
		// Sorts the strongest signal first: with this at -40 and device at -70 the result is -30,
		// so this comes first.
		return device.getRssi() - this.mRssi;
	}
	
	public int getOperation()
	{
		return this.mOperation;
	}
	
	public void setOperation(int op)
	{
		this.mOperation = op;
	}
	
	@Override
	public boolean equals (Object device)
	{
		// Two wrappers match when their devices share an address; the argument must be a
		// BluetoothDeviceEx.
		return this.mDevice.getAddress().equals(((BluetoothDeviceEx)device).getDevice().getAddress());
	}
	
}
