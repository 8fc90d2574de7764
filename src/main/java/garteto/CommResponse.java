/*
 * Wraps one reply with a read cursor over its payload. The constructor derives the result from the
 * two status bytes. The read methods advance readPos, which counts in whole-frame positions and is
 * shifted by LEAD to index body.
 */
package garteto;

/**
 * One reply of the reader. Positions are those of the whole frame: "AF", two length bytes, '/',
 * type, code, sequence and two ASCII status bytes make the 10-byte header, the payload follows,
 * and ETX and LRC are the 2-byte trailer; bodyLen is the length of the whole frame. body holds
 * the frame from '/' to the end of the payload, as PosBluetoothManager.verify returns it.
 */
public final class CommResponse {
    private static final int HEADER = 10;
    /** The "AF" and length bytes that body lacks. */
    private static final int LEAD = 4;

    private final CommState.CommResult commRet;
    private final byte[] body;
    public final int bodyLen;
    /**
     * Starts at frame position 10, the first payload byte, which is body index 6.
     */
    public int readPos = HEADER;

    CommResponse(CommState.CommResult commRet) {
        this.commRet = commRet;
        this.body = new byte[0];
        // With an empty body, this makes readData see nothing left.
        this.bodyLen = HEADER + 2;
    }

    /**
     * reply is the verified body, the two bytes "07" of a timeout, or null when nothing usable
     * came back. Status "00" is NOERROR, "07" TIMEOUT, "08" CANCEL; any other is CMDNOTSUPPORT.
     */
    CommResponse(byte[] reply) {
        // Below 6 bytes there is no full header to read a status from.
        if (reply == null || reply.length < HEADER - LEAD) {
            boolean timeout = reply != null && reply.length == 2 && reply[0] == '0' && reply[1] == '7';
            this.commRet = timeout ? CommState.CommResult.TIMEOUT : CommState.CommResult.CONNFAIL;
            this.body = new byte[0];
        } else {
            String status = new String(reply, 4, 2);
            if (status.equals("00")) {
                this.commRet = CommState.CommResult.NOERROR;
            } else if (status.equals("07")) {
                this.commRet = CommState.CommResult.TIMEOUT;
            } else if (status.equals("08")) {
                this.commRet = CommState.CommResult.CANCEL;
            } else {
                this.commRet = CommState.CommResult.CMDNOTSUPPORT;
            }
            this.body = reply;
        }
        // Adds back the 4 lead bytes and the 2 trailer bytes: a 9-byte body (header plus 3 payload
        // bytes) gives 15.
        this.bodyLen = this.body.length + LEAD + 2;
    }

    public final CommState.CommResult getCommRet() {
        return commRet;
    }

    /** Command type in the high byte, command code in the low byte; 0 without a reply. */
    public final int getCmd() {
        // body[1] is the type and body[2] the code, after '/' at index 0.
        return body.length < 3 ? 0 : (body[1] & 0xFF) << 8 | body[2] & 0xFF;
    }

    /** 0 past the end of the payload. */
    public final byte readByte() {
        return readBytes(1)[0];
    }

    /** Zero bytes stand in for what lies past the end of the payload. */
    public final byte[] readBytes(int n) {
        byte[] ret = HexUtils.subBytes(body, readPos - LEAD, n);
        readPos += n;
        return ret;
    }

    /** An LLVAR: two BCD length bytes, then GBK text. */
    public final String readString() {
        byte[] value = HexUtils.unpackLlvar(body, readPos - LEAD);
        readPos += 2 + value.length;
        return HexUtils.bytesToGbkString(value, value.length);
    }

    /** The rest of the payload, or null when none is left. */
    public final byte[] readData() {
        // left works out to body.length + 4 - readPos: with a 9-byte body and readPos 10 that is
        // 3, the whole payload.
        int left = bodyLen - 2 - readPos;
        return left > 0 ? readBytes(left) : null;
    }

    /** The whole payload. */
    public final byte[] getData() {
        // Reads from body index 6 whatever readPos is.
        return HexUtils.subBytes(body, HEADER - LEAD, Math.max(0, body.length - (HEADER - LEAD)));
    }
}
