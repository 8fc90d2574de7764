package garteto;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SwipeController {

    public String cardNumber = "";
    public String amount = "";
    public String deviceName = "";
    public Handler handler = null;
    public boolean ready = false;
    public Map<String, String> response = null;
    public boolean hasSignature = false;
    public String signatureTag;
    public DeviceInfo device;
    public String pinBlock = "";
    public Map<String, String> deviceMap = null;
    public String extraData;
    public List<DeviceInfo> devices = new ArrayList<>();

    public int transType = 0;
    public boolean busy = false;
    public boolean encrypted = false;
    public int state = 0;

    public PosBluetoothManager blueManager = null;
    public BluetoothAdapter adapter = null;
    public Context context = null;
    public SwipeCallback callback = null;
    public ResultCallback listener = new ControllerListener(this);


    public DeviceInfoLog deviceInfo;

    public boolean request = false;

    /**
     * 构造函数
     *
     * @param context  context
     * @param callback SwipeCallback ，回调函数与设备交互使用。
     */
    public SwipeController(Context context, SwipeCallback callback) {
        handler = new SwipeMessageHandler(this);
        this.context = context;
        this.callback = callback;
        blueManager = PosBluetoothManager.getInstance(this.context, listener);
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public final void logStatus() {
        if (this.busy) {
            ProtocolUtils.logDebug("CAFSwipeController",
                    "The device is communicating...");
        } else {
            if (deviceInfo != null && device != null) {
                ProtocolUtils.logDebug("CAFSwipeController", deviceInfo.toString());
            }
        }
    }

    public final void setSwiperParameters(Object trans) {
        ProtocolUtils.logDebug("CAFSwipeController", "enter setSwiperParameters ......");
        state = 1;
        this.transType = Integer.parseInt(String.valueOf(trans));

    }

    public final void startTransaction(String amount, long timeOutValue) {
        ProtocolUtils.logDebug("CAFSwipeController", "enter startPos ......");
        logStatus();
        if (!ready) {
            callback.onDeviceDisconnected();
            return;
        }
        if (busy) {
            callback.onError(1008);
            return;
        }

        if (amount != null && !"".equals(amount)) {
            this.amount = amount;
        } else {
            this.amount = "0.00";
        }
        this.busy = true;
        callback.onWaitingForCard();

        CSwiperStarter starterThread = new CSwiperStarter(this, timeOutValue);
        new Thread(starterThread).start();

    }


    public final void getPinBlock() {

        ProtocolUtils.logDebug("CAFSwipeController", "enter getPinBlock ......");
        logStatus();
        if (!ready) {
            callback.onDeviceDisconnected();
            return;
        }
        if (busy) {
            callback.onError(1008);
            return;
        }
        if (this.cardType == null) {
            callback.onError(2007);
            return;
        }

        ProtocolUtils.logDebug("CAFSwipeController", "mTransType:\t" + transType);
        if (transType == 3) {
            callback.onError(2007);
            return;
        }

        if (this.amount == null || this.amount.length() == 0) {
            callback.onError(2007);
            return;
        }
        this.busy = true;
        PinBlockTask task = new PinBlockTask(this);
        new Thread(task).start();
    }

    public CardType cardType;
    public String sessionId;

    final Map<String, String> dealPbocTransTlv(Map<String, String> tlv) {
        String rspCode = "";
        ProtocolUtils.logDebug("CAFSwipeController", "dealPBOCTransTLV...");
        Map<String, String> resMap = new HashMap<>();
        String sw1sw2 = tlv.get("0000");
        if ("0001".equals(sw1sw2)) {
            callback.onError(1001);
            return null;
        } else if ("0002".equals(sw1sw2)) {

            return null;
        } else if ("0003".equals(sw1sw2)) {
            callback.onError(2006);
            return null;
        }
        rspCode = tlv.get("DF75");
        if (rspCode == null)
            return resMap;
        int code;
        try {
            code = Integer.parseInt(rspCode);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        String temp = "";
        if (code == 9000) {
            temp = tlv.get("55");
            resMap.put("ICDATA", temp);
            resMap.put("NEEDPIN", "00");
        } else if (code == 9099) {
            temp = tlv.get("55");
            resMap.put("ICDATA", temp);
            resMap.put("NEEDPIN", "01");
        } else if (code == 0) {
            temp = tlv.get("55");
            resMap.put("ICDATA", temp);
            resMap.put("NEEDPIN", "01");
        } else {
            callback.onError(code);
            return null;
        }
        temp = tlv.get("57");
        if (temp == null) {
            callback.onError(2002);
            return null;
        }
        resMap.put("TRACK2LENGTH", String.valueOf(temp.length()));
        resMap.put("TRACK2", temp);

        temp = tlv.get("5A");
        if (temp != null) {
            temp = temp.replaceAll("F", "");
            this.cardNumber = temp;
            if ("".equals(temp)) {
                callback.onError(1002);
                return null;
            }
            resMap.put("CARDNUMBER", temp);
        }

        temp = tlv.get("5F34");
        if (temp != null && !"".equals(temp))
            resMap.put("CRDSQN", temp);
        else
            resMap.put("CRDSQN", "00");
        temp = tlv.get("5F24");
        if (temp != null && !"".equals(temp))
            resMap.put("EXPIRED", temp);
        else
            resMap.put("EXPIRED", "00");
        return resMap;
    }

    /**
     * Reads the electronic signature from the device in blocks of 200.
     *
     * @param controller SwipeController
     * @param resMap     Map
     */
    public static void dealGetESignatureLength(SwipeController controller, Map<String, String> resMap) {
        ProtocolUtils.logDebug("CAFSwipeController", "dealGetESignatureLength...");
        String sw1sw2 = resMap.get("0000");
        if ("0001".equals(sw1sw2)) {
            controller.callback.onError(1001);
            return;
        }
        if ("0002".equals(sw1sw2)) {
            return;
        }
        if ("0006".equals(sw1sw2)) {
            controller.callback.onResponse0006();
            return;
        }
        if ("0007".equals(sw1sw2)) {
            controller.callback.onResponse0007();
            return;
        }
        String iDataLenStr = resMap.get("01");
        if ((iDataLenStr == null) || (iDataLenStr.length() == 0)
                || (iDataLenStr.length() > 4)) {
            controller.callback.onError(4001);
            return;
        }
        int iDataLen = Integer.parseInt(iDataLenStr, 16);
        ProtocolUtils.logDebug("CAFSwipeController",
                "dealGetESignatureLength...iDataLen = " + iDataLen);
        int num = 200;
        int pos = 0;
        String signatureData = "";

        int times = iDataLen / 200;
        int extra = iDataLen % 200;
        for (int i = 0; i < times; i++) {
            int curLen = num;
            if (controller.blueManager == null) {
                ProtocolUtils.logError("CAFSwipeController",
                        "dealGetESignatureLength... mBlueManager is null");
                return;
            }
            controller.response = controller.blueManager.queryESignature(pos, curLen);
            String sw = controller.response.get("0000");
            if (!"0000".equals(sw)) {
                controller.callback.onError(1001);
                return;
            }
            String signature = controller.response.get("01");
            signatureData = signatureData + signature;
            pos += curLen;
        }
        if (extra > 0) {
            int curLen = extra;
            if (controller.blueManager == null) {
                ProtocolUtils.logError("CAFSwipeController",
                        "dealGetESignatureLength... mBlueManager is null");
                return;
            }
            controller.response = controller.blueManager.queryESignature(pos, extra);
            String sw = controller.response.get("0000");
            if (!"0000".equals(sw)) {
                controller.callback.onError(1001);
                return;
            }
            String signature = controller.response.get("01");
            signatureData = signatureData + signature;
            pos += curLen;
        }
        if (signatureData.length() > 0) {
            controller.callback.onESignature(signatureData);
        } else {
            ProtocolUtils.logError("CAFSwipeController",
                    "dealGetESignatureLength... error,signatureData::" + signatureData);
            controller.callback.onError(1001);
        }
    }

    public final void getDeviceInfo() {
        ProtocolUtils.logDebug("CAFSwipeController", "enter getDeviceInfo ..." + "202111151603");
        if (this.deviceInfo == null) {
            this.deviceInfo = new DeviceInfoLog(this);
        }
        if (!this.ready) {
            this.callback.onDeviceDisconnected();
            return;
        }
        if (this.busy) {
            this.callback.onError(1008);
            return;
        }

        this.busy = true;

        PosBluetoothManager manager = this.blueManager;
        ProtocolUtils.logDebug("BlueManager", "getDeviceInfo...");
        Map<String, String> resMap = new HashMap<>();
        manager.nextSequence();
        manager.lastCommand = PackageOrderBuilder.buildPackage('\u00f1', '\u0001', manager.sequence, null);
        ProtocolUtils.logDebug("BlueManager", "sendMsg::" + ProtocolUtils.bytesToHex(manager.lastCommand));
        byte[] received = manager.transceive(manager.lastCommand, 0);
        ProtocolUtils.logDebug("BlueManager", "receiveRes::" + ProtocolUtils.bytesToHex(received));
        if (received == null) {
            resMap.put("0000", "0001");
        } else if (received.length == 2 && received[0] == 48 && received[1] == 55) {
            // ASCII "07"
            resMap.put("0000", "0002");
        } else if (received.length > 5) {
            // status bytes follow the 4-byte header, data starts at offset 6
            byte status1 = received[4];
            byte status2 = received[5];
            if (status1 == 48 && status2 == 48) {
                resMap.put("0000", "0000");
                int dataLen = received.length - 6;
                byte[] data = new byte[dataLen];
                System.arraycopy(received, 6, data, 0, dataLen);
                Map<String, String> tlv = ProtocolUtils.buildTlvMap(ProtocolUtils.parseTlvList(data));
                if (tlv != null && tlv.containsKey("01") && tlv.containsKey("06")) {
                    String sn = tlv.get("01").replace("FF", "");
                    tlv.put("01", new String(ProtocolUtils.toBytes(ProtocolUtils.hexToString(sn))));
                    String ksn = tlv.get("06").replace("FF", "");
                    tlv.put("06", new String(ProtocolUtils.toBytes(ProtocolUtils.hexToString(ksn))));
                    resMap.putAll(tlv);
                } else {
                    resMap = null;
                }
            } else if (status1 == 48 && status2 == 55) {
                resMap.put("0000", "0002");
            } else {
                resMap.put("0000", "0001");
            }
        } else {
            resMap.put("0000", "0001");
        }
        this.busy = false;
        if (resMap == null) {
            ProtocolUtils.logDebug("CAFSwipeController", "getDeviceInfo...resMap is null");
            this.callback.onError(3003);
            return;
        }

        String sw1sw2 = resMap.get("0000");
        if ("0001".equals(sw1sw2)) {
            this.callback.onError(1001);
            return;
        }
        if (!"0002".equals(sw1sw2)) {
            HashMap<String, String> deviceInfo = new HashMap<>();
            deviceInfo.put("TERMINALSN", resMap.get("01"));
            deviceInfo.put("INIT", resMap.get("02"));
            deviceInfo.put("KSN", resMap.get("06"));
            deviceInfo.put("MPOS", resMap.get("08"));

         try{
             deviceInfo.put("T_KSN", resMap.get("11"));
             deviceInfo.put("T_IPEK", resMap.get("12"));
             deviceInfo.put("T_FUTER_KEY", resMap.get("13"));
             deviceInfo.put("T_DES_KEY", resMap.get("14"));
             deviceInfo.put("T_PIN_KEY", resMap.get("15"));
         }catch(Exception e){
             e.printStackTrace();
         }
            signatureTag = ProtocolUtils.hexToString(resMap
                    .get("0C"));
            if ((this.signatureTag != null) && (this.signatureTag.length() != 0)) {
                this.deviceInfo.firmwareVersion = this.signatureTag;
                String tmp = this.signatureTag.substring(0, 4);
                if (tmp.equals("4146")) {
                    this.hasSignature = true;
                } else {
                    this.hasSignature = false;
                }
            } else {
                this.hasSignature = false;
            }
            logStatus();
            this.callback.onDeviceInfo(deviceInfo);
        }
    }
}
