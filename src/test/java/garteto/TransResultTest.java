/*
 * Builds reply bodies for command 0x8009 by hand and feeds them to TransResult.parseResponse. The
 * tests check how the payload maps to fields, how tag 95 in the IC data is zeroed, CodecUtils' TLV
 * sizes, and how toString follows PosController.locale. Payload entries are a one-byte tag, a
 * two-byte length and the value. Tests that change the static PosController.locale or
 * manufacturerId put them back afterwards.
 */
package garteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card fields of a transaction request, and TransResult's decoding of a reply and its report.
 */
@RunWith(RobolectricTestRunner.class)
public class TransResultTest {

    private static TransResult parse(String payloadHex) {
        // The body carries status "00" and the payload without any framing.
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
        // Without the plain flag, track2 keeps all six hex digits despite its length of 5.
        TransResult result = parse("05000105" + "070003123456");
        assertEquals("123456", result.track2);
    }

    @Test
    public void tag95IsZeroedAfterLongFormLengths() {
        byte manufacturerId = PosController.manufacturerId;
        PosController.manufacturerId = 12;
        // 256 filler bytes, the length both 9F10 forms declare.
        String filler = "11".repeat(256);
        try {
            // 9F10 with a two-byte and with a three-byte length, then 95
            assertTrue(parse("01000103" + "0B010C" + "9F10820100" + filler + "95058000000000").icData.endsWith("95050000000000"));
            assertTrue(parse("01000103" + "0B010D" + "9F1083000100" + filler + "95058000000000").icData.endsWith("95050000000000"));
        } finally {
            PosController.manufacturerId = manufacturerId;
        }
    }

    @Test
    public void cardFieldsEncodeToTheirExactSize() {
        Map<String, String> kv = new LinkedHashMap<>();
        kv.put("03", "AB".repeat(100));
        kv.put("04", "CD".repeat(200));
        kv.put("0B", null);
        // 03 with 100 bytes takes a tag and one length byte. 04 with 200 bytes takes 0x81 and a
        // length byte, since 200 is 128 or more. 0B with null takes a tag and a zero length. Total
        // 2+100+3+200+2 = 307.
        byte[] tlv = CodecUtils.encodeTlvMap(kv);
        assertEquals(2 + 100 + 3 + 200 + 2, tlv.length);
        assertEquals(100, tlv[1]);
        // Tag 04 sits at 102, after tag 03, its length and 100 bytes. So 0x81 is at 103, 200 at
        // 104, the data runs to 304 and 0B is at 305.
        assertEquals((byte) 0x81, tlv[103]);
        assertEquals((byte) 200, tlv[104]);
        assertEquals(0x0B, tlv[305]);
    }

    @Test
    public void reportFollowsTheLocale() {
        TransResult result = parse("01000101");
        result.commResult = CommState.CommResult.CANCEL;
        PosController.locale = Locale.ENGLISH;
        // English prints the enum name CANCEL, while China and Germany print Canceled. Only China
        // translates the card type explanation.
        assertTrue(result.toString().startsWith("Communication results:CANCEL\nCard type:1\nExplanation by card type:Swipe card\n"));
        PosController.locale = Locale.CHINA;
        assertTrue(result.toString().startsWith("Communication results:Canceled\nCard type:1\nExplanation by card type:刷卡\n"));
        PosController.locale = Locale.GERMANY;
        assertTrue(result.toString().startsWith("Communication results:Canceled\nCard type:1\nExplanation by card type:Swipe card\n"));
    }

    /** A verified reply body: '/', type, code, sequence, status, payload. */
    static final class CommResponseBody {
        static byte[] of(int cmd, String status, byte[] payload) {
            // For 0x8009 with "00" this gives 2F 80 09 01 30 30: '/', high and low command byte,
            // sequence 1 and the two status characters.
            byte[] head = {'/', (byte) (cmd >> 8), (byte) cmd, 1, (byte) status.charAt(0), (byte) status.charAt(1)};
            byte[] body = new byte[head.length + payload.length];
            System.arraycopy(head, 0, body, 0, head.length);
            System.arraycopy(payload, 0, body, head.length, payload.length);
            return body;
        }
    }
}
