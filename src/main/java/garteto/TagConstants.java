/*
 * Constant tag byte arrays of one or two bytes each, named after the EMV data elements they stand
 * for. TransResult compares parsed IC data against TAG_95. The other constants give the tags that
 * the reader is asked to return.
 */
package garteto;

/**
 * EMV tag bytes that the reader is asked to return.
 */
public final class TagConstants {
    /**
     * Two-byte tags start with a byte whose low five bits are all ones (0x9F, 0x5F, 0xDF), which
     * in BER marks that another tag byte follows. Single-byte tags such as 0x95, 0x9A, 0x9C, 0x82
     * and 0x84 do not have this pattern.
     */
    public static final byte[] APP_CRYPTOGRAM = {(byte) 0x9F, 0x26};
    public static final byte[] CRYPTOGRAM_INFO_DATA = {(byte) 0x9F, 0x27};
    public static final byte[] ISSUER_APP_DATA = {(byte) 0x9F, 0x10};
    public static final byte[] UNPREDICTABLE_NUMBER = {(byte) 0x9F, 0x37};
    public static final byte[] APP_TRANSACTION_COUNTER = {(byte) 0x9F, 0x36};
    public static final byte[] TVR = {(byte) 0x95};
    public static final byte[] TRANSACTION_DATE = {(byte) 0x9A};
    public static final byte[] TRANSACTION_TYPE = {(byte) 0x9C};
    public static final byte[] AMOUNT_AUTHORISED = {(byte) 0x9F, 0x02};
    /**
     * No cast is needed here because 0x5F and 0x2A both fit in a signed byte; the other arrays
     * cast values above 0x7F.
     */
    public static final byte[] TRANSACTION_CURRENCY_CODE = {0x5F, 0x2A};
    public static final byte[] AIP = {(byte) 0x82};
    public static final byte[] TERMINAL_COUNTRY_CODE = {(byte) 0x9F, 0x1A};
    public static final byte[] AMOUNT_OTHER = {(byte) 0x9F, 0x03};
    public static final byte[] TERMINAL_CAPABILITIES = {(byte) 0x9F, 0x33};
    public static final byte[] CVM_RESULTS = {(byte) 0x9F, 0x34};
    public static final byte[] TERMINAL_TYPE = {(byte) 0x9F, 0x35};
    public static final byte[] TRANSACTION_SEQUENCE_COUNTER = {(byte) 0x9F, 0x41};
    public static final byte[] DEDICATED_FILE_NAME = {(byte) 0x84};
    public static final byte[] APP_VERSION_NUMBER = {(byte) 0x9F, 0x09};
    public static final byte[] IFD_SERIAL_NUMBER = {(byte) 0x9F, 0x1E};
    public static final byte[] CARD_PRODUCT_ID = {(byte) 0x9F, 0x63};
    public static final byte[] SCRIPT_RESULT = {(byte) 0xDF, 0x31};
    /**
     * This is the same array object as TVR, not a copy. TransResult checks both its length of 1
     * and its byte when it looks for tag 95 inside IC data.
     */
    public static final byte[] TAG_95 = TVR;
}
