/*
 * Drives Robolectric's Bluetooth shadows from the test side. Broadcasts stand in for adapter and
 * device events, and the shadow socket's feeder and sink act as the remote device. Each broadcast
 * idles the main looper so receivers have run before the caller continues. await polls that same
 * looper for results that arrive asynchronously.
 */
package com.callarel.android.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Plays the radio and the remote device through Robolectric's Bluetooth shadows, for the tests and
 * the example.
 */
final class Radio
{
    static BluetoothDevice device(final String address)
    {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Broadcasts action, with the device at address when it is not null. */
    static void broadcast(final String action, final String address)
    {
        final Intent intent = new Intent(action);
        if (address != null)
        {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device(address));
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling runs the receivers now, so their results are in place when broadcast returns.
        shadowOf(getMainLooper()).idle();
    }

    static void found(final String name, final String address)
    {
        // The name is set before the broadcast so a receiver reading it sees the new value. A null
        // name stays null.
        shadowOf(device(address)).setName(name);
        broadcast(BluetoothDevice.ACTION_FOUND, address);
    }

    /** The serial link's socket, shared by all devices. */
    static BluetoothSocket socket() throws IOException
    {
        return device("00:00:00:00:00:00").createRfcommSocketToServiceRecord(null);
    }

    /** The device's end of the serial link. */
    static ShadowBluetoothSocket link() throws IOException
    {
        return shadowOf(socket());
    }

    static void send(final String text) throws IOException
    {
        // Bytes written to the feeder become what the app reads from the socket's input stream.
        link().getInputStreamFeeder().write(text.getBytes());
        link().getInputStreamFeeder().flush();
    }

    /** What the app has written to the link so far. */
    static String received() throws IOException
    {
        final InputStream sink = link().getOutputStreamSink();
        // available counts what the app has written so far, so this never blocks. Each call
        // consumes what it reads, so the next call returns only newer bytes.
        return new String(sink.readNBytes(sink.available()));
    }

    /** Runs the main looper until done holds, for at most two seconds. */
    static boolean await(final BooleanSupplier done)
    {
        // The loop runs up to 100 rounds of 20 ms. Each round idles the main looper, then sleeps
        // so the link's thread can run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
        {
            shadowOf(getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
        // Checked once more after the last round, so false means the condition never held.
        return done.getAsBoolean();
    }
}
