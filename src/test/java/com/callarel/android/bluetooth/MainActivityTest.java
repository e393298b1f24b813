/*
 * Drives MainActivity's three buttons under Robolectric and checks what it logs. The buttons are
 * found by position inside the layout root. logged polls ShadowLog for an exact message, which
 * gives the link's thread and the main looper time to act.
 */
package com.callarel.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

/** The standalone test screen, through its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String ADDRESS = "20:15:03:13:05:91";

    private ViewGroup layout;
    private MainActivity activity;

    @Before
    public void setUp()
    {
        activity = Robolectric.setupActivity(MainActivity.class);
        // The first child of the content frame is the layout root. Its children are the Discover,
        // Connect and Disconnect buttons, in that order.
        layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private boolean logged(final String message)
    {
        // Returns true once any line under MainActivity.LOG_TAG equals message, and false if
        // Radio.await gives up first.
        return Radio.await(() -> ShadowLog.getLogsForTag(MainActivity.LOG_TAG).stream()
                .anyMatch(item -> item.msg.equals(message)));
    }

    private void connect()
    {
        layout.getChildAt(1).performClick();
        // 3 is the code of STATE_CONNECTED.
        assertTrue(logged("New state is : 3"));
    }

    @Test
    public void opensWithItsButtonsAndSettingsMenu()
    {
        assertEquals(3, layout.getChildCount());
        assertEquals("Discover", ((Button) layout.getChildAt(0)).getText().toString());
        assertEquals("Connect", ((Button) layout.getChildAt(1)).getText().toString());
        assertEquals("Disconnect", ((Button) layout.getChildAt(2)).getText().toString());
        final Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void discoverButtonLogsEachDeviceAndTheScanEnd()
    {
        layout.getChildAt(0).performClick();
        Radio.found("Phone", ADDRESS);
        Radio.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertTrue(logged("OnBluetoothDiscoverDeviceFound:name=Phone,address=" + ADDRESS));
        assertTrue(logged("OnBluetoothDiscoverFinished"));
    }

    @Test
    public void connectButtonSendsTheCommandOnceConnectedAndLogsTheReply() throws IOException
    {
        connect();
        // The command, ending in CR LF, that the Connect button writes once connected.
        assertEquals("HADSK,*79\r\n", Radio.received());
        assertTrue(logged("onMessageSent:HADSK,*79\r\n"));
        Radio.send("OK");
        assertTrue(logged("OnBluetoothDeviceMessageReceived:OK"));
    }

    @Test
    public void disconnectButtonClosesTheLink()
    {
        connect();
        layout.getChildAt(2).performClick();
        assertTrue(logged("New state is : 0"));
    }
}
