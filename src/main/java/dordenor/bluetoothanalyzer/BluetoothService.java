/*
 * Runs a bound, sticky Android service that drives the device's Bluetooth radio through a
 * hierarchical state machine and keeps the lists of devices and scan results that callers read.
 * Public methods such as scan, track, pair and startScan only post commands to the machine, and
 * the broadcast receiver and LE scan callback turn system events into machine events. States start
 * classic discovery, SDP, bonding or LE scans, and return to the enabled state when done. RSSIMap,
 * mDevices, mDeviceList and mScans are filled from those events. Every state or list change is
 * announced with a STATE_CHANGE_EVENT or DEVICES_CHANGE_EVENT broadcast so that clients re-query.
 */
package dordenor.bluetoothanalyzer;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothService extends Service
{
  /**
   * Codes returned by getState, one per state machine state, mapped in getBTState.
   */
  public final static int STATE_OFF=0;
  public final static int STATE_DISCOVERING=1;
  public final static int STATE_TRACKING=2;
  public final static int STATE_IDLE=3;
  public final static int STATE_SDP=4;
  public final static int STATE_ENABLING=5;
  public final static int STATE_PAIRING=6;
  public final static int STATE_SCANNING=7;

  /**
   * Broadcast actions carrying no extras: receivers must call back into the service to read the
   * new state or device list.
   */
  public final static String DEVICES_CHANGE_EVENT="dordenor.bluetoothanalyzer.DEVICES_CHANGE_EVENT";
  public final static String STATE_CHANGE_EVENT="dordenor.bluetoothanalyzer.STATE_CHANGE_EVENT";

  private static final boolean mAutofetch=false;
  private BluetoothAdapter mBluetoothAdapter;
  private BluetoothStateMachine mBluetoothStateMachine;

  /**
   * Only written by the ACTION_UUID branch of the receiver; getState reports the state machine
   * instead.
   */
  private int mState;
  private BluetoothDevice mTrackedDevice;
  private BluetoothDevice mSDPDevice;
  /**
   * Device type that isShown filters on; starts as DEVICE_TYPE_DUAL, which shows every type, and
   * changes only through CMD_BT_FILTER_TYPE.
   */
  private int mFilterType;

  public BluetoothService()
  {

  }

  /**
   * Binder for clients in the same process, which get the service object directly and call its
   * public methods.
   */
  public class LocalBinder extends Binder
  {
    BluetoothService getService()
    {
      return BluetoothService.this;
    }
  }

  @Override
  public void onCreate()
  {
    IntentFilter filter;
    mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
    mBluetoothStateMachine=new BluetoothStateMachine(this);
    mDevices2fetch.clear();
    filter=new IntentFilter(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED );
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
    filter.addAction(BluetoothDevice.ACTION_UUID);
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    registerReceiver(mReceiver, filter);
    // Picks the starting state from the adapter's current state, because no ACTION_STATE_CHANGED
    // arrives for a radio that is already on or off.
    switch(mBluetoothAdapter.getState())
    {
      case BluetoothAdapter.STATE_DISCONNECTED:
      case BluetoothAdapter.STATE_CONNECTING:
      case BluetoothAdapter.STATE_CONNECTED:
      case BluetoothAdapter.STATE_DISCONNECTING:
      case BluetoothAdapter.STATE_ON:
        mBluetoothStateMachine.setInitialState(mBluetoothStateMachine.mEnabledState);
        // Queued before start(), so the first message the enabled state handles loads the bonded
        // devices into mDevices.
        mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.CMD_BT_FLUSH);
        break;
      case BluetoothAdapter.STATE_TURNING_OFF:
      case BluetoothAdapter.STATE_OFF:
      case BluetoothAdapter.STATE_TURNING_ON:
      default:
        mBluetoothStateMachine.setInitialState(mBluetoothStateMachine.mDisabledState);
        break;
    }
    mFilterType=BluetoothDevice.DEVICE_TYPE_DUAL;
    // The initial state must be set before start(); the constructor's choice of the disabled state
    // is overridden just above.
    mBluetoothStateMachine.start();
  }

  @Override
  public void onDestroy()
  {
    unregisterReceiver(mReceiver);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startid)
  {
    Toast.makeText(this, "Bluetooth Service Started", Toast.LENGTH_SHORT).show();
    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return mBinder;
  }

  private final IBinder mBinder=new LocalBinder();
  /**
   * Turns system Bluetooth broadcasts into state machine events and keeps RSSIMap up to date.
   */
  private final BroadcastReceiver mReceiver=new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      String action=intent.getAction();
      if(BluetoothDevice.ACTION_FOUND.equals(action))
      {
        BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Short.MIN_VALUE marks a missing RSSI; negated to 32768 and masked to its low byte it is
        // stored as 0, so getRSSI then returns 0.
        int rssi=intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
        addBluetoothDevice(new BluetoothDeviceEx(device, rssi));
        // Stored as a positive value in the low byte, with the miss counter above bit 16 cleared:
        // an RSSI of -70 is stored as 70.
        rssi=-rssi;
        RSSIMap.put(device.getAddress().hashCode(), rssi&0xFF);
        mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.EVT_BT_DEV_FOUND, device);
      }
      else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
      {
        mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.EVT_BT_INQ);
        // Adds one miss to every entry at the start of an inquiry; a device found again is
        // overwritten with a fresh value, which clears the count.
        for(Map.Entry<Integer, Integer> entry : RSSIMap.entrySet())
          entry.setValue(entry.getValue()+65536);
      }
      else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
      {
        mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.EVT_BT_INQ_END);
        // Drops every device not seen during this inquiry: an entry stored as 70 becomes 65606 at
        // the start, and 65606>>16 is 1, so it is removed unless ACTION_FOUND rewrote it.
        ArrayList<Integer> remove=new ArrayList<Integer>(10);
        for(Map.Entry<Integer, Integer> entry : RSSIMap.entrySet())
          if((entry.getValue()>>16)>=1)
            remove.add(entry.getKey());
        for(Integer key : remove)
          RSSIMap.remove(key);
      }
      else if(BluetoothDevice.ACTION_UUID.equals(action))
      {
        BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        addDevice(device);
        // No UUIDs after the SDP callback counts as a failed query, and the SDP state retries it
        // once.
        if(device.getUuids()==null)
          mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.EVT_BT_SDP_FAILED);
        else
          mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.EVT_BT_SDP_END);
        mDevices2fetch.remove(device);
        if(device.getUuids()!=null)
          mState=STATE_IDLE;
        else
        {
          // A failed query is retried through fetchUUIDs only while mState is STATE_SDP with an
          // SDP device set; any other outcome sets mState to STATE_IDLE.
          if((mState==STATE_SDP)&&(mSDPDevice!=null))
            fetchUUIDs(device);
          else
            mState=STATE_IDLE;
        }
        fetchDevices();
        sendStateChangeBroadcast();
      }
      else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
      {
        // Only the final ON and OFF states become events; the turning states are ignored.
        if(mBluetoothAdapter.getState()==BluetoothAdapter.STATE_OFF)
          mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.EVT_BT_DISABLED);
        else if(mBluetoothAdapter.getState()==BluetoothAdapter.STATE_ON)
          mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.EVT_BT_ENABLED);
      }
      else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
      {
        BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Sent for any device's bond change; the pairing state checks the bond state of its own
        // device.
        mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.EVT_BONDED, device);
      }
    }
  };

  // Last RSSI per device address hash; bits above 16 count inquiries the device was missed in
  private static HashMap<Integer, Integer> RSSIMap=new HashMap<Integer, Integer>();

  /**
   * Five working states are children of the enabled state, so a message a child does not handle
   * goes up to the enabled state, and a transition to the enabled state leaves the child.
   */
  public class BluetoothStateMachine extends StateMachine
  {
    public static final int BASE=0;
    public static final int EVT_BT_ENABLED=BASE+1;
    public static final int CMD_BT_ENABLE=BASE+2;
    public static final int CMD_BT_DISABLE=BASE+3;
    public static final int EVT_BT_DISABLED=BASE+4;
    public static final int CMD_BT_INQUIRY=BASE+5;
    public static final int CMD_BT_STOP_INQUIRY=BASE+6;
    public static final int CMD_BT_SDP=BASE+7;
    public static final int CMD_BT_STOP_SDP=BASE+8;
    public static final int CMD_BT_TRACK=BASE+9;
    public static final int EVT_BT_INQ_END=BASE+10;
    public static final int EVT_BT_SDP_END=BASE+11;
    public static final int EVT_BT_INQ=BASE+12;
    public static final int EVT_BT_SDP=BASE+13;
    public static final int CMD_BT_STOP_TRACK=BASE+14;
    public static final int EVT_BT_DEV_FOUND=BASE+15;
    public static final int EVT_BT_SDP_FAILED=BASE+16;
    public static final int CMD_BT_FILTER_TYPE=BASE+17;
    public static final int CMD_BT_FLUSH=BASE+18;
    public static final int CMD_BT_SCO=BASE+19;
    public static final int EVT_BONDED=BASE+20;
    public static final int CMD_BT_PAIR=BASE+21;
    public static final int CMD_BT_SCAN=BASE+22;
    public static final int EVT_BT_SCAN_RES=BASE+23;
    public static final int CMD_BT_STOP_SCAN=BASE+24;
    public static final int CMD_BT_STOP=BASE+25;

    /**
     * One instance of each state, so values set on a state, such as the SDP or tracked device,
     * stay in that object until set again.
     */
    private DisabledState mDisabledState=new DisabledState();
    private EnabledState mEnabledState=new EnabledState();
    private SDPState mSDPState=new SDPState();
    private InquiryState mInquiryState=new InquiryState();
    private TrackingState mTrackingState=new TrackingState();
    private PairingState mPairingState=new PairingState();
    private ScanState mScanState=new ScanState();
    /**
     * Whether SCO audio was last turned on; reset when Bluetooth turns off.
     */
    private boolean mSCO=false;

    /**
     * Radio off: only waits for the adapter to come on, or asks it to.
     */
    private class DisabledState extends State
    {
      @Override
      public void enter()
      {
        // mDevices is created lazily by addDevice, so it may still be null here.
        if(mDevices!=null)
          mDevices.clear();
        mDeviceList.clear();
        mSCO=false;
        sendStateChangeBroadcast();
      }

      @Override
      public void exit()
      {
        // Leaving the disabled state rebuilds mDevices from the bonded devices, since discovery
        // results were cleared on entry.
        addDevice(null);
      }

      @Override
      public boolean processMessage(Message msg)
      {
        switch(msg.what)
        {
          // Checks the adapter again because the event may be queued behind other messages.
          case EVT_BT_ENABLED:
            if(mBluetoothAdapter.isEnabled())
              transitionTo(mEnabledState);
            break;
          case CMD_BT_ENABLE:
            mBluetoothAdapter.enable();
            break;
        }
        return true;
      }
    }

    /**
     * Radio on and no operation running; dispatches commands to the child states and handles
     * settings that apply in any child.
     */
    private class EnabledState extends State
    {
      @Override
      public void enter()
      {
        sendStateChangeBroadcast();
      }

      @Override
      public boolean processMessage(Message msg)
      {
        switch(msg.what)
        {
          case EVT_BT_DISABLED:
            if(!mBluetoothAdapter.isEnabled())
              transitionTo(mDisabledState);
            break;
          case CMD_BT_DISABLE:
            mBluetoothAdapter.disable();
            break;
          // A null device is ignored and the machine stays in the enabled state.
          case CMD_BT_SDP:
          {
            BluetoothDevice dev=(BluetoothDevice) msg.obj;
            if(dev!=null)
            {
              mSDPState.setSDPDevice(dev);
              transitionTo(mSDPState);
            }
            break;
          }
          case CMD_BT_INQUIRY:
            transitionTo(mInquiryState);
            break;
          case CMD_BT_TRACK:
            mTrackingState.setTrackedDevice((BluetoothDevice) msg.obj);
            transitionTo(mTrackingState);
            break;
          case CMD_BT_FILTER_TYPE:
            // Deliberately falls through into the flush, so a new filter type is applied at once
            // by rebuilding the list: with DEVICE_TYPE_LE, newly added classic devices are left
            // out and LE and dual devices kept.
            mFilterType=(Integer) msg.obj;
          case CMD_BT_FLUSH:
            // Passing null clears mDevices and reloads the bonded devices.
            addDevice(null);
            sendDevicesChangeBroadcast();
            break;
          case CMD_BT_SCO:
          {
            boolean enable=(Boolean) msg.obj;
            mSCO=enable;
            AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if(enable)
            {
              // Audio mode is set to normal before SCO is turned on.
              am.setMode(AudioManager.MODE_NORMAL);
              am.setBluetoothScoOn(true);
              am.startBluetoothSco();
            }
            else
            {
              am.setBluetoothScoOn(false);
              am.stopBluetoothSco();
            }
            sendStateChangeBroadcast();
            break;
          }
          case CMD_BT_PAIR:
          {
            mPairingState.setPairDevice((BluetoothDevice) msg.obj);
            transitionTo(mPairingState);
            break;
          }
          // Without a device the scan runs until stopped; with one it ends as soon as that device
          // is seen.
          case CMD_BT_SCAN:
          {
            if(msg.obj!=null)
              mScanState.device=(BluetoothDevice) msg.obj;
            transitionTo(mScanState);
            break;
          }
          // Reached from child states that do not handle the stop; the transition leaves the
          // current child.
          case CMD_BT_STOP:
            transitionTo(mEnabledState);
            break;
        }
        return true;
      }
    }

    /**
     * Runs an SDP query for one device, giving up after a second failure.
     */
    private class SDPState extends State
    {
      private BluetoothDevice mDevice;
      private int failures;

      public SDPState()
      {
      }

      public void setSDPDevice(BluetoothDevice dev)
      {
        mDevice=dev;
        failures=0;
      }

      @Override
      public void enter()
      {
        mDevice.fetchUuidsWithSdp();
        sendStateChangeBroadcast();
      }

      @Override
      public boolean processMessage(Message msg)
      {
        switch(msg.what)
        {
          // The command is kept and replayed once the enabled state is reached, where it starts
          // the inquiry or tracking; the SDP query is abandoned.
          case CMD_BT_INQUIRY:
          case CMD_BT_TRACK:
            deferMessage(msg);
            transitionTo(mEnabledState);
            break;
          case CMD_BT_STOP_SDP:
          case EVT_BT_SDP:
            break;
          case EVT_BT_SDP_FAILED:
            // failures is reset by setSDPDevice; the first failure gives 1, which is below 2, so
            // the query is repeated, and the second ends the state.
            failures++;
            if(failures<2)
              mDevice.fetchUuidsWithSdp();
            else
              transitionTo(mEnabledState);
            break;
          case EVT_BT_SDP_END:
            transitionTo(mEnabledState);
            break;
          default:
            return false;
        }
        return true;
      }
    }

    /**
     * Follows one device, with LE scanning for LE devices and repeated classic discovery for the
     * others.
     */
    private class TrackingState extends State
    {
      private boolean stopped;
      private int age;
      private boolean found;
      private BluetoothDevice mTrackedDevice;
      private leScanCallback mcallback;

      public void setTrackedDevice(BluetoothDevice dev)
      {
        mTrackedDevice=dev;
        age=0;
      }

      @Override
      public void enter()
      {
        if(mTrackedDevice==null)
          transitionTo(mEnabledState);
        else
        {
          // LE devices are followed with a continuous LE scan; any other type uses classic
          // discovery, which this state restarts each time it ends.
          if(mTrackedDevice.getType()==BluetoothDevice.DEVICE_TYPE_LE)
          {
            mcallback=new leScanCallback();
            mBluetoothAdapter.getBluetoothLeScanner().startScan(mcallback);
          }
          else
          {
            // If discovery cannot start, the machine returns to the enabled state.
            if(!mBluetoothAdapter.startDiscovery())
              transitionTo(mEnabledState);
          }
          stopped=false;
          sendStateChangeBroadcast();
        }
      }

      @Override
      public void exit()
      {
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mcallback);
        mcallback=null;
      }

      @Override
      public boolean processMessage(Message msg)
      {
        boolean handled=true;
        switch(msg.what)
        {
          // Inquiry and SDP commands are deferred and then fall through to the stop path, so they
          // run once tracking has ended.
          case CMD_BT_INQUIRY:
          case CMD_BT_SDP:
            deferMessage(msg);
          case CMD_BT_STOP:
          case CMD_BT_STOP_TRACK:
            // While discovery runs, cancelling leads to EVT_BT_INQ_END, and stopped makes that
            // event leave the state; otherwise it leaves at once.
            if(mBluetoothAdapter.isDiscovering())
              mBluetoothAdapter.cancelDiscovery();
            else
              transitionTo(mEnabledState);
            stopped=true;
            break;
          // The tracked device is matched by address. On a match, the current discovery is
          // cancelled, which ends this round and leads to the next.
          case EVT_BT_DEV_FOUND:
          {
            BluetoothDevice dev=(BluetoothDevice) msg.obj;
            if((dev!=null)&&(mTrackedDevice!=null))
            {
              if(dev.getAddress().equals(mTrackedDevice.getAddress()))
              {
                found=true;
                sendDevicesChangeBroadcast();
                mBluetoothAdapter.cancelDiscovery();
              }
            }
            break;
          }
          // Each new inquiry round starts with the device not yet found.
          case EVT_BT_INQ:
            found=false;
            break;
          // A finished round starts the next one, so the tracked device is refreshed repeatedly.
          case EVT_BT_INQ_END:
            if(stopped)
              transitionTo(mEnabledState);
            mBluetoothAdapter.startDiscovery();
            break;
        }
        return handled;
      }
    }

    /**
     * Runs one classic discovery and records each device it finds.
     */
    private class InquiryState extends State
    {
      leScanCallback mcallback;

      @Override
      public void enter()
      {
        mcallback=new leScanCallback();
        // If discovery cannot start, the machine returns to the enabled state.
        if(!mBluetoothAdapter.startDiscovery())
          transitionTo(mEnabledState);
        sendStateChangeBroadcast();
      }

      @Override
      public void exit()
      {
        if(mBluetoothAdapter.isDiscovering())
          mBluetoothAdapter.cancelDiscovery();
      }

      @Override
      public boolean processMessage(Message msg)
      {
        boolean handled=true;
        switch(msg.what)
        {
          case EVT_BT_DEV_FOUND:
          {
            BluetoothDevice dev=(BluetoothDevice) msg.obj;
            if(dev!=null)
            {
              addDevice(dev);
              sendDevicesChangeBroadcast();
            }
            break;
          }
          // Cancels discovery so the inquiry ends. The command is deferred and replayed after the
          // return to the enabled state, which then starts the SDP query or tracking.
          case CMD_BT_SDP:
          case CMD_BT_TRACK:
            if(mBluetoothAdapter.isDiscovering())
              mBluetoothAdapter.cancelDiscovery();
            else
              transitionTo(mEnabledState);
            deferMessage(msg);
            break;
          case EVT_BT_INQ_END:
            transitionTo(mEnabledState);
            break;
          // Cancelling triggers EVT_BT_INQ_END, which leaves the state; when discovery is not
          // running, it leaves at once.
          case CMD_BT_STOP_INQUIRY:
            if(mBluetoothAdapter.isDiscovering())
              mBluetoothAdapter.cancelDiscovery();
            else
              transitionTo(mEnabledState);
            break;
          default:
            handled=false;
        }
        return handled;
      }
    }

    public BluetoothStateMachine(Context context)
    {
      // Uses the main looper, so messages are handled on the main thread, where the receiver also
      // runs.
      super("BluetoothStateMachine", Looper.getMainLooper());
      addState(mDisabledState);
      addState(mEnabledState);
      // Second argument is the parent state; every working state hangs under the enabled state.
      addState(mInquiryState, mEnabledState);
      addState(mSDPState, mEnabledState);
      addState(mTrackingState, mEnabledState);
      addState(mPairingState, mEnabledState);
      addState(mScanState, mEnabledState);
      setInitialState(mDisabledState);
    }

    /**
     * Maps the current state object to one of the STATE_ constants; an unmatched state reports
     * STATE_IDLE.
     */
    public int getBTState()
    {
      int ret=STATE_IDLE;
      if(getCurrentState()==mDisabledState)
        ret=STATE_OFF;
      else if(getCurrentState()==mEnabledState)
        ret=STATE_IDLE;
      else if(getCurrentState()==mInquiryState)
        ret=STATE_DISCOVERING;
      else if(getCurrentState()==mSDPState)
        ret=STATE_SDP;
      else if(getCurrentState()==mTrackingState)
        ret=STATE_TRACKING;
      else if(getCurrentState()==mPairingState)
        ret=STATE_PAIRING;
      else if(getCurrentState()==mScanState)
        ret=STATE_SCANNING;
      return ret;
    }

    /**
     * Bonds with one device and waits for the bond to finish or fail.
     */
    private class PairingState extends State
    {
      BluetoothDevice mDevice;

      public void setPairDevice(BluetoothDevice device)
      {
        mDevice=device;
      }

      @Override
      public void enter()
      {
        // Already bonded or no device: nothing is started and the machine stays in this state.
        if(mDevice==null)
          exit();
        else if(mDevice.getBondState()==BluetoothDevice.BOND_BONDED)
          exit();
        else
        {
          mDevice.createBond();
          sendStateChangeBroadcast();
        }
      }

      @Override
      public void exit()
      {
      }

      @Override
      public boolean processMessage(Message msg)
      {
        boolean handled=true;
        switch(msg.what)
        {
          // Commands wait until pairing has finished.
          case CMD_BT_INQUIRY:
          case CMD_BT_SDP:
          case CMD_BT_TRACK:
            deferMessage(msg);
            break;
          case EVT_BONDED:
            // Any state other than bonding, whether bonded or none, ends pairing.
            if(mDevice.getBondState()!=BluetoothDevice.BOND_BONDING)
              transitionTo(mEnabledState);
            break;
          default:
            handled=false;
        }
        return handled;
      }
    }

    /**
     * Runs an LE scan that records every result in mScans; it ends on a stop command or when the
     * target device in device is seen.
     */
    private class ScanState extends State
    {
      private leScanCallback mcallback;
      public BluetoothDevice device;

      @Override
      public void enter()
      {
        mcallback=new leScanCallback();
        sendStateChangeBroadcast();
        // The state change is broadcast before the scan starts.
        mBluetoothAdapter.getBluetoothLeScanner().startScan(mcallback);
      }

      @Override
      public void exit()
      {
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mcallback);
        device=null;
        mcallback=null;
      }

      @Override
      public boolean processMessage(Message msg)
      {
        boolean handled=true;
        switch(msg.what)
        {
          case EVT_BT_SCAN_RES:
          {
            ScanResult res=(ScanResult) msg.obj;
            addScan(res);
            sendDevicesChangeBroadcast();
            // With a target set, the first result from that address returns to the enabled state;
            // exit clears the target.
            if(device!=null)
            {
              if(res.getDevice().getAddress().equals(device.getAddress()))
                transitionTo(mEnabledState);
            }
            break;
          }
          case CMD_BT_STOP_SCAN:
            transitionTo(mEnabledState);
          default:
            handled=false;
        }
        return handled;
      }
    }
  }

  /**
   * Shared LE callback: each result updates RSSIMap and mDeviceList, then goes to the machine both
   * as a found device and as a scan result, for whichever state is active.
   */
  private class leScanCallback extends ScanCallback
  {
    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
      // Same encoding as for classic discovery: the RSSI is negated into the low byte and any miss
      // count is cleared.
      int rssi=-result.getRssi();
      RSSIMap.put(result.getDevice().getAddress().hashCode(), rssi&0xFF);
      mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.EVT_BT_DEV_FOUND, result.getDevice());
      addBluetoothDevice(new BluetoothDeviceEx(result));
      mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.EVT_BT_SCAN_RES, result);
    }
  }

