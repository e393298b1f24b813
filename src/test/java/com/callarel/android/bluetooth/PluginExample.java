/*
 * Runs each program under Robolectric as a walkthrough and makes no assertions. unity calls the
 * plug-in in the order Unity would, and the UnityPlayer stub prints each message. screen presses
 * the buttons, then prints MainActivity's log. Radio supplies the scan results and the device's
 * reply, and pause gives the link's thread and the main looper time between steps.
 */
package com.callarel.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

/**
 * Starts each program under Robolectric while Radio plays the radio and the remote device. Not part
 * of the test suite; README names the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample
{
    private static final String ADDRESS = "20:15:03:13:05:91";

    /** A scan that finds two devices, one without a name. */
    private static void scan()
    {
        Radio.found("HC-05", ADDRESS);
        Radio.found(null, "66:77:88:99:AA:BB");
        Radio.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
    }

    /** Lets the link's thread and the main looper run. */
    private static void pause()
    {
        // A condition that never holds makes Radio.await run all hundred rounds, about two
        // seconds.
        Radio.await(() -> false);
    }

    /** The Unity plug-in, called as Unity's C# calls it; the Unity stand-in prints what arrives. */
    @Test
    public void unity() throws IOException
    {
        final BluetoothActivity activity = Robolectric.setupActivity(BluetoothActivity.class);
        activity.Initialize();
        // The adapter is enabled first so that IsEnabled prints true; under Robolectric it starts
        // disabled.
        BluetoothAdapter.getDefaultAdapter().enable();
        System.out.println("IsEnabled: " + activity.IsEnabled());
        System.out.println("Discover: " + activity.Discover());
        scan();
        // Connect and the later Write use the link that Radio plays, so the OK sent afterwards
        // arrives as a read.
        activity.Connect(ADDRESS, "1234");
        pause();
        activity.Write("HELLO");
        Radio.send("OK");
        pause();
        activity.Disconnect();
        pause();
    }

    /** The standalone test screen, its buttons pressed; its log is printed. */
    @Test
    public void screen() throws IOException
    {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(0).performClick();
        scan();
        buttons.getChildAt(1).performClick();
        pause();
        Radio.send("OK");
        pause();
        buttons.getChildAt(2).performClick();
        pause();
        // The log is printed after the run, because MainActivity writes to the log instead of to
        // standard output.
        ShadowLog.getLogsForTag(MainActivity.LOG_TAG).forEach(item -> System.out.println(item.msg));
    }
}
