/*
 * Groups the enums of the reader API: DeviceType picks the link, CommResult and PinResult report
 * outcomes, and each enum with a value field carries the byte it sends.
 */
package garteto;

/**
 * The reader API's enums. Those with a value send it on the wire as one byte.
 */
public final class CommState {

    public enum DeviceType { AUDIO, BLUETOOTH }

    /**
     * CommResponse maps status "00", "07" and "08" to NOERROR, TIMEOUT and CANCEL. A reply that is
     * absent or too short becomes TIMEOUT or CONNFAIL, and CommLink gives CONNDISCONNECT.
     */
    public enum CommResult { NOERROR, PARAMSERR, CANCEL, CMDNOTSUPPORT, CONNDISCONNECT, CONNFAIL, TIMEOUT }

    public enum PinResult { OK, TIMEOUT, CANCEL }

    public enum KeyLoadType { DEFAULT, WORKKEYLOAD, MAINKEYLOAD, KEKLOAD }

    /**
     * Ordinals follow declaration order, so inserting a constant renumbers every later one.
     */
    public enum TransFunc {
        FUNC_BALANCE, FUNC_SALE, FUNC_VOID_SALE, FUNC_REFUND, FUNC_PREAUTH, FUNC_REVERSAL, FUNC_TC,
        FUNC_EMV_SCRIPE, FUNC_QPBOC, FUNC_INSTALMENT, FUNC_BONUS_ALLIANCE, FUNC_BONUS_IIS_SALE,
        FUNC_ALLIANCE_BALANCE, FUNC_EC_PURCHASE, FUNC_EC_LOAD, FUNC_EC_LOAD_CASH,
        FUNC_EC_VOID_LOAD_CASH, FUNC_EC_BALANCE, FUNC_EC_NOT_BIND_IN, FUNC_EC_NOT_BIND_OUT,
        FUNC_PBOC_LOG, FUNC_LOAD_LOG
    }

    /** INIT makes loadMainKey clear the keys already in the reader first. */
    public enum InitParam {
        INIT(1);
        public final int value;
        InitParam(int value) { this.value = value; }
    }

    /** TDES: double-length (16-byte) triple-DES keys. */
    public enum KeyType {
        TDES(1);
        public final int value;
        KeyType(int value) { this.value = value; }
    }

    public enum KeyIndex {
        INDEX0(0);
        public final int value;
        KeyIndex(int value) { this.value = value; }
    }

    public enum WorkKeyType {
        PINKEY(1);
        public final int value;
        WorkKeyType(int value) { this.value = value; }
    }

    public enum WorkKeyExtType {
        PINKEY(1);
        public final int value;
        WorkKeyExtType(int value) { this.value = value; }
    }

    /** Which cards the reader accepts: bit 1 magnetic, bit 2 IC, bit 4 contactless. */
    public enum CardMode {
        /**
         * 7 is 1 | 2 | 4, all three card kinds.
         */
        FULL(7);
        public final int value;
        CardMode(int value) { this.value = value; }
    }

    /** Whether the reader asks for a PIN inside the transaction; FORBIT does not. */
    public enum PinMode {
        FORBIT(0);
        public final int value;
        PinMode(int value) { this.value = value; }
    }
}