//Internal data handling functions
  private ArrayList<ScanResult> mScans;
  private ArrayList<BluetoothDevice> mDevices;
  private ArrayList<BluetoothDevice> mDevices2fetch=new ArrayList<BluetoothDevice>();
  private ArrayList<BluetoothDeviceEx> mDeviceList=new ArrayList<BluetoothDeviceEx>();

  /**
   * Keeps one entry per device in mDeviceList, as judged by BluetoothDeviceEx equality, and keeps
   * the list sorted by that type's natural order.
   */
  private void addBluetoothDevice(BluetoothDeviceEx dev)
  {
    BluetoothDeviceEx old=null;
    if(mDeviceList.indexOf(dev)>=0)
      old=mDeviceList.get(mDeviceList.indexOf(dev));
    // A classic discovery entry has no scan result, so it takes over the scan result of the entry
    // it replaces.
    if((old!=null)&&(old.getScanResult()!=null)&&(dev.getScanResult()==null))
      dev.setScanResult(old.getScanResult());
    // The old entry is removed and the new one appended, then the whole list is re-sorted.
    mDeviceList.remove(dev);
    mDeviceList.add(dev);
    Collections.sort(mDeviceList);
  }

  /**
   * Returns a new list holding only the entries that pass the current type filter.
   */
  public ArrayList<BluetoothDeviceEx> getDeviceList()
  {
    ArrayList<BluetoothDeviceEx> list=new ArrayList<BluetoothDeviceEx>();
    for(BluetoothDeviceEx dev : mDeviceList)
      if(isShown(dev.getDevice()))
        list.add(dev);
    return list;
  }

  private boolean checkStatus()
  {
    return ((mBluetoothAdapter!=null)&&(mBluetoothAdapter.isEnabled()));
  }

  /**
   * Only requests the change; the enabled or disabled state follows from the adapter's
   * ACTION_STATE_CHANGED broadcast.
   */
  public void bluetoothEnable(boolean enable)
  {
    if(enable)
      mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.CMD_BT_ENABLE);
    else
      mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.CMD_BT_DISABLE);
  }

  public void pair(BluetoothDevice device)
  {
    mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.CMD_BT_PAIR, device);
  }

  public void setVisibility(Boolean onoff)
  {
  }

  public String getConnectionState()
  {
    mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
    mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.GATT);
    mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.GATT_SERVER);
    mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
    mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
    return "";
  }

  /**
   * Reported from the state machine's current state, not from mState.
   */
  public int getState()
  {
    return mBluetoothStateMachine.getBTState();
  }

  public void track(BluetoothDevice device)
  {
    mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.CMD_BT_TRACK, device);
  }

  public void untrack(BluetoothDevice device)
  {
    mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.CMD_BT_STOP_TRACK);
  }

  /**
   * Handled by the active child state or by the enabled state; it ends whatever is running.
   */
  public void stopAll()
  {
    mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.CMD_BT_STOP);
  }

  public void turnSCO(Boolean onoff)
  {
    mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.CMD_BT_SCO, onoff);
  }

  /**
   * Advertising results are only logged.
   */
  private final AdvertiseCallback advertiseCallback=new AdvertiseCallback()
  {
    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect)
    {
      Log.d("LOIC", "Advertisement successful");
    }

    @Override
    public void onStartFailure(int errorCode)
    {
      Log.d("LOIC", "Advertisement failed error code: "+errorCode);
    }
  };

  /**
   * Shows whether multiple advertisement is supported, then advertises connectable with the device
   * name and TX power whenever an LE advertiser is available, even if it is not supported.
   */
  public void startAdv()
  {
    if(mBluetoothAdapter.isMultipleAdvertisementSupported())
    {
      Log.d("LOIC", "Multiple advertising is supported.");
      Toast.makeText(this, "ADV SUPPORTED", Toast.LENGTH_LONG).show();
    }
    else
    {
      Toast.makeText(this, "ADV NOT SUPPORTED", Toast.LENGTH_LONG).show();
      Log.d("LOIC", "Multiple advertising NOT supported.");

    }
    BluetoothLeAdvertiser leAdvertiser=mBluetoothAdapter.getBluetoothLeAdvertiser();
    if(leAdvertiser!=null)
    {
      AdvertiseData.Builder dataBuilder=new AdvertiseData.Builder();
      dataBuilder.setIncludeDeviceName(true);
      dataBuilder.setIncludeTxPowerLevel(true);

      AdvertiseSettings.Builder settingsBuilder=new AdvertiseSettings.Builder();
      settingsBuilder.setConnectable(true);
      AdvertiseSettings settings=settingsBuilder.build();
      AdvertiseData data=dataBuilder.build();
      leAdvertiser.startAdvertising(settings, data, advertiseCallback);
    }
  }

  /**
   * Decodes the low byte of the RSSIMap entry back to a negative dBm value: a stored 70 returns
   * -70. Short.MIN_VALUE means the device is not in the map.
   */
  public int getRSSI(BluetoothDevice device)
  {
    int ret=Short.MIN_VALUE;
    Integer value=RSSIMap.get(device.getAddress().hashCode());
    if(value==null)
    {
      // An unpaired device that is not in RSSIMap is dropped from mDevices; bonded devices stay
      // listed.
      if(device.getBondState()!=device.BOND_BONDED)
        mDevices.remove(device);
      ret=Short.MIN_VALUE;
    }
    else
      ret=-(value&0xFF);
    return ret;
  }

  public void scan()
  {
    mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.CMD_BT_INQUIRY);
  }

  /**
   * Keeps one scan result per address in mScans, replacing the older result in place.
   */
  private void addScan(ScanResult res)
  {
    if(mScans==null)
      mScans=new ArrayList<ScanResult>();
    for(int x=0;x<mScans.size();x++)
    {
      if(res.getDevice().getAddress().equals(mScans.get(x).getDevice().getAddress()))
      {
        mScans.set(x, res);
        return;
      }
    }
    mScans.add(res);
  }

  /**
   * Adds or refreshes a device in mDevices by address; null instead clears the list and reloads it
   * from the adapter's bonded devices.
   */
  private void addDevice(BluetoothDevice dev)
  {
    boolean found=false;
    if(mDevices==null)
      mDevices=new ArrayList<BluetoothDevice>();
    if(dev!=null)
    {
      for(int x=0;x<mDevices.size();x++)
      {
        if(mDevices.get(x).getAddress().equals(dev.getAddress()))
        {
          // A device already listed is replaced even if it no longer passes the type filter.
          mDevices.set(x, dev);
          found=true;
          break;
        }
      }
      // New devices are added only if they pass the current type filter.
      if((!found)&&(isShown(dev)))
        mDevices.add(dev);
      sendDevicesChangeBroadcast();
    }
    else
    {
      mDevices.clear();
      for(BluetoothDevice dv : mBluetoothAdapter.getBondedDevices())
        addDevice(dv);
    }
  }

  // The filter type keeps its own type and dual-mode devices; DEVICE_TYPE_DUAL keeps all
  private boolean isShown(BluetoothDevice dev)
  {
    return (mFilterType==BluetoothDevice.DEVICE_TYPE_DUAL)||(mFilterType==dev.getType())||(dev.getType()==BluetoothDevice.DEVICE_TYPE_DUAL);
  }

  private void fetchDevices()
  {
  }

  public void fetchUUIDs(BluetoothDevice device)
  {
    if(device!=null)
    {
      // Non-LE devices without cached UUIDs get an SDP query; LE devices get a scan aimed at them.
      // Non-LE devices whose UUIDs are known need nothing.
      if((device.getUuids()==null)&&(device.getType()!=BluetoothDevice.DEVICE_TYPE_LE))
        mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.CMD_BT_SDP, device);
      else if(device.getType()==BluetoothDevice.DEVICE_TYPE_LE)
        startScan(device);
    }
  }

  private void sendStateChangeBroadcast()
  {
    Intent intent=new Intent(STATE_CHANGE_EVENT);
    sendBroadcast(intent);
  }

  private void sendDevicesChangeBroadcast()
  {
    Intent intent=new Intent(DEVICES_CHANGE_EVENT);
    sendBroadcast(intent);
  }

  /**
   * Returns a copy, so callers can iterate while the service keeps changing mDevices.
   */
  public List<BluetoothDevice> getBluetoothDevices()
  {

    if(mDevices!=null)
      return new ArrayList<BluetoothDevice>(mDevices);
    else
      return new ArrayList<BluetoothDevice>();
  }

  public void startScan()
  {
    mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.CMD_BT_SCAN);
  }

  public void startScan(BluetoothDevice dev)
  {
    mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.CMD_BT_SCAN, dev);
  }

  public void stopScan()
  {
    mBluetoothStateMachine.sendMessage(mBluetoothStateMachine.CMD_BT_STOP_SCAN);
  }

  /**
   * Unlike getBluetoothDevices, this returns the service's own list rather than a copy.
   */
  public List<ScanResult> getScans()
  {
    if(mScans!=null)
      return mScans;
    else
      return new ArrayList<ScanResult>();
  }

  /**
   * Finds the recorded scan result by address; null if there is none.
   */
  public ScanResult getScan(BluetoothDevice dev)
  {
    ScanResult ret=null;
    if(mScans!=null)
    {
      for(ScanResult res : mScans)
      {
        if(res.getDevice().getAddress().equals(dev.getAddress()))
        {
          ret=res;
          break;
        }
      }
    }
    return ret;
  }

  /**
   * Sent through the state machine, so only the enabled state and states that pass the command up
   * to it apply it, and applying it rebuilds mDevices.
   */
  public void setFilterType(int type)
  {
    mBluetoothStateMachine.sendMessage(BluetoothStateMachine.CMD_BT_FILTER_TYPE, type);
  }
}
