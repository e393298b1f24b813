/*
 * Tests BluetoothActivity through the entry points Unity calls. Standard output is captured
 * because the UnityPlayer stub prints each message sent to Unity as one line. Radio plays the
 * adapter and the remote device. arrived polls the main looper until enough lines are captured,
 * which lets results from the link's thread reach the handler and then the output.
 */
package com.callarel.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

/** The Unity plug-in, called on BluetoothActivity as Unity's C# calls it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest
{
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * This is the prefix of a state report. The digit after it is a BluetoothChatService state
     * code: 2 is connecting, 3 is connected and 0 is none.
     */
    private static final String STATE = "BluetoothManager.OnConnectionChanged(";

    /**
     * setUp points System.out here and tearDown restores it from console.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    private BluetoothActivity activity;

    @Before
    public void setUp()
    {
        // Autoflush makes each println land in the buffer at once, before arrived reads it.
        System.setOut(new PrintStream(unity, true));
        activity = Robolectric.setupActivity(BluetoothActivity.class);
        activity.Initialize();
    }

    @After
    public void tearDown()
    {
        System.setOut(console);
    }

    /** The messages that reached Unity, once at least count have. */
    private List<String> arrived(final int count)
    {
        // This waits within Radio.await's limit, then returns whatever has arrived. A missing
        // message therefore shows up as a failed equality instead of a hang.
        Radio.await(() -> unity.toString().lines().count() >= count);
        return unity.toString().lines().toList();
    }

    private void connect()
    {
        activity.Connect(ADDRESS, "1234");
        assertEquals(List.of(STATE + "2)", STATE + "3)"), arrived(2));
        // The two state lines are dropped so each test sees only what follows the connection.
        unity.reset();
    }

    @Test
    public void initializeHandsTheActivityHandlerToTheManager()
    {
        // A state 0 report with no link open shows that the handler path reaches Unity.
        activity.Disconnect();
        assertEquals(List.of(STATE + "0)"), arrived(1));
    }

    @Test
    public void isEnabledFollowsTheAdapter()
    {
        assertFalse(activity.IsEnabled());
        BluetoothAdapter.getDefaultAdapter().enable();
        assertTrue(activity.IsEnabled());
    }

    @Test
    public void discoverReportsEachDeviceAndTheScanEndOnce()
    {
        assertTrue(activity.Discover());
        Radio.found("Phone", ADDRESS);
        Radio.found(null, "66:77:88:99:AA:BB");
        Radio.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // The second finish must not add a second OnDiscoverFinished line.
        Radio.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(List.of("BluetoothManager.OnDiscoverDeviceFound(Phone;" + ADDRESS + ")",
                "BluetoothManager.OnDiscoverDeviceFound(null;66:77:88:99:AA:BB)",
                "BluetoothManager.OnDiscoverFinished()"), arrived(3));
    }

    @Test
    public void discoverAgainIgnoresTheCancelledScansEnd()
    {
        assertTrue(activity.Discover());
        assertTrue(activity.Discover());
        // The first scan, cancelled, ends while the second runs.
        Radio.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // Only this device and the finish that follows cancelDiscovery are expected to reach
        // Unity.
        Radio.found("Phone", ADDRESS);
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        Radio.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(List.of("BluetoothManager.OnDiscoverDeviceFound(Phone;" + ADDRESS + ")",
                "BluetoothManager.OnDiscoverFinished()"), arrived(2));
    }

    @Test
    public void discoverWithoutAdapterReturnsFalseAndRegistersNothing()
    {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(activity.Discover());
        // With no adapter, no broadcast receiver may be left registered with the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void connectOpensTheLinkAndAnswersPairingWithThePin()
    {
        connect();
        // A pairing request for another device must leave that device's pin unset.
        Radio.broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, "66:77:88:99:AA:BB");
        assertEquals(null, shadowOf(Radio.device("66:77:88:99:AA:BB")).getPin());
        Radio.broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, ADDRESS);
        assertEquals("1234", new String(shadowOf(Radio.device(ADDRESS)).getPin()));
    }

    @Test
    public void failedConnectReportsNoneAndMalformedAddressThrows() throws IOException
    {
        // A closed socket cannot connect.
        Radio.socket().close();
        activity.Connect(ADDRESS, "1234");
        // The expected reports are connecting (2), then none (0) once connecting the closed socket
        // fails.
        assertEquals(List.of(STATE + "2)", STATE + "0)"), arrived(2));
        // The malformed address throws from the call itself instead of reporting a state.
        assertThrows(IllegalArgumentException.class, () -> activity.Connect("not an address", "1234"));
    }

    @Test
    public void aclDisconnectionReportsNone()
    {
        connect();
        Radio.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "66:77:88:99:AA:BB");
        // Another device's disconnection must print nothing. This is checked at once, without
        // waiting.
        assertEquals("", unity.toString());
        Radio.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, ADDRESS);
        assertEquals(List.of(STATE + "0)"), arrived(1));
    }

    @Test
    public void brokenLinkReportsNone() throws IOException
    {
        connect();
        // Closing the feeder ends the input stream that the link reads, which counts as a lost
        // link.
        Radio.link().getInputStreamFeeder().close();
        assertEquals(List.of(STATE + "0)"), arrived(1));
    }

    @Test
    public void writeSendsTheBytesAndReportsThem() throws IOException
    {
        connect();
        activity.Write("hello");
        assertEquals(List.of("BluetoothManager.OnMessageSent(hello)"), arrived(1));
        // This is what reached the device's end of the socket.
        assertEquals("hello", Radio.received());
    }

    @Test
    public void receivedBytesReachUnity() throws IOException
    {
        connect();
        Radio.send("pong");
        assertEquals(List.of("BluetoothManager.OnMessageReceived(pong)"), arrived(1));
    }

    @Test
    public void disconnectClosesTheLink()
    {
        connect();
        activity.Disconnect();
        assertEquals(List.of(STATE + "0)"), arrived(1));
    }
}
