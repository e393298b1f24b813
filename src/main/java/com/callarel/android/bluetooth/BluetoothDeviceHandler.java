package com.callarel.android.bluetooth;

import android.os.Handler;
import android.os.Message;

/*
 * Handles all the messages from the BluetoothChatService
 */
public abstract class BluetoothDeviceHandler extends Handler
{
    /*
     * Description:
     *
     * Receives message from the handler and delegates a function call to the appropriate virtual method
     *
     */
    @Override
    public void handleMessage(Message msg)
    {
        // Codes: 1 is a state change with the new state in arg1, 3 is a written buffer, and 2 is a
        // read buffer with its byte count in arg1. Other codes are ignored.
        switch (msg.what)
        {
            // State change
            case BluetoothChatService.MESSAGE_STATE_CHANGE:
                onConnectionStateChanged(msg.arg1);
                break;

            // Write
            case BluetoothChatService.MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                // The whole written array is decoded.
                String writeMessage = new String(writeBuf);
                onMessageSent(writeMessage);
                break;

            // Read
            case BluetoothChatService.MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                // Only the first arg1 bytes hold data, so the rest of the buffer is not decoded.
                String readMessage = new String(readBuf, 0, msg.arg1);
                onMessageReceived(readMessage);
                break;
        }
    }

    // Connection state change handler
    protected abstract void onConnectionStateChanged(int state);

    // Message sent handler
    protected abstract void onMessageSent(final String message);

    // Message received handler
    protected abstract void onMessageReceived(final String message);
}
