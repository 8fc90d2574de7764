/*
 * Robolectric tests of BLE scanning, connecting, card reading and link loss for SwipeController,
 * plus PosController.connectPos over BLE. setUp clears PosBluetoothManager.instance so that each
 * test builds a fresh manager. swipeController attaches the reader's GATT first, then creates the
 * controller and runs the main looper, so useLe is already true. Callback events go through
 * SwipeApiTest.recorder and are awaited by prefix in the order the test expects them.
 */
package garteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import garteto.stub.CardReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * Both APIs on a phone without classic Bluetooth: BLE through BluetoothLeService to the reader
 * stand-in's GATT.
 */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * Shared with SwipeApiTest so both test classes use the same reader address.
     */
    static final String MAC = SwipeApiTest.MAC;

    private CardReader reader;
    /**
     * Wrapped with Collections.synchronizedList so that callback appends and the reads in await
     * are consistent across threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        reader = new CardReader("SN20240001", "M60M-READER-V2.60", "4146V260");
        // Cleared so that a manager left over from an earlier test is not reused.
        PosBluetoothManager.instance = null;
    }

    @After
    public void tearDown() {
        PosController.destroy();
        reader.stop();
    }

    private SwipeController swipeController(boolean withWrite) {
        // withWrite decides whether the reader's GATT offers a write characteristic; one test
        // passes false to check the failed connect.
        reader.attachBle(MAC, withWrite);
        SwipeController controller = new SwipeController(RuntimeEnvironment.getApplication(), SwipeApiTest.recorder(events));
        // Runs pending main-looper work so the controller has finished setting up its manager
        // before the useLe check.
        ShadowLooper.idleMainLooper();
        assertTrue(controller.blueManager.useLe);
        return controller;
    }

    private String await(String prefix) throws InterruptedException {
        return SwipeApiTest.await(events, prefix);
    }

    private void scanResult(ScanCallback callback, String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Feeds one result straight into the captured callback: callback type 1, RSSI -50, no scan
        // record and timestamp 0.
        callback.onScanResult(1, new ScanResult(device, null, -50, 0));
    }

    @Test
    public void scanFindsNamedReaders() throws Exception {
        SwipeController controller = swipeController(true);
        // With filter "M60", the device with a null name and the one named "OTHER" are dropped, so
        // the size check of 1 expects only MAC.
        controller.blueManager.leConnection.filterNames = Arrays.asList("M60");
        controller.blueManager.startDiscovery();
        // Takes the callback that startDiscovery registered with the shadow LE scanner.
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scanResult(callback, "00:11:22:33:44:01", null);
        scanResult(callback, "00:11:22:33:44:02", "OTHER");
        scanResult(callback, MAC, "M60 SN20240001");
        await("onDevicesFound");
        assertEquals(1, controller.devices.size());
        assertEquals(MAC, controller.devices.get(0).address);
        // Stopping discovery is what produces onScanOver.
        controller.blueManager.stopDiscovery();
        await("onScanOver");
    }

    @Test
    public void legacyScanWhereThereIsNoScanner() throws Exception {
        SwipeController controller = swipeController(true);
        // Without a scanner, startDiscovery registers one legacy LE scan callback on the adapter,
        // which the next line fetches from the shadow.
        controller.blueManager.leConnection.scanner = null;
        controller.blueManager.startDiscovery();
        BluetoothAdapter.LeScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // An empty scan record is enough for the device to be listed, since no name filter is set
        // here.
        callback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), -50, new byte[0]);
        await("onDevicesFound");
        assertEquals(MAC, controller.devices.get(0).address);
    }

    @Test
    public void connectReadCardPinAndDrop() throws Exception {
        SwipeController controller = swipeController(true);
        // run() is called directly on the test thread instead of posting the task.
        new StartConnectTask(controller, MAC).run();
        assertTrue(await("onDeviceInfo").contains("TERMINALSN=SN20240001"));
        assertTrue(controller.ready);

        // The PIN key is set before the PIN step; WORK_KEY comes from ReaderApiTest.
        reader.pinKey = ReaderApiTest.WORK_KEY;
        // The card is inserted before startTransaction so that the read finds it right away.
        reader.insert(SwipeApiTest.IC);
        controller.startTransaction("10.00", 30);
        await("onCardNumber");
        // deviceMap holds the card fields reported with onCardNumber, including ICCARDFLAG.
        Map<String, String> card = controller.deviceMap;
        assertEquals("4000123412341234", card.get("CARDNUMBER"));
        assertEquals("01", card.get("ICCARDFLAG"));

        controller.getPinBlock();
        assertTrue(await("onPinBlock").contains("PINBLOCK="));

        // Drops the link from the reader side; the controller then reports onDisconnected and
        // clears ready.
        reader.dropBle(MAC);
        await("onDisconnected");
        assertFalse(controller.ready);
        // Cancelling after the drop must not throw, even though no link is left.
        new CancelTransTask((SwipeMessageHandler) controller.handler).run();
    }

    @Test
    public void dataServiceWithoutWriteCharacteristicIsNotConnected() throws Exception {
        SwipeController controller = swipeController(false);
        // Without a write characteristic, the connect ends in onReset and ready stays false.
        new StartConnectTask(controller, MAC).run();
        await("onReset");
        assertFalse(controller.ready);
    }

    @Test
    public void readerApiOverBle() {
        // The GATT is attached before init, and the looper is idled before connectPos so that the
        // BLE setup has finished.
        reader.attachBle(MAC, true);
        PosController.init(RuntimeEnvironment.getApplication(), CommState.DeviceType.BLUETOOTH);
        ShadowLooper.idleMainLooper();
        assertTrue(PosController.connectPos(MAC).connected);
        PosInfo info = PosController.readPosInfo();
        assertEquals(CommState.CommResult.NOERROR, info.commResult);
        assertEquals("SN20240001", info.serialNumber);
    }
}
