package com.callarel.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

/**
 * Manages Bluetooth discover and connection.
 */
public final class BluetoothManager {

	/**
	 * Shared by every caller through getInstance.
	 */
	private static BluetoothManager _instance = null;
	/*
	 * Member object for the chat services
	 */
	private BluetoothChatService mChatService;

	/*
	 * Pin passed for the device to connect to
	 */
	private String _pin;

	/*
	 * Address of the device to connect to
	 */
	private String _macAddress;

	/**
	 * Context
	 */
	private Context _context;
	
	/**
	 * Local Bluetooth adapter
	 */
	private BluetoothAdapter mBtAdapter;

	private BluetoothManager()
	{
	}

	/**
	 * Returns false without registering anything when there is no adapter. Otherwise it starts a
	 * scan and reports results to discoverListener.
	 */
	public boolean Discover(BluetoothDiscoverListener discoverListener)
	{
		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Discovery is only possible when the device has a Bluetooth adapter
		if (mBtAdapter != null)
		{
			// A scan started here is still running: drop its registration before registering again.
			if (scanning)
			{
				_context.unregisterReceiver(mReceiver);
			}
			// The finish callback fires only while this is set, so only scans started here are
			// reported.
			scanning = true;
			_discoverListener = discoverListener;

			// Register for broadcasts when a device is discovered
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			// The same receiver handles found and finished events. It unregisters itself when the
			// scan finishes.
			_context.registerReceiver(mReceiver, filter);

			// Register for broadcasts when discovery has finished
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			_context.registerReceiver(mReceiver, filter);

			// Start discovery
			Log.d("BluetoothChat", "doDiscovery()");
			// If we're already discovering, stop it
			if (mBtAdapter.isDiscovering())
			{
				// Cancelling first means startDiscovery begins a fresh full scan instead of
				// joining one already running.
				mBtAdapter.cancelDiscovery();
				// The cancelled scan's finish broadcast still arrives; the receiver skips it.
				cancelled = true;
			}

			mBtAdapter.startDiscovery();
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean scanning;
	private boolean cancelled;
	private BluetoothDiscoverListener _discoverListener;

	public void Initialize(final Context context, final Handler handler) {
		this._context = context;
		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(context, handler);
	}

	/**
	 * Creates the instance on the first call. Later calls return that same object.
	 */
	public static BluetoothManager getInstance() {
		if (_instance == null) {
			_instance = new BluetoothManager();
		}
		
		return _instance;
	}

	public void Write(byte[] message) {
		mChatService.write(message);	
	}

	
	/**
	 * Arms a one-shot disconnect notification. The receiver unregisters after the device's first ACL
	 * disconnect, so each Connect arms exactly one.
	 */
	public void Connect(final String macAddress, final String pin)
	{      
	    // Register for broadcasts when a remote device disconnects
	    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	    _context.registerReceiver(disconnectReceiver, filter);

	    // Register for the device's pairing request, answered with the pin
	    _context.registerReceiver(pairingRequest, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
	    
		_pin = pin;
		_macAddress = macAddress;

		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        final BluetoothDevice device = adapter.getRemoteDevice(macAddress);

        mChatService.connect(device);
	}

	public void Disconnect() {
		mChatService.stop();
	}
	
	public boolean IsEnabled() {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}
	
	// The BroadcastReceiver that listens for discovered devices and
    // notifies the listener when discovery is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String TAG = "BTManager";
            
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
         		// Get the BluetoothDevice object from the Intent
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i(TAG, "Found device:" + device.getName() + "\n" + device.getAddress());
				// The device name may be null and is forwarded unchanged.
				_discoverListener.OnBluetoothDiscoverDeviceFound(device.getName(), device.getAddress());

            // When discovery is finished, stop listening and notify the listener
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
       			if (cancelled) {
       				// The end of the scan that Discover cancelled, not of the one it started.
       				cancelled = false;
       				return;
       			}
       			
       			// Stops device and finish events until the next Discover registers again.
       			_context.unregisterReceiver(mReceiver);
       			
              	if (scanning) {
					Log.i("DeviceFinder", "Scan finished");
					_discoverListener.OnBluetoothDiscoverFinished();
		        }
		        // Cleared after the callback, so a repeated finish broadcast is not reported
		        // twice.
		        scanning = false;
            }
        }
    };

    /**
     * The BroadcastReceiver that listens for low level disconnections
     * and reports the lost connection to the chat service
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            
            // Only the connected device's link loss counts; other devices' disconnections are ignored.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && device.getAddress().equals(_macAddress)) {
       			
       			_context.unregisterReceiver(disconnectReceiver);

                final String TAG = "BluetoothManager";
       			
				Log.i(TAG, "Low level (ACL) disconnection from a remote device");
				// Passes the low-level link loss to the chat service, which may not detect it
				// otherwise.
				mChatService.OnConnectionLost(); 
            }
        }
    };

    /**
     * The BroadcastReceiver that answers the device's pairing request with the pin passed to Connect
     */
    private final BroadcastReceiver pairingRequest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device.getAddress().equals(_macAddress)) {
                _context.unregisterReceiver(pairingRequest);
                device.setPin(_pin.getBytes());
            }
        }
    };
}
