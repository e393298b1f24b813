/*
 * Callback contract for a connected device's state changes and received text messages.
 */
package com.callarel.android.bluetooth;

public interface BluetoothDeviceListener
{
    public void OnBluetoothDeviceConnectionChanged(int state);

    public void OnBluetoothDeviceMessageReceived(String message);
}
