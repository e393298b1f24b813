/*
 * Callback contract for a Bluetooth state change and raw received message bytes.
 */
package com.callarel.android.bluetooth;

public interface BluetoothListener
{
    public void OnBluetoothStateChange();

    public void OnBluetoothMessageReceived(byte[] message);
}
