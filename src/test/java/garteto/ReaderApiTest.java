/*
 * Runs PosController's calls against a CardReader attached as a classic Bluetooth device, checking
 * what each call returns and what the reader receives (reader.commands, emvParams). setUp builds a
 * new reader, clears the PosBluetoothManager singleton and initialises PosController for
 * Bluetooth. tearDown destroys the controller, so every test starts unconnected. Most tests call
 * connect first, and the key tests rely on loadKeys loading the main key, then the work key, then
 * optionally DUKPT. The des helper repeats the reader's encryptions, so tests can compute expected
 * check values and decrypt PIN blocks.
 */
package garteto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import garteto.stub.CardReader;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader API over classic Bluetooth, end to end to the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderApiTest {
    static final String MAC = "00:11:22:33:AA:BB";
    static final byte[] MAIN_KEY = HexUtils.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] WORK_KEY = HexUtils.hexToBytes("11223344556677888877665544332211");
    /**
     * Fields as passed: PAN, expiry, service code, card type 2 and PIN; the sale and PIN tests
     * expect them back.
     */
    static final CardReader.Card CARD = new CardReader.Card("6222021234567890123", "2512", "201", 2, "1234");

    private CardReader reader;
    private BluetoothDevice device;

    /**
     * Two-key triple DES in ECB without padding, so data must be a multiple of 8 bytes. The
     * 24-byte key is K1|K2|K1, made by appending the first 8 bytes of the 16-byte key.
     */
    static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(CardReader.concat(key, Arrays.copyOf(key, 8)), "DESede"));
        return cipher.doFinal(data);
    }

    @Before
    public void setUp() throws Exception {
        reader = new CardReader("SN20240001", "M60M-READER-V2.60", "4146V260");
        // Clearing the singleton makes PosController bind to this test's reader rather than one
        // left by an earlier test.
        PosBluetoothManager.instance = null;
        device = reader.attachClassic(MAC);
        PosController.init(RuntimeEnvironment.getApplication(), CommState.DeviceType.BLUETOOTH);
    }

    @After
    public void tearDown() {
        PosController.destroy();
        reader.stop();
    }

    private void connect() {
        ConnectResult result = PosController.connectPos(MAC);
        assertTrue(result.connected);
        // No audio status is reported over Bluetooth.
        assertNull(result.audioStatus);
    }

    /**
     * The work key goes in encrypted under the main key, so the main key must be loaded first. The
     * returned check value is the first 4 bytes of WORK_KEY encrypting 8 zero bytes.
     */
    private void loadKeys(boolean dukpt) throws Exception {
        assertTrue(PosController.loadMainKey(CommState.InitParam.INIT, CommState.KeyType.TDES, CommState.KeyIndex.INDEX0,
                MAIN_KEY, new byte[0], new byte[0]).success);
        WorkKeyResult work = PosController.loadWorkKey(CommState.WorkKeyType.PINKEY, des(Cipher.ENCRYPT_MODE, MAIN_KEY, WORK_KEY));
        assertEquals(CommState.CommResult.NOERROR, work.commResult);
        assertArrayEquals(Arrays.copyOf(des(Cipher.ENCRYPT_MODE, WORK_KEY, new byte[8]), 4), work.data);
        if (dukpt) {
            // WORK_KEY is passed as both arguments; keyLoading shows the check value follows the
            // first.
            assertTrue(PosController.loadDukptKey(CommState.KeyType.TDES, WORK_KEY, WORK_KEY).success);
        }
    }

    @Test
    public void initConnectDisconnectDestroy() {
        assertEquals(CommState.DeviceType.BLUETOOTH, PosController.getDeviceType());
        connect();
        assertTrue(PosController.isConnected());
        // 0x1d04 is the date/time command sent while connecting, the same code the stray reply in
        // replyForAnotherCommandIsParamsError answers.
        assertTrue(reader.commands.contains(0x1d04));
        PosController.disconnectPos();
        assertFalse(PosController.isConnected());
        assertEquals(CommState.CommResult.CONNDISCONNECT, PosController.queryStatus().commResult);
    }

    @Test
    public void dateTimeGoesOutInAsciiDigitsWhateverTheLocale() {
        Locale locale = Locale.getDefault();
        // Connect succeeds only if the date/time goes out in digits the reader accepts, even under
        // a locale whose default digits need not be ASCII. The old default is restored in finally
        // for later tests.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            connect();
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void connectFailsAndTearsDownWhenDateTimeIsRefused() {
        // With manufacturerId 9 the reader refuses the date/time, and connect must fail and leave
        // nothing connected.
        reader.manufacturerId = 9;
        assertFalse(PosController.connectPos(MAC).connected);
        assertFalse(PosController.isConnected());
    }

    @Test
    public void readPosInfoReportsTheReaderAndItsKeys() throws Exception {
        connect();
        PosInfo info = PosController.readPosInfo();
        assertEquals(CommState.CommResult.NOERROR, info.commResult);
        assertEquals("SN20240001", info.serialNumber);
        // A reader with no keys reports DEFAULT and keyState 0. After the main, work and DUKPT
        // loads it reports WORKKEYLOAD and 7.
        assertEquals(CommState.KeyLoadType.DEFAULT, info.keyLoadType);
        assertEquals(0, info.keyState);
        assertEquals("M60M-READER-V2.60", info.version);
        assertEquals("4146V260", info.firmwareInfo);
        assertEquals("", info.extraInfo);
        // newVersion is true for V2.60 and false for V2.51 (versionCutOff), so the cut-off lies
        // above 2.51 and at most at 2.60.
        assertTrue(info.newVersion);

        loadKeys(true);
        info = PosController.readPosInfo();
        assertEquals(CommState.KeyLoadType.WORKKEYLOAD, info.keyLoadType);
        assertEquals(7, info.keyState);
    }

    @Test
    public void versionCutOff() {
        reader.version = "M60M-READER-V2.51";
        connect();
        assertFalse(PosController.readPosInfo().newVersion);
    }

    @Test
    public void replyForAnotherCommandIsParamsError() throws Exception {
        connect();
        // a late reply to the date/time packet is waiting when readPosInfo asks
        byte[] body = {'/', 0x1d, 0x04, 9, '0', '0', 0};
        // The check byte starts from the body length, 7, and XORs in every body byte.
        byte lrc = (byte) body.length;
        for (byte b : body) {
            lrc ^= b;
        }
        // Frame: 'A', 'F', two length bytes (0 then 7), the body, byte 3, then the check byte.
        byte[] stray = CardReader.concat(new byte[] {'A', 'F', 0, (byte) body.length}, body, new byte[] {3, lrc});
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().write(stray);
        // Gives the read side time to take the stray frame before readPosInfo sends its own
        // command.
        Thread.sleep(200);
        // The waiting reply answers 0x1d04, not readPosInfo's command, and is reported as
        // PARAMSERR.
        assertEquals(CommState.CommResult.PARAMSERR, PosController.readPosInfo().commResult);
    }

    @Test
    public void queryStatusIsReadyOnlyWithoutACardIn() {
        connect();
        StatusResult status = PosController.queryStatus();
        assertEquals(CommState.CommResult.NOERROR, status.commResult);
        assertTrue(status.ready);
        reader.insert(CARD);
        assertFalse(PosController.queryStatus().ready);
    }

    @Test
    public void keyLoading() throws Exception {
        connect();
        loadKeys(false);
        // The same encrypted bytes are loaded as an AES PIN key. Its check value is the first 4
        // bytes of AES-128 under WORK_KEY over 16 zero bytes.
        WorkKeyResultExt ext = PosController.loadWorkKeyExt(CommState.WorkKeyExtType.PINKEY, des(Cipher.ENCRYPT_MODE, MAIN_KEY, WORK_KEY));
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(WORK_KEY, "AES"));
        assertArrayEquals(Arrays.copyOf(aes.doFinal(new byte[16]), 4), ext.data);
        assertEquals(4, ext.length);
        DukptResult dukpt = PosController.loadDukptKey(CommState.KeyType.TDES, WORK_KEY, MAIN_KEY);
        assertTrue(dukpt.success);
        // The check value follows the first key, WORK_KEY; MAIN_KEY as the second does not change
        // it.
        assertArrayEquals(Arrays.copyOf(des(Cipher.ENCRYPT_MODE, WORK_KEY, new byte[8]), 4), dukpt.checkValue);
        // A 5-byte main key is rejected.
        assertFalse(PosController.loadMainKey(CommState.InitParam.INIT, CommState.KeyType.TDES, CommState.KeyIndex.INDEX0,
                new byte[5], new byte[0], new byte[0]).success);
    }

    @Test
    public void setEmvParamHandsTheBytesOn() {
        connect();
        assertTrue(PosController.setEmvParam("9F1A020356"));
        assertArrayEquals(HexUtils.hexToBytes("9F1A020356"), reader.emvParams);
    }

    @Test
    public void saleOfZeroTakesTheAmountTypedOnTheReader() {
        connect();
        // The amount stays 0, so the reader takes the amount typed on it, 1000.
        reader.typedAmount = "1000";
        reader.insert(CARD);
        TransRequest request = new TransRequest();
        request.func = CommState.TransFunc.FUNC_SALE;
        TransResult result = PosController.transact(request);
        assertEquals(CommState.CommResult.NOERROR, result.commResult);
        // transact writes the typed amount back into the request as well as into result.amount as
        // text.
        assertEquals(1000, request.amount);
        assertEquals("1000", result.amount);
        assertEquals(2, result.cardType);
        assertEquals("6222021234567890123", result.pan);
        assertEquals("2512", result.expiryData);
        assertEquals("201", result.serviceCode);
        // PAN, separator D, expiry, service code: 6222021234567890123 + D + 2512 + 201.
        assertEquals("6222021234567890123D2512201", result.track2);
        assertEquals("01", result.panSerialNo);
        // the IC data answers the sale's tag list with the typed amount
        assertTrue(result.icData.contains("9F0206000000001000"));
        assertTrue(result.toString().contains("Main account:6222021234567890123\n"));
    }

    @Test
    public void abandonedAmountEntrySendsNoTransaction() {
        connect();
        // No typed amount and amount 0: NOERROR with status 0, and the transaction command 0x8009
        // is never sent.
        TransRequest request = new TransRequest();
        request.func = CommState.TransFunc.FUNC_SALE;
        TransResult result = PosController.transact(request);
        assertEquals(CommState.CommResult.NOERROR, result.commResult);
        assertEquals(0, result.status);
        assertFalse(reader.commands.contains(0x8009));
    }

    @Test
    public void cancelCommWhileWaitingForACard() throws Exception {
        connect();
        TransRequest request = new TransRequest();
        request.amount = 500;
        TransResult[] result = new TransResult[1];
        // transact blocks waiting for a card, since none is inserted. It runs on its own thread so
        // the test thread can call cancelComm, and the one-element array carries the result out of
        // the lambda.
        Thread trans = new Thread(() -> result[0] = PosController.transact(request));
        trans.start();
        // Poll until 0x8009 has reached the reader, so the cancel lands while the transaction
        // waits and not before it starts.
        while (!reader.commands.contains(0x8009)) {
            Thread.sleep(20);
        }
        PosController.cancelComm();
        trans.join(10000);
        assertEquals(CommState.CommResult.CANCEL, result[0].commResult);
    }

    /**
     * Loads the keys (with DUKPT when asked) and, for AES, the AES PIN key too. It then expects a
     * 4-digit PIN to be taken.
     */
    private PinInputResult pin(boolean aes, boolean dukpt) throws Exception {
        loadKeys(dukpt);
        if (aes) {
            PosController.loadWorkKeyExt(CommState.WorkKeyExtType.PINKEY, des(Cipher.ENCRYPT_MODE, MAIN_KEY, WORK_KEY));
        }
        PinInputResult result = PosController.inputPin("1234");
        assertEquals(CommState.CommResult.NOERROR, result.commResult);
        assertEquals(CommState.PinResult.OK, result.pinResult);
        assertEquals(4, result.pinLen);
        return result;
    }

    @Test
    public void inputPinGivesTheBlockOfThePinAndThePan() throws Exception {
        connect();
        reader.insert(CARD);
        PinInputResult result = pin(false, false);
        // format 0: 041234FFFFFFFFFF XOR 0000 + 12 PAN digits before the check digit
        byte[] clear = des(Cipher.DECRYPT_MODE, WORK_KEY, result.pinBlock);
        byte[] expected = HexUtils.hexToBytes("041234FFFFFFFFFF");
        // From PAN 6222021234567890123 the final 3 is dropped, and the last 12 of the rest,
        // 123456789012, follow four zero digits.
        byte[] pan = HexUtils.hexToBytes("0000123456789012");
        for (int i = 0; i < 8; i++) {
            expected[i] ^= pan[i];
        }
        assertArrayEquals(expected, clear);
        // No DUKPT key was loaded, so no KSN comes back.
        assertNull(result.ksn);
    }

    @Test
    public void inputPinLayoutsByBodyLength() throws Exception {
        connect();
        reader.insert(CARD);
        // Three reply layouts, told apart by body length: an 8-byte DES block with a 10-byte KSN,
        // a 16-byte AES block with a KSN, and a 16-byte AES block alone.
        PinInputResult des8Ksn = pin(false, true);
        assertEquals(8, des8Ksn.pinBlock.length);
        assertEquals(10, des8Ksn.ksn.length);
        PinInputResult aes16Ksn = pin(true, true);
        assertEquals(16, aes16Ksn.pinBlock.length);
        assertEquals(10, aes16Ksn.ksn.length);
        // Reloading the main key is expected to drop the DUKPT state, so the next AES reply
        // carries no KSN.
        assertTrue(PosController.loadMainKey(CommState.InitParam.INIT, CommState.KeyType.TDES, CommState.KeyIndex.INDEX0,
                MAIN_KEY, new byte[0], new byte[0]).success);
        PosController.loadWorkKeyExt(CommState.WorkKeyExtType.PINKEY, des(Cipher.ENCRYPT_MODE, MAIN_KEY, WORK_KEY));
        PinInputResult aes16 = PosController.inputPin("1234");
        assertEquals(16, aes16.pinBlock.length);
        assertNull(aes16.ksn);
    }
}
