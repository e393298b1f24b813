/*
 * Bridges Unity scripts to the Bluetooth singleton. Public methods called from Unity delegate to
 * BluetoothManager, and discovery results and handler events return through UnitySendMessage to
 * the GameObject named BluetoothManager. Initialize must run first, since it hands the manager the
 * context and handler that discovery, connecting and writing need.
 */
package com.callarel.android.bluetooth;

import android.os.Handler;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public final class BluetoothActivity extends UnityPlayerActivity implements BluetoothDiscoverListener
{
    @Override
    public void OnBluetoothDiscoverFinished()
    {
        UnityPlayer.UnitySendMessage("BluetoothManager", "OnDiscoverFinished", "");
    }

    @Override
    public void OnBluetoothDiscoverDeviceFound(final String name, final String address)
    {
        // Packs both values into one string argument, so name Pump and address 00:11:22:33:44:55
        // become Pump;00:11:22:33:44:55, and a null name concatenates as the text null.
        UnityPlayer.UnitySendMessage("BluetoothManager", "OnDiscoverDeviceFound", name + ";" + address);
    }

    public void Initialize()
    {
        BluetoothManager.getInstance().Initialize(this, _handler);
    }

    public boolean Discover()
    {
        return BluetoothManager.getInstance().Discover(this);
    }

    public void Connect(final String macAddress, final String pin)
    {
        BluetoothManager.getInstance().Connect(macAddress, pin);
    }

    public void Write(final String message)
    {
        // Encodes with the platform default charset, which is the charset the handler uses to
        // decode sent bytes.
        BluetoothManager.getInstance().Write(message.getBytes());
    }

    public void Disconnect()
    {
        BluetoothManager.getInstance().Disconnect();
    }

    public boolean IsEnabled()
    {
        return BluetoothManager.getInstance().IsEnabled();
    }

    private final Handler _handler = new BluetoothDeviceHandler()
    {
        @Override
        protected void onMessageSent(final String message)
        {
            UnityPlayer.UnitySendMessage("BluetoothManager", "OnMessageSent", message);
        }

        @Override
        protected void onMessageReceived(final String message)
        {
            UnityPlayer.UnitySendMessage("BluetoothManager", "OnMessageReceived", message);
        }

        @Override
        protected void onConnectionStateChanged(final int state)
        {
            // Unity messages carry only strings, so the integer state is sent as its decimal text.
            UnityPlayer.UnitySendMessage("BluetoothManager", "OnConnectionChanged", String.valueOf(state));
        }
    };
}
