/*
 * Standalone test screen for the Bluetooth manager. onCreate initializes the singleton with this
 * activity and its handler, and view-click methods start discovery, connect to a fixed device or
 * disconnect, with results going only to the log. Handler events are logged, then state changes
 * and received text pass to the listener methods, which write a fixed command once the link
 * reports connected.
 */
package com.callarel.android.bluetooth;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class MainActivity extends Activity implements BluetoothDiscoverListener, BluetoothDeviceListener
{
    public static final String LOG_TAG = "BluetoothPlugin";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before any click handler runs, because Discover registers receivers on the
        // stored context and Connect, Write and Disconnect use the chat service created here.
        BluetoothManager.getInstance().Initialize(this, _handler);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Consumes the settings item without acting on it, and every other item falls through to
        // the default handling.
        return item.getItemId() == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    public void OnDiscover(View view)
    {
        // A device without an adapter makes this return false, which is ignored, so such a tap
        // does nothing visible.
        BluetoothManager.getInstance().Discover(this);
    }

    public void OnConnect(View view)
    {
        // Each tap registers new disconnect and pairing receivers in the manager, and the pin is
        // sent only if the device with this address asks to pair.
        BluetoothManager.getInstance().Connect("20:15:03:13:05:91", "0000D");
    }

    public void OnDisconnectClick(View view)
    {
        BluetoothManager.getInstance().Disconnect();
    }

    /**
     * Called when the device discovery has finished
     */
    @Override
    public void OnBluetoothDiscoverFinished()
    {
        Log.i(LOG_TAG, "OnBluetoothDiscoverFinished");
    }

    /**
     * Called for each device found during discovery
     * @param name name of the found device
     * @param address address of the found device
     */
    @Override
    public void OnBluetoothDiscoverDeviceFound(String name, String address)
    {
        Log.i(LOG_TAG, String.format("OnBluetoothDiscoverDeviceFound:name=%s,address=%s", name, address));
    }

    @Override
    public void OnBluetoothDeviceConnectionChanged(int newState)
    {
        Log.i(LOG_TAG, String.format("New state is : %d", newState));

        // Only the change into the connected state triggers the write, and every other state is
        // just logged.
        if (newState == BluetoothChatService.STATE_CONNECTED)
        {
            BluetoothManager.getInstance().Write("HADSK,*79\r\n".getBytes());
        }
    }

    @Override
    public void OnBluetoothDeviceMessageReceived(String message)
    {
        Log.i(LOG_TAG, String.format("OnBluetoothDeviceMessageReceived:%s", message));
    }

    /**
     * Logs handler events, and hands state changes and received messages on to the listener
     * methods above.
     */
    private final Handler _handler = new BluetoothDeviceHandler()
    {
        @Override
        protected void onMessageSent(final String message)
        {
            Log.i(LOG_TAG, String.format("onMessageSent:%s", message));
        }

        @Override
        protected void onMessageReceived(final String message)
        {
            Log.i(LOG_TAG, String.format("onMessageReceived:%s", message));
            OnBluetoothDeviceMessageReceived(message);
        }

        @Override
        protected void onConnectionStateChanged(final int state)
        {
            Log.i(LOG_TAG, String.format("onConnectionStateChanged:%d", state));
            OnBluetoothDeviceConnectionChanged(state);
        }
    };
}
