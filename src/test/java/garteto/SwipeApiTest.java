/*
 * Drives SwipeController over classic Bluetooth to a CardReader and checks the callbacks it makes,
 * which recorder captures as strings in the shared events list. Callbacks arrive either from other
 * threads or through the main looper. Tests therefore wait with await, which idles the looper
 * while polling the list, and clear events between stages so later asserts see only new callbacks.
 * Each test gets a new reader and controller. connect runs StartConnectTask on the test thread and
 * waits for the device info that ends the connect sequence. Several tests read or set controller
 * state such as ready, busy, deviceMap and handler directly.
 */
package garteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import garteto.stub.CardReader;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The swipe API over classic Bluetooth, end to end to the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeApiTest {
    static final String MAC = "00:11:22:33:AA:BB";
    static final CardReader.Card IC = new CardReader.Card("4000123412341234", "2512", "201", 2, "1234");

    CardReader reader;
    SwipeController controller;
    /**
     * Synchronized because callbacks add to it from other threads while the test thread reads it.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** Records each callback as "name" or "name:argument". */
    static SwipeCallback recorder(List<String> events) {
        // Object methods such as toString and equals are passed to the events list, so printing or
        // comparing the proxy records nothing. Every other call is recorded with only its first
        // argument.
        return (SwipeCallback) Proxy.newProxyInstance(SwipeCallback.class.getClassLoader(), new Class<?>[] {SwipeCallback.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(events, args);
                    }
                    events.add(method.getName() + (args == null ? "" : ":" + args[0]));
                    return null;
                });
    }

    String await(String prefix) throws InterruptedException {
        return await(events, prefix);
    }

    /** Idles the main looper until an event starting with prefix is in, and returns it. */
    static String await(List<String> events, String prefix) throws InterruptedException {
        // Twenty-second deadline; on timeout the test fails and lists the events seen.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Callbacks posted through the main handler run only when the looper is idled.
            ShadowLooper.idleMainLooper();
            // Iterating a synchronizedList needs its lock held by hand, or an add from another
            // thread could throw ConcurrentModificationException.
            synchronized (events) {
                for (String e : events) {
                    if (e.startsWith(prefix)) {
                        return e;
                    }
                }
            }
            Thread.sleep(20);
        }
        fail("no " + prefix + " in " + events);
        return null;
    }

    @Before
    public void setUp() throws Exception {
        reader = new CardReader("SN20240001", "M60M-READER-V2.60", "4146V260");
        // Clearing the singleton makes the controller's manager bind to this test's reader.
        PosBluetoothManager.instance = null;
        reader.attachClassic(MAC);
        controller = new SwipeController(RuntimeEnvironment.getApplication(), recorder(events));
    }

    @After
    public void tearDown() {
        controller.blueManager.classicConnection.socket.close();
        reader.stop();
    }

    void connect() throws InterruptedException {
        // run() is called directly, so the connect work happens on the test thread.
        new StartConnectTask(controller, MAC).run();
        await("onDeviceInfo");
        events.clear();
    }

    void found(String mac, String name) {
        // Names the shadow device, then broadcasts ACTION_FOUND for it as discovery would.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        org.robolectric.Shadows.shadowOf(device).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void findingReaders() throws Exception {
        // With the filter set to M60, the device named OTHER is left out and only the M60 reader
        // is listed.
        controller.blueManager.targetAddresses = Arrays.asList("M60");
        controller.blueManager.startDiscovery();
        found("00:11:22:33:44:01", "OTHER");
        found(MAC, "M60 SN20240001");
        await("onDevicesFound");
        assertEquals(1, controller.devices.size());
        assertEquals(MAC, controller.devices.get(0).address);
        assertEquals("M60 SN20240001", controller.devices.get(0).name);

        // Both the discovery-finished broadcast and an explicit stopDiscovery report onScanOver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        await("onScanOver");
        events.clear();
        controller.blueManager.stopDiscovery();
        await("onScanOver");
    }

    @Test
    public void connectThenDeviceInfo() throws Exception {
        new StartConnectTask(controller, MAC).run();
        String info = await("onDeviceInfo");
        assertTrue(controller.ready);
        // onStop must come before the device info.
        assertTrue(events.indexOf("onStop") < events.indexOf(info));
        assertTrue(info, info.contains("TERMINALSN=SN20240001"));
        // The KSN is the digits of serial SN20240001, 20240001, followed by twelve zeros to make
        // 20 digits.
        assertTrue(info, info.contains("KSN=20240001000000000000"));
        assertTrue(controller.hasSignature);
        events.clear();
        controller.getDeviceInfo();
        assertTrue(await("onDeviceInfo").contains("TERMINALSN=SN20240001"));
    }

    @Test
    public void failedConnectResets() throws Exception {
        new StartConnectTask(controller, "not an address").run();
        await("onReset");
        assertFalse(controller.ready);
        // After a failed connect, startTransaction reports onDeviceDisconnected instead of
        // starting.
        controller.startTransaction("1.00", 10);
        await("onDeviceDisconnected");
    }

    @Test
    public void dropDisconnects() throws Exception {
        connect();
        // The broadcast carries no device, yet the controller reports onDisconnected and is no
        // longer ready.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        await("onDisconnected");
        assertFalse(controller.ready);
    }

    private Map<String, String> readCard(CardReader.Card card) throws Exception {
        connect();
        reader.insert(card);
        controller.setSwiperParameters(2);
        controller.startTransaction("10.00", 30);
        String number = await("onCardNumber");
        assertTrue(events.contains("onWaitingForCard"));
        Map<String, String> map = controller.deviceMap;
        // onCardNumber's argument is deviceMap itself, so its printed form matches.
        assertEquals("onCardNumber:" + map, number);
        return map;
    }

    @Test
    public void magneticCardRead() throws Exception {
        Map<String, String> map = readCard(new CardReader.Card("4000123412341234", "2512", "201", 1, "1234"));
        assertTrue(events.contains("onCardTypeDetected:MAGNETIC_CARD"));
        assertEquals("4000123412341234", map.get("CARDNUMBER"));
        assertEquals("2512", map.get("EXPIRED"));
        assertEquals("4000123412341234D2512201", map.get("TRACK2"));
        // A swiped card (type 1) gets no ICCARDFLAG entry.
        assertFalse(map.containsKey("ICCARDFLAG"));
    }

    @Test
    public void icCardRead() throws Exception {
        Map<String, String> map = readCard(IC);
        assertTrue(events.contains("onCardTypeDetected:IC_CARD"));
        assertEquals("4000123412341234", map.get("CARDNUMBER"));
        assertEquals("2512", map.get("EXPIRED"));
        assertEquals("4000123412341234D2512201", map.get("TRACK2"));
        assertEquals("01", map.get("ICCARDFLAG"));
        assertEquals("01", map.get("NEEDPIN"));
        // The 10.00 passed to startTransaction appears as 000000001000 after 9F0206.
        assertTrue(map.get("ICDATA"), map.get("ICDATA").contains("9F0206000000001000"));
    }

    @Test
    public void icCardWithoutIssuerNumberTakesItFromThePan() throws Exception {
        CardReader.Card card = new CardReader.Card("4000123412341234", "2512", "201", 2, "1234");
        card.issuerNumber = false;
        Map<String, String> map = readCard(card);
        // With no issuer number on the card, the six leading PAN digits 400012 appear after 4203.
        assertTrue(map.get("ICDATA"), map.get("ICDATA").contains("4203400012"));
    }

    @Test
    public void contactlessCardRead() throws Exception {
        Map<String, String> map = readCard(new CardReader.Card("4000123412341234", "2512", "201", 3, null));
        assertTrue(events.contains("onCardTypeDetected:RF_CARD"));
        // A contactless read sends 0x1c08, and NEEDPIN is 00 for this card built with a null PIN.
        assertTrue(reader.commands.contains(0x1c08));
        assertEquals("4000123412341234", map.get("CARDNUMBER"));
        assertEquals("2512", map.get("EXPIRED"));
        assertEquals("4000123412341234D2512201", map.get("TRACK2"));
        assertEquals("00", map.get("NEEDPIN"));
    }

    @Test
    public void pinBlockAfterACardRead() throws Exception {
        // The reader's PIN key is set to WORK_KEY so the block can be decrypted with
        // ReaderApiTest.des.
        reader.pinKey = ReaderApiTest.WORK_KEY;
        readCard(IC);
        controller.getPinBlock();
        String pin = await("onPinBlock");
        // Takes the 16 hex digits (8 bytes) after "PINBLOCK=", which is 9 characters long.
        byte[] clear = ReaderApiTest.des(javax.crypto.Cipher.DECRYPT_MODE, ReaderApiTest.WORK_KEY,
                HexUtils.hexToBytes(pin.substring(pin.indexOf("PINBLOCK=") + 9, pin.indexOf("PINBLOCK=") + 25)));
        // 041234FFFFFFFFFF XOR 0000 + 012341234123, the 12 PAN digits before the check digit
        assertEquals("041235DCBEDCBEDC", HexUtils.bytesToHex(clear));
    }

    @Test
    public void eSignatureReadInBlocksOf200() throws Exception {
        connect();
        byte[] signature = new byte[450];
        for (int i = 0; i < signature.length; i++) {
            signature[i] = (byte) i;
        }
        reader.signature = signature;
        Map<String, String> length = new HashMap<>();
        // A "0000" entry plus entry 01 holding the length in hex, 1c2 for 450.
        length.put("0000", "0000");
        length.put("01", Integer.toHexString(signature.length));
        SwipeController.dealGetESignatureLength(controller, length);
        assertEquals("onESignature:" + HexUtils.bytesToHex(signature), await("onESignature"));
        // 450 bytes come in blocks of 200, 200 and 50, so three 0x9502 requests are made. The
        // callback gets all 450 bytes as one hex string.
        assertEquals(3, Collections.frequency(reader.commands, 0x9502));
    }

    @Test
    public void cancelReachesTheReader() throws Exception {
        connect();
        controller.startTransaction("10.00", 30);
        // Wait for 0xd121 to reach the reader so the cancel hits a running transaction.
        while (!reader.commands.contains(0xd121)) {
            Thread.sleep(20);
        }
        // Message 1066 is expected to report onCancel, send 0x1d08, clear busy, and leave
        // cancelTransaction returning true.
        controller.handler.sendEmptyMessage(1066);
        await("onCancel");
        assertTrue(reader.commands.contains(0x1d08));
        assertFalse(controller.busy);
        assertTrue(controller.blueManager.cancelTransaction());
    }

    @Test
    public void deviceCheckPostsItsResult() throws Exception {
        connect();
        reader.cancelKey = true;
        // With reader.cancelKey set, message 1065 sends 0xf101, and its result is posted as
        // onCancel.
        controller.handler.sendEmptyMessage(1065);
        await("onCancel");
        assertTrue(reader.commands.contains(0xf101));
    }

    @Test
    public void startAndPinBlockRules() throws Exception {
        controller.startTransaction("1.00", 5);
        // Not connected: the only callback is onDeviceDisconnected, made without idling the
        // looper.
        assertEquals(Arrays.asList("onDeviceDisconnected"), events);
        connect();
        controller.getPinBlock();
        // Connected with no card read, getPinBlock gives error 2007. While busy, startTransaction
        // gives 1008.
        assertEquals(Arrays.asList("onError:2007"), events);
        controller.busy = true;
        controller.startTransaction("1.00", 5);
        assertEquals(Arrays.asList("onError:2007", "onError:1008"), events);
    }

    @Test
    public void readerTimeoutGivesNoCallback() throws Exception {
        connect();
        // With a timeout of 1 the transaction ends and busy clears, but no callback beyond
        // onWaitingForCard is made.
        controller.startTransaction("1.00", 1);
        while (controller.busy) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("onWaitingForCard"), events);
    }

    @Test
    public void unreadableCards() throws Exception {
        connect();
        // A swiped card with a null expiry gives error 1002, and a card of type 4 gives 1001.
        reader.insert(new CardReader.Card("4000123412341234", null, "201", 1, null));
        controller.startTransaction("1.00", 5);
        await("onError:1002");
        events.clear();
        reader.insert(new CardReader.Card("4000123412341234", "2512", "201", 4, null));
        controller.startTransaction("1.00", 5);
        await("onError:1001");
    }
}
