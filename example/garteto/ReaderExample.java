/*
 * Drives one sale end to end as a Robolectric test. A CardReader gets a card and an amount from
 * system properties, then PosController connects to it over Bluetooth and reads its info. It loads
 * a clear main key and a PIN key encrypted under it, runs a sale and enters the PIN, printing each
 * result. The steps run in the order the reader needs: connect before any command, keys before the
 * transaction, and destroy before the reader stops.
 */
package garteto;

import garteto.stub.CardReader;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example (run through the example profile, see README): the host app's part of a sale on
 * the reader stand-in, with the card given on the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    private static final String MAC = "00:11:22:33:AA:BB";

    @Test
    public void run() throws Exception {
        // Each card detail can be set with -D on the command line; the literal is used when the
        // property is absent.
        String pan = System.getProperty("pan", "6222021234567890123");
        String expiry = System.getProperty("expiry", "2512");
        String amount = System.getProperty("amount", "1000");
        String pin = System.getProperty("pin", "1234");

        CardReader reader = new CardReader("SN20240001", "M60M-READER-V2.60", "4146V260");
        reader.attachClassic(MAC);
        reader.typedAmount = amount;
        reader.insert(new CardReader.Card(pan, expiry, "201", 2, pin));

        PosController.init(RuntimeEnvironment.getApplication(), CommState.DeviceType.BLUETOOTH);
        System.out.println("connectPos: " + PosController.connectPos(MAC).connected);
        PosInfo info = PosController.readPosInfo();
        System.out.println("readPosInfo: " + info.commResult + " serial=" + info.serialNumber + " version=" + info.version);

        byte[] mainKey = HexUtils.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
        byte[] pinKey = HexUtils.hexToBytes("11223344556677888877665544332211");
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        // DESede takes a 24-byte key, so the 16-byte main key K1K2 is extended with its own first
        // 8 bytes to K1K2K1, which gives the same cipher as the double-length key.
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CardReader.concat(mainKey, Arrays.copyOf(mainKey, 8)), "DESede"));
        PosController.loadMainKey(CommState.InitParam.INIT, CommState.KeyType.TDES, CommState.KeyIndex.INDEX0, mainKey, new byte[0], new byte[0]);
        // The PIN key goes over encrypted under the main key; with NoPadding its 16 bytes encrypt
        // as two 8-byte ECB blocks.
        PosController.loadWorkKey(CommState.WorkKeyType.PINKEY, des.doFinal(pinKey));

        TransRequest sale = new TransRequest();
        sale.func = CommState.TransFunc.FUNC_SALE;
        TransResult result = PosController.transact(sale);
        System.out.println("transact: amount=" + result.amount + "\n" + result);

        PinInputResult pinResult = PosController.inputPin(pin);
        System.out.println("inputPin: " + pinResult.pinResult + " length=" + pinResult.pinLen
                + " block=" + HexUtils.bytesToHex(pinResult.pinBlock));
        PosController.destroy();
        reader.stop();
    }
}
