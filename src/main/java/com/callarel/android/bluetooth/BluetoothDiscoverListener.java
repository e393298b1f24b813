/*
 * Callback contract reporting each device a scan finds and the scan's end.
 */
package com.callarel.android.bluetooth;

public interface BluetoothDiscoverListener
{
    public void OnBluetoothDiscoverFinished();

    public void OnBluetoothDiscoverDeviceFound(String name, String address);
}
