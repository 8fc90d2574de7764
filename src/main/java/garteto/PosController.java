/*
 * Drives a card reader through CommLink. Each operation builds a CommPacket from a command code
 * and its fields, sends it with a fixed or default timeout, and turns the CommResponse into a
 * result object. The result's commResult is checked before any body byte is read. init must run
 * before connecting, because it sets up the link and records the locale and manufacturer ID that
 * later packets carry. Shared static state includes the cached posInfo, the locale used for
 * display names, and the transaction callback held while transact runs.
 */
package garteto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PosController {
    /**
     * init replaces this with the device's first configured locale. TransRequest compares it with
     * the China locale to choose display names.
     */
    public static Locale locale = Locale.CHINA;
    /**
     * init sets this to 6. It is then sent in the date-time packet of connectPos and in every
     * encoded transaction request.
     */
    public static byte manufacturerId = 0;
    public static boolean enabled = true;
    private static String tag = "Controler";
    private static String versionString = "VER2.2.20210628";
    /**
     * readPosInfo caches its last successful result here, and connectPos clears it after a
     * successful time exchange.
     */
    static PosInfo posInfo = null;

    static CommChannel comm = new CommChannel();

    /**
     * Default listener that only logs plug and unplug events.
     */
    public static DeviceListener deviceListener = new DeviceListener() {

        @Override
        public final void onPlugin(String deviceName) {
            Log.i(PosController.tag, "listener device_Plugin " + deviceName);
        }

        @Override
        public final void onPlugout(String deviceName) {
            Log.i(PosController.tag, "listener device_Plugout " + deviceName);
        }
    };

    /**
     * Holds the request's callback while transact runs, and is reset to null once the main
     * exchange finishes.
     */
    public static TransRequest.TransCallback transCallback = null;
    public static StatusListener statusListener = null;
    public static ConnectListener connListener = null;

    /**
     * Scans the installed APK's zip entries and returns the name of the first one containing
     * "VER". If the package lookup or zip read fails, or no entry matches, it falls back to
     * versionString.
     */
    private static String getApkVersion(Context context) {
        try {
            // 获取 APK 路径
            String apkPath = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
            try (ZipFile zipFile = new ZipFile(apkPath)) {

                // 遍历 APK 中的文件
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String fileName = entry.getName();
                    if (fileName.contains("VER")) {  // 提取版本号文件
                        return fileName;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return PosController.versionString;
    }

    public static void init(Context appContext, CommState.DeviceType devType) {

        Log.w(tag, getApkVersion(appContext));
        Log.w(tag, "MODEL:" + Build.MODEL);
        Log.w(tag, "ModelConnectInfo:" + ModelInfo.getConnectInfo());
        Log.w(tag, "ManufacturerID:" + 6);
        // The ID is fixed at 6 whatever device is attached, and it is logged both before and after
        // the assignment.
        manufacturerId = 6;
        Log.w(tag, "SetManufacturerID:" + manufacturerId);


        // Sets up the link for the chosen device type; the connect and send methods below all
        // depend on it.
        CommLink.init(appContext, devType);
        Configuration cfg = appContext.getResources().getConfiguration();
        // API 24 and later expose a locale list, and its first entry is used; older versions read
        // the single deprecated locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = cfg.getLocales().get(0);
        } else {
            locale = cfg.locale;
        }
        Log.d(tag, "Controller locale:" + locale);
        Log.d(tag, "Controller >>>:" + Locale.CHINA);

    }

    public static void destroy() {

        Log.d(tag, ">>>>>>Destory");
        // Releases the link that init set up.
        CommLink.release();
    }

    public static CommState.DeviceType getDeviceType() {
        return CommLink.getDeviceType();
    }

    /**
     * Sends the PIN as a length-prefixed string and waits up to 100 seconds. Status bytes 0, 2 and
     * 6 map to OK, TIMEOUT and CANCEL. Any other status returns at once, leaving pinResult unset
     * and reading no PIN data.
     */
    public static PinInputResult inputPin(String pin) {
        CommPacket packet = new CommPacket(0x1a21);
        packet.putByte((byte) 0x06);
        packet.putByte((byte) 0x1e);
        packet.putLvString(pin);
        packet.putByte((byte) 0x00);
        CommResponse info = CommLink.sendWithTimeout(packet, 100000);

        PinInputResult pinInfo = new PinInputResult();

        pinInfo.commResult = info.getCommRet();
        if (pinInfo.commResult != CommState.CommResult.NOERROR) return pinInfo;

        byte ret = info.readByte();
        if (ret == 0) {
            pinInfo.pinResult = CommState.PinResult.OK;
        } else if (ret == 0x02) {
            pinInfo.pinResult = CommState.PinResult.TIMEOUT;
        } else if (ret == 0x06) {
            pinInfo.pinResult = CommState.PinResult.CANCEL;
        } else {
            return pinInfo;
        }

        if (pinInfo.pinResult.equals(CommState.PinResult.OK)) {
            Log.d(tag, ">>>InputPin body len:" + info.bodyLen);
            pinInfo.pinLen = info.readByte();
            // The body length decides the layout after the PIN length byte. 0x16 gives an 8-byte
            // block, 0x20 an 8-byte block plus a 10-byte KSN, 0x28 a 16-byte block plus the KSN,
            // and 0x1e a 16-byte block. Any other length falls back to an 8-byte block.
            if (info.bodyLen == 0x16) {
                pinInfo.pinBlock = info.readBytes(8);

            } else if (info.bodyLen == 0x20) {
                pinInfo.pinBlock = info.readBytes(8);
                pinInfo.ksn = info.readBytes(10);
            } else if (info.bodyLen == 0x28) {
                pinInfo.pinBlock = info.readBytes(16);
                pinInfo.ksn = info.readBytes(10);
            } else if (info.bodyLen == 0x1e) {
                pinInfo.pinBlock = info.readBytes(16);
            } else {
                pinInfo.pinBlock = info.readBytes(8);
            }
        }
        return pinInfo;

    }

    /**
     * Writes the init mode, key type and index as single bytes, then the key, MAC and track as
     * length-prefixed fields. success is true only when the reply is error-free and its first byte
     * is 0.
     */
    public static MainKeyResult loadMainKey(CommState.InitParam param, CommState.KeyType type, CommState.KeyIndex index, byte[] mainkey, byte[] mac, byte[] track) {
        Log.d(tag, ">>>>>>LoadMainKey");
        CommPacket packet = new CommPacket(0x3A22);
        packet.putByte((byte) param.value);
        packet.putByte((byte) type.value);

        packet.putByte((byte) index.value);

        packet.putLvBytes(mainkey);
        packet.putLvBytes(mac);
        packet.putLvBytes(track);
        CommResponse info = CommLink.send(packet);
        MainKeyResult result = new MainKeyResult();
        result.commResult = info.getCommRet();

        Log.d(tag, "LoadMainKey retMap.getCommRet():" + info.getCommRet());
        if (result.commResult == CommState.CommResult.NOERROR) {

            result.success = (info.readByte() == 0);
        }
        Log.d(tag, "LoadMainKey Result:" + result.success);
        return result;
    }

    /**
     * Sends the type byte followed by the raw data, then returns whatever body remains. length is
     * 0 when readData gives null.
     */
    public static WorkKeyResult loadWorkKey(CommState.WorkKeyType type, byte[] data) {
        CommPacket packet = new CommPacket(0x1C01);
        packet.putByte((byte) type.value);
        packet.putBytes(data);
        CommResponse info = CommLink.send(packet);
        WorkKeyResult result = new WorkKeyResult();
        result.commResult = info.getCommRet();
        if (result.commResult == CommState.CommResult.NOERROR) {
            result.data = info.readData();
            if (result.data != null) {
                result.length = result.data.length;
            } else {
                result.length = 0;
            }
        }
        return result;
    }

    /**
     * Same exchange as loadWorkKey, but with its own command code and the extended type enum.
     */
    public static WorkKeyResultExt loadWorkKeyExt(CommState.WorkKeyExtType type, byte[] data) {
        CommPacket packet = new CommPacket(0x1C02);
        packet.putByte((byte) type.value);
        packet.putBytes(data);
        CommResponse info = CommLink.send(packet);
        WorkKeyResultExt result = new WorkKeyResultExt();
        result.commResult = info.getCommRet();
        if (result.commResult == CommState.CommResult.NOERROR) {
            result.data = info.readData();
            if (result.data != null) {
                result.length = result.data.length;
            } else {
                result.length = 0;
            }
        }
        return result;
    }

    /**
     * Returns the EMV tags that TransRequest.encode concatenates when the caller gave no tlvList.
     * The purchase-like functions share one 21-tag list, and TC uses that list minus the dedicated
     * file name. Reversal and script each use a short list, and any other function gets an empty
     * list.
     */
    public static List<byte[]> buildTlvTagList(CommState.TransFunc func) {
        List<byte[]> tags = new ArrayList<>();
        switch (func) {
            case FUNC_SALE:
            case FUNC_PREAUTH:
            case FUNC_EC_PURCHASE:
            case FUNC_EC_LOAD_CASH:
            case FUNC_EC_VOID_LOAD_CASH:
            case FUNC_BONUS_ALLIANCE:
            case FUNC_BONUS_IIS_SALE:
            case FUNC_EC_NOT_BIND_IN:
            case FUNC_INSTALMENT:
            case FUNC_BALANCE:
            case FUNC_EC_LOAD:
            case FUNC_QPBOC:
                tags.add(TagConstants.APP_CRYPTOGRAM);
                tags.add(TagConstants.CRYPTOGRAM_INFO_DATA);
                tags.add(TagConstants.ISSUER_APP_DATA);
                tags.add(TagConstants.UNPREDICTABLE_NUMBER);
                tags.add(TagConstants.APP_TRANSACTION_COUNTER);
                tags.add(TagConstants.TVR);
                tags.add(TagConstants.TRANSACTION_DATE);
                tags.add(TagConstants.TRANSACTION_TYPE);
                tags.add(TagConstants.AMOUNT_AUTHORISED);
                tags.add(TagConstants.TRANSACTION_CURRENCY_CODE);
                tags.add(TagConstants.AIP);
                tags.add(TagConstants.TERMINAL_COUNTRY_CODE);
                tags.add(TagConstants.AMOUNT_OTHER);
                tags.add(TagConstants.TERMINAL_CAPABILITIES);
                tags.add(TagConstants.CVM_RESULTS);
                tags.add(TagConstants.TERMINAL_TYPE);
                tags.add(TagConstants.TRANSACTION_SEQUENCE_COUNTER);
                tags.add(TagConstants.DEDICATED_FILE_NAME);
                tags.add(TagConstants.APP_VERSION_NUMBER);
                tags.add(TagConstants.IFD_SERIAL_NUMBER);
                tags.add(TagConstants.CARD_PRODUCT_ID);
                break;
            case FUNC_REVERSAL:
                tags.add(TagConstants.TVR);
                tags.add(TagConstants.IFD_SERIAL_NUMBER);
                tags.add(TagConstants.ISSUER_APP_DATA);
                tags.add(TagConstants.APP_TRANSACTION_COUNTER);
                tags.add(TagConstants.SCRIPT_RESULT);
                break;
            case FUNC_EMV_SCRIPE:
                tags.add(TagConstants.TERMINAL_CAPABILITIES);
                tags.add(TagConstants.TVR);
                tags.add(TagConstants.UNPREDICTABLE_NUMBER);
                tags.add(TagConstants.IFD_SERIAL_NUMBER);
                tags.add(TagConstants.ISSUER_APP_DATA);
                tags.add(TagConstants.APP_CRYPTOGRAM);
                tags.add(TagConstants.APP_TRANSACTION_COUNTER);
                tags.add(TagConstants.AIP);
                tags.add(TagConstants.SCRIPT_RESULT);
                tags.add(TagConstants.TERMINAL_COUNTRY_CODE);
                tags.add(TagConstants.TRANSACTION_DATE);
                break;
            case FUNC_TC:
                tags.add(TagConstants.APP_CRYPTOGRAM);
                tags.add(TagConstants.CRYPTOGRAM_INFO_DATA);
                tags.add(TagConstants.ISSUER_APP_DATA);
                tags.add(TagConstants.UNPREDICTABLE_NUMBER);
                tags.add(TagConstants.APP_TRANSACTION_COUNTER);
                tags.add(TagConstants.TVR);
                tags.add(TagConstants.TRANSACTION_DATE);
                tags.add(TagConstants.TRANSACTION_TYPE);
                tags.add(TagConstants.AMOUNT_AUTHORISED);
                tags.add(TagConstants.TRANSACTION_CURRENCY_CODE);
                tags.add(TagConstants.AIP);
                tags.add(TagConstants.TERMINAL_COUNTRY_CODE);
                tags.add(TagConstants.AMOUNT_OTHER);
                tags.add(TagConstants.TERMINAL_CAPABILITIES);
                tags.add(TagConstants.CVM_RESULTS);
                tags.add(TagConstants.TERMINAL_TYPE);
                tags.add(TagConstants.TRANSACTION_SEQUENCE_COUNTER);
                tags.add(TagConstants.APP_VERSION_NUMBER);
                tags.add(TagConstants.IFD_SERIAL_NUMBER);
                tags.add(TagConstants.CARD_PRODUCT_ID);
                break;
            default:
                break;
        }
        return tags;
    }

    /**
     * Fields are read in a fixed order: the serial string, the key-load byte, the key-state byte,
     * then the version, firmware and extra strings. Reordering these reads breaks parsing.
     */
    public static PosInfo readPosInfo() {
        CommPacket packet = new CommPacket(0x8008);
        CommResponse info = CommLink.send(packet);
        PosInfo result = new PosInfo();

        result.commResult = info.getCommRet();
        Log.d(tag, "readPosInfo getCmd:" + info.getCmd());
        Log.d(tag, "readPosInfo commResult:" + result.commResult);

        // A reply with a transport error, or one echoing a different command code, is reported as
        // PARAMSERR, and no fields are parsed.
        if (result.commResult != CommState.CommResult.NOERROR || info.getCmd() != 0x8008) {
            result.commResult = CommState.CommResult.PARAMSERR;
            return result;
        }
        result.serialNumber = info.readString();
        result.serialNumber = result.serialNumber.trim();

        int tmp = info.readByte();
        CommState.KeyLoadType type;
        // Byte 0xFF arrives as -1. Like any unknown value, it maps to DEFAULT.
        switch (tmp) {
            case -1:
                type = CommState.KeyLoadType.DEFAULT;
                break;
            case 0:
                type = CommState.KeyLoadType.WORKKEYLOAD;
                break;
            case 1:
                type = CommState.KeyLoadType.MAINKEYLOAD;
                break;
            case 2:
                type = CommState.KeyLoadType.KEKLOAD;
                break;
            default:
                type = CommState.KeyLoadType.DEFAULT;
                break;
        }
        result.keyLoadType = type;
        result.keyState = info.readByte();
        result.version = info.readString();
        result.firmwareInfo = info.readString();
        result.extraInfo = info.readString();
        // newVersion depends on the number embedded in the version string; see checkVersion.
        result.newVersion = checkVersion(result.version);


        posInfo = result;
        return result;
    }

    /**
     * Uses a short 1.5-second timeout. ready is true only when the first reply byte is 0, and
     * keeps its default when the exchange fails.
     */
    public static StatusResult queryStatus() {
        CommPacket packet = new CommPacket(0x1d08);
        CommResponse info = CommLink.sendWithTimeout(packet, 1500);
        StatusResult result = new StatusResult();

        result.commResult = info.getCommRet();
        if (result.commResult == CommState.CommResult.NOERROR) {
            result.ready = (info.readByte() == 0);
        }
        return result;
    }

    /**
     * Connects, waits one second, and for audio devices sends link parameters. It then sends the
     * current time. The connection counts only if the time reply has status 0, and a failed
     * attempt is disconnected before returning.
     */
    public static ConnectResult connectPos(String deviceAddr) {
        Log.d(tag, ">>>>>>connectPos");
        long start = System.currentTimeMillis();
        Log.i(tag, "connectPos  start ticks=" + start);
        deviceAddr = ModelInfo.normalizeAddress(deviceAddr);
        ConnectResult connResp = new ConnectResult();
        connResp.message = "Connection failed";
        boolean connResult = CommLink.connect(deviceAddr);
        connResp.connected = connResult;
        Log.d(tag, "connectPos:" + connResult);
        HexUtils.sleepMs(1000);
        if (connResult) {
            boolean cancel = false;
            if (CommLink.getDeviceType() == CommState.DeviceType.AUDIO) {


                // Each parameter that appears in the address string is parsed as a decimal integer
                // and truncated to a short or a byte. Missing ones are sent as 0, except the
                // leading number, which uses defaultParams[3].
                Map<String,String> parameter = ModelInfo.parseParams(deviceAddr);


                CommPacket packet = new CommPacket(0x1daa);
                if(parameter.containsKey("leadingnumber")){
                    packet.putShort((short) Integer.parseInt(parameter.get("leadingnumber")));
                }else {
                    packet.putShort((short) ModelInfo.defaultParams[3]);
                }

                if(parameter.containsKey("npacklen")){
                    packet.putShort((short) Integer.parseInt(parameter.get("npacklen")));
                }else {
                    packet.putShort((short) 0x00);
                }

                if(parameter.containsKey("nfudu")){
                    packet.putByte((byte) Integer.parseInt(parameter.get("nfudu")));
                }else {
                    packet.putByte((byte) 0x00);
                }

                if(parameter.containsKey("termtype")){
                    packet.putByte((byte) Integer.parseInt(parameter.get("termtype")));
                }else {
                    packet.putByte((byte) 0x00);
                }

                CommResponse info = CommLink.sendWithTimeout(packet, 1000);
                // Only a CANCEL result aborts here; a timeout or other error on this packet still
                // goes on to the time exchange.
                if (info.getCommRet() == CommState.CommResult.CANCEL) {
                    cancel = true;
                }
            }
            if (!cancel) {

                Date now = new Date();
                // Uses the US locale so the 14 characters stay ASCII digits, in year, month, day,
                // hour, minute, second order.
                String dt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now);
                CommPacket packet = new CommPacket(0x1d04);
                packet.putString(dt);
                packet.putByte(manufacturerId);
                CommResponse info = CommLink.sendWithTimeout(packet, 5000);
                DateTimeResult dtResp = new DateTimeResult();
                dtResp.commResult = info.getCommRet();
                if (dtResp.commResult == CommState.CommResult.NOERROR) {
                    // When no more than two body bytes remain unread, the reply carries no status
                    // byte and counts as status 0. For example, with bodyLen 2 and readPos 0, the
                    // check 0 >= 0 holds.
                    if (info.readPos >= info.bodyLen - 2) {
                        dtResp.status = 0;
                    } else {
                        dtResp.status = info.readByte();
                    }
                }
                Log.d(tag, "connectPos SetDatetime:" + dtResp.commResult);

                if (dtResp.commResult == CommState.CommResult.NOERROR) {
                    connResp.connected = (dtResp.status == 0);
                    posInfo = null;
                } else {
                    connResp.connected = false;
                }
            } else {
                connResp.connected = false;
            }
            // Any failure after the link opened, whether a cancel, a transport error or a non-zero
            // time status, closes the link again.
            if (!connResp.connected) {
                disconnectPos();
            }
        }

        // The audio diagnostics run whether or not the connect call succeeded. The failure message
        // is replaced step by step, so the last matching check decides the text.
        if (CommLink.getDeviceType() == CommState.DeviceType.AUDIO) {
            connResp.audioStatus = AudioDetector.detect();
            if (!connResp.connected) {
                connResp.message = "Make sure the sound is turned off, the volume is the highest, and recording is allowed";
                if (AudioState.instance == null) {
                    connResp.message = "Controler.Init() Not called";
                } else if (!AudioState.instance.pluggedIn) {
                    connResp.message = "Audio device is not plugged in";
                }
            }
        }
        Log.i(tag, "connectPos  " + connResp.connected + " ticks=" + (System.currentTimeMillis() - start));
        return connResp;
    }

    public static void disconnectPos() {
        Log.d(tag, ">>>>>>disconnectPos");
        CommLink.disconnect();
    }

    public static boolean isConnected() {
        return CommLink.isConnected();
    }

    public static void cancelComm() {
        Log.d(tag, ">>>>>>CancelComm");
        // Aborts the current exchange. A CANCEL result on connectPos's parameter packet makes it
        // skip the time exchange.
        CommLink.cancel();
    }

    public static TransResult transact(TransRequest request) {
        TransResult result = new TransResult();
        transCallback = request.callback;
        // A sale with amount 0 first has the reader collect the amount itself, using the display
        // name as the prompt title.
        if (request.amount == 0 && request.func == CommState.TransFunc.FUNC_SALE) {
            // check input amount
            int timeout = request.timeoutSec;
            String title = request.getDisplayName();
            SaleResult amtResult = new SaleResult();

            CommPacket amtPacket = new CommPacket(0x800D);
            amtPacket.putByte((byte) timeout);
            amtPacket.putLvString(title);
            // The link wait is 10 seconds longer than the reader's own input timeout; with the
            // default timeoutSec of 60, it waits 70 seconds.
            timeout += 10;
            amtResult.status = -1;
            CommResponse amtInfo = CommLink.sendWithTimeout(amtPacket, timeout * 1000);

            amtResult.commResult = amtInfo.getCommRet();
            if (amtResult.commResult == CommState.CommResult.NOERROR) {
                amtResult.status = amtInfo.readByte();
                if (amtResult.status == 0) {
                    // The amount arrives as 12 ASCII digits. For example, "000000001000" parses to
                    // 1000 below.
                    byte[] amtBytes = amtInfo.readBytes(12);
                    amtResult.amount = new String(amtBytes);
                }
            }
            result.commResult = amtResult.commResult;
            if (amtResult.commResult != CommState.CommResult.NOERROR) {
                return result;
            }
            // A non-zero amount status ends the call with commResult NOERROR and status 0; no
            // transaction packet is sent.
            if (amtResult.status != 0) {
                result.status = 0;
                return result;
            }
            request.amount = Long.parseLong(amtResult.amount);
        }

        CommPacket packet = new CommPacket(0x8009);
        request.encode(packet);

        // The timeout in seconds is the unsigned sequence plus the unsigned input length plus 10.
        // With both at their default 0x3C, that is 60 + 60 + 10 = 130 seconds.
        int timeout = HexUtils.unsignedByte(request.sequence) + HexUtils.unsignedByte(request.inputLen) + 10;
        CommResponse info = CommLink.sendWithTimeout(packet, timeout * 1000);

        result.commResult = info.getCommRet();

        if (result.commResult == CommState.CommResult.NOERROR) {
            result.parseResponse(info);
            // Reports the amount actually sent, including one collected by the amount step, as a
            // decimal string.
            result.amount = String.valueOf(request.amount);
        }
        transCallback = null;
        return result;
    }

    /**
     * The hex string is sent as raw bytes. Only the transport result is checked, and the reply
     * body is never read.
     */
    public static boolean setEmvParam(String emvParam) {
        Log.d(tag, "SetEmvParam:" + emvParam);

        CommPacket packet = new CommPacket(0x1C03);
        packet.putBytes(HexUtils.hexToBytes(emvParam));
        CommResponse info = CommLink.send(packet);
        if (info.getCommRet() == CommState.CommResult.NOERROR) {
            return true;
        }
        return false;
    }

    /**
     * Always targets key index 4. On an error-free reply, success comes from the first byte and
     * checkValue from the next four bytes; otherwise both keep their defaults.
     */
    public static DukptResult loadDukptKey(CommState.KeyType type, byte[] pinKey, byte[] macKey) {
        Log.d(tag, ">>>>>>LoadDukpt");

        byte keyIndex = 0x04;
        CommPacket packet = new CommPacket(0x9040);
        packet.putByte(keyIndex);
        packet.putByte((byte) type.value);
        packet.putLvBytes(pinKey);
        packet.putLvBytes(macKey);
        CommResponse info = CommLink.send(packet);
        DukptResult result = new DukptResult();

        Log.d(tag, "LoadDukpt retMap.getCommRet():" + info.getCommRet());
        if (info.getCommRet() == CommState.CommResult.NOERROR) {
            result.success = (info.readByte() == 0);
            result.checkValue = info.readBytes(4);
        }
        Log.d(tag, "LoadDukpt Result:" + result.success);
        return result;
    }

    /**
     * Requires the reader marker text. It takes the four characters at index 13 to 16, drops the
     * dots and parses the rest, and the number must exceed 251. For example, "2.52" gives 252 and
     * returns true, while "2.51" gives 251 and returns false. Non-numeric text returns false.
     */
    private static boolean checkVersion(String input) {
        try {
            Log.d(tag, "Controller version:" + input);
            if (input == null || !input.contains("M60M-READER-V")) return false;
            String versionCode = input.substring(13, 17);
            Log.d(tag, "Controller versionCode:" + Integer.parseInt(versionCode.replace(".", "")));
            if (Integer.parseInt(versionCode.replace(".", "")) > 251) {
                return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    public interface ConnectListener {
    }

    public interface StatusListener {
    }

    public interface DeviceListener {
        void onPlugin(String deviceName);

        void onPlugout(String deviceName);
    }
}
