/*
 * Holds at most one RFCOMM link and reports its life to a Handler. connect closes any earlier
 * socket, opens a new one and starts a thread that connects it and posts each read. write sends on
 * the current socket from the caller's thread. mSocket, guarded by the object's monitor, is the
 * shared state: each thread carries its own socket and acts only while that socket is still
 * mSocket, so the thread of a replaced or stopped link ends without reporting. Every path that
 * ends a link goes through stop, which closes the socket and reports STATE_NONE.
 */
package com.callarel.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps one serial (RFCOMM) link to a device. Connecting and reading run on a thread of their own;
 * state changes, reads and writes are reported to the handler with the codes that
 * BluetoothDeviceHandler reads.
 */
public final class BluetoothChatService
{
    private static final String TAG = "BluetoothChatService";

    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Handler message codes
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_READ = 2;
    static final int MESSAGE_WRITE = 3;

    // Connection states
    static final int STATE_NONE = 0;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final Handler mHandler;

    /*
     * The current link, or null. A thread whose socket is no longer this one reports nothing.
     */
    private BluetoothSocket mSocket;

    private int mState = STATE_NONE;

    public BluetoothChatService(final Context context, final Handler handler)
    {
        mHandler = handler;
    }

    /**
     * Posts the new state as arg1, with arg2 set to -1.
     */
    private synchronized void setState(final int state)
    {
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Drops any current link, then connects to the device off the calling thread.
     */
    public synchronized void connect(final BluetoothDevice device)
    {
        close();
        setState(STATE_CONNECTING);
        try
        {
            mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Socket create failed", e);
            setState(STATE_NONE);
            return;
        }

        // The thread gets this socket instead of reading mSocket, because stop or a later connect
        // may replace the field before the thread runs.
        final BluetoothSocket socket = mSocket;
        new Thread(() -> run(socket)).start();
    }

    /*
     * Connects the socket, then posts each read until the link closes or breaks.
     */
    private void run(final BluetoothSocket socket)
    {
        final byte[] buffer = new byte[1024];
        try
        {
            // This blocks outside the lock so stop and write can still be called. A failed
            // connect, including one on a socket already closed, jumps to lost.
            socket.connect();
            synchronized (this)
            {
                // If stop or a new connect ran while this was connecting, they already closed this
                // socket, so nothing is reported.
                if (socket != mSocket)
                {
                    return;
                }
                setState(STATE_CONNECTED);
            }

            final InputStream in = socket.getInputStream();
            int bytes;
            while ((bytes = in.read(buffer)) != -1)
            {
                // The buffer is reused by the next read, so the handler gets a copy of just the
                // bytes read, with the count in arg1.
                mHandler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Link failed", e);
        }
        // This is reached on end of stream or on any IOException. When stop closed the socket,
        // mSocket no longer matches it, and lost does nothing.
        lost(socket);
    }

    public void write(final byte[] buffer)
    {
        // The socket is taken under the lock but written outside it, so a slow write does not
        // block stop or the read thread.
        final BluetoothSocket socket;
        synchronized (this)
        {
            if (mState != STATE_CONNECTED)
            {
                return;
            }
            socket = mSocket;
        }

        try
        {
            socket.getOutputStream().write(buffer);
            // The message carries the caller's own array, not a copy.
            mHandler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Write failed", e);
            lost(socket);
        }
    }

    /**
     * Closes the link, which ends its thread, and reports none.
     */
    public synchronized void stop()
    {
        close();
        // STATE_NONE is reported even when there was no link.
        setState(STATE_NONE);
    }

    /**
     * Called when the link is lost at a lower level than the socket.
     */
    public void OnConnectionLost()
    {
        stop();
    }

    /**
     * Only the current link may stop the service, so a failure on a replaced socket cannot tear
     * down the newer link.
     */
    private synchronized void lost(final BluetoothSocket socket)
    {
        if (socket == mSocket)
        {
            stop();
        }
    }

    private void close()
    {
        if (mSocket != null)
        {
            try
            {
                mSocket.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Socket close failed", e);
            }
            // The field is cleared even when close throws, so the next connect and each thread's
            // check see no link.
            mSocket = null;
        }
    }
}
