package garteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TransResult's decoding of a transaction reply and its report.
 */
@RunWith(RobolectricTestRunner.class)
public class TransResultTest {

    private static TransResult parse(String payloadHex) {
        byte[] body = CommResponseBody.of(0x8009, "00", HexUtils.hexToBytes(payloadHex));
        TransResult result = new TransResult();
        result.parseResponse(new CommResponse(body));
        return result;
    }

    @After
    public void resetLocale() {
        PosController.locale = Locale.CHINA;
    }

    @Test
    public void plainTracksAreCutToTheirLengthAndATruncatedEntryEndsTheParse() {
        // card type 1; track2Len 5; track2 3 bytes; trackisplain 1; then a PAN entry claiming 9 bytes
        TransResult result = parse("01000101" + "05000105" + "070003123456" + "1400" + "0101" + "02000931");
        assertEquals(1, result.cardType);
        assertEquals("12345", result.track2);
        assertTrue(result.trackIsPlain);
        assertNull(result.pan);
    }

    @Test
    public void encryptedTracksKeepTheirHex() {
        TransResult result = parse("05000105" + "070003123456");
        assertEquals("123456", result.track2);
    }

    @Test
    public void reportFollowsTheLocale() {
        TransResult result = parse("01000101");
        result.commResult = CommState.CommResult.CANCEL;
        PosController.locale = Locale.ENGLISH;
        assertTrue(result.toString().startsWith("Communication results:CANCEL\nCard type:1\nExplanation by card type:Swipe card\n"));
        PosController.locale = Locale.CHINA;
        assertTrue(result.toString().startsWith("Communication results:Canceled\nCard type:1\nExplanation by card type:刷卡\n"));
        PosController.locale = Locale.GERMANY;
        assertTrue(result.toString().startsWith("Communication results:Canceled\nCard type:1\nExplanation by card type:Swipe card\n"));
    }

    /** A verified reply body: '/', type, code, sequence, status, payload. */
    static final class CommResponseBody {
        static byte[] of(int cmd, String status, byte[] payload) {
            byte[] head = {'/', (byte) (cmd >> 8), (byte) cmd, 1, (byte) status.charAt(0), (byte) status.charAt(1)};
            byte[] body = new byte[head.length + payload.length];
            System.arraycopy(head, 0, body, 0, head.length);
            System.arraycopy(payload, 0, body, head.length, payload.length);
            return body;
        }
    }
}
