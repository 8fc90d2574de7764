package garteto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.anfu.pos.library.bluetooth4.BluetoothLeService;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PosBluetoothManager {

    public static PosBluetoothManager instance;
    private List<String> whitelist = null;
    public List<String> targetAddresses = null;
    public boolean useLe = false;
    public ResultCallback callback;

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.US);

    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.US);

    public List<DeviceInfo> devices = new ArrayList<>();
    public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public BleDevice leConnection; // Le

    public ClassicConnection classicConnection;

    public boolean discovering = false;

    private DeviceInfo currentDevice;

    public char sequence = 0x00;
    public byte[] lastCommand = null;

    private static WeakReference<Context> contextRef;

    private int bufferSize = 256;

    private int sendCount = 1;

    private int recvCount = 0;

    private int errorCount = 0;
    private int retryCount = 0;
    private int timeoutCount = 0;

    private Map<String, String> extraInfo = new HashMap<>();

    private boolean receiverRegistered;
    private Context receiverContext;

    public static PosBluetoothManager getInstance(final Context context, final ResultCallback callback) {
        contextRef = new WeakReference<>(context);

        if (instance == null) {
            ProtocolUtils.logDebug("BlueManager", "blueManager is null and new instance");

            instance = new PosBluetoothManager();
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                instance.useLe = false;
            } else {
                instance.useLe = true;
            }
            ProtocolUtils.logDebug("BlueManager", "Bluetooth mode:" + (instance.useLe ? "FEATURE_BLUETOOTH_LE" : "FEATURE_BLUETOOTH"));

            if (instance.useLe) {
                instance.leConnection = new BleDevice(context, callback);
            } else {
                instance.classicConnection = new ClassicConnection();
                // 只注册一次
                if (instance.receiverRegistered) {
                    instance.unregisterReceiver();
                }
                instance.registerBluetoothReceiver();
            }
        }
        instance.callback = callback;
        return instance;
    }

    private BroadcastReceiver receiver = new DeviceReceiver(this);

    private void registerBluetoothReceiver() {
        ProtocolUtils.logDebug("BlueManager", "regisitBluetoothReceiver...");
        receiverRegistered = true;
        // 搜索设备时，取得设备的MAC地址
        IntentFilter intent = new IntentFilter();
        // BluetoothDevice
        intent.addAction(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // BluetoothAdapter
        intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // BluetoothDevice
        intent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        receiverContext = contextRef.get().getApplicationContext();
        receiverContext.registerReceiver(receiver, intent);
    }

    private String lastName = "";
    private String lastAddress = "";

    public final void unregisterReceiver() {
        ProtocolUtils.logDebug("BlueManager", "unRegistReceive...isRegist::" + receiverRegistered);
        if (receiverRegistered) {
            receiverContext.unregisterReceiver(receiver);
        }
        receiverRegistered = false;
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Starts finding readers: classic discovery, or a BLE scan (the legacy callback where the
     * adapter has no scanner). Found devices come through onDeviceListChanged(1).
     */
    public final void startDiscovery() {
        ProtocolUtils.logDebug("BlueManager", "startDiscovery...");
        discovering = true;
        if (!useLe) {
            adapter.startDiscovery();
        } else if (leConnection.scanner != null) {
            leConnection.scanner.startScan(leConnection.scanCallback);
        } else {
            leConnection.adapter.startLeScan(leConnection.leScanCallback);
        }
    }

    /**
     * 停止扫描设备
     */
    public final void stopDiscovery() {
        ProtocolUtils.logDebug("BlueManager", "stopDiscovery...");
        if (discovering) {
            discovering = false;

            if (useLe) {
                leConnection.stopLeScan();
            } else {
                adapter.cancelDiscovery();
            }

            callback.onDeviceListChanged(0);
        }
    }

    public final void nextSequence() {
        if (sequence >= 0xFE) {
            sequence = 0x01;
        } else {
            sequence += 2;
        }
    }

    public final byte[] transceive(byte[] sendBytes, int timeOut) {
        byte[] receives = null;
        if (timeOut <= 0) {
            timeOut = 30;
        }

        if (sendBytes == null) {
            ProtocolUtils.logError("BlueManager", "sendBytes is null...");
        } else {
            ProtocolUtils.logDebug("BlueManager", "sendBytes::" + ProtocolUtils.bytesToHex(sendBytes));
        }
        if (!useLe) {
            ClassicConnection connection = classicConnection;
            connection.connected = connection.socket.connected;
            if (connection.connected && sendBytes != null) {
                int written = connection.socket.write(sendBytes, timeOut);
                ProtocolUtils.logDebug("ConnectDevice", "l::" + written);
                BlueSocket socket = connection.socket;
                byte[] received = null;
                if (socket.connected) {
                    ProtocolUtils.logDebug("BlueSocket", "mbReceiveThread::" + socket.receiveThreadRunning);
                    if (!socket.receiveThreadRunning) {
                        if (BlueSocket.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                            socket.receiveThread.start();
                        }
                        SystemClock.sleep(50L);
                    }
                    ProtocolUtils.logDebug("BlueSocket", "outTime* 1000::" + socket.outTime * 1000);
                    socket.dataReady = false;
                    // 等待数据或超时
                    while (socket.bufDataSite <= 0) {
                        SystemClock.sleep(500L);
                        long curTime = System.currentTimeMillis();
                        ProtocolUtils.logDebug("BlueSocket", "curTime::" + curTime);
                        if (curTime - socket.sendTime <= socket.outTime * 1000) {
                            continue;
                        }
                        ProtocolUtils.logDebug("BlueSocket", "超时(curTime - sendTime)>outTime * 1000::"
                                + (curTime - socket.sendTime) + ">" + socket.outTime * 1000);
                        ProtocolUtils.logDebug("BlueSocket", "curTime::" + curTime);
                        ProtocolUtils.logDebug("BlueSocket", "sendTime.in.while::" + socket.sendTime);
                        socket.timeOut = true;
                        break;
                    }
                    ProtocolUtils.logDebug("BlueSocket", "isTimeOut::" + socket.timeOut);
                    if (socket.timeOut) {
                        received = new byte[] {48, 55};
                    } else {
                        // 等待接收
                        while (socket.connected) {
                            if (socket.bufDataSite > 0) {
                                ProtocolUtils.logDebug("BlueSocket", "miBufDataSite::" + socket.bufDataSite);
                                socket.beginRead((byte) 1);
                                byte[] data = new byte[socket.bufDataSite];
                                for (int i = 0; i < socket.bufDataSite; i++) {
                                    data[i] = socket.buffer[i];
                                }
                                received = data;
                                socket.bufDataSite = 0;
                                socket.receivedLength = 0;
                                socket.expectedLength = 0;
                                BlueSocket.bufferSize = 3072;
                                socket.buffer = new byte[3072];
                                socket.endRead((byte) 2);
                                ProtocolUtils.logDebug("BlueSocket", "set outTime = 0");
                                socket.outTime = 0;
                                break;
                            }
                            SystemClock.sleep(100L);
                        }
                    }
                }
                connection.response = received;
                if (written > 0 && connection.response != null) {
                    receives = connection.response;
                }
            }
        } else {
            BleDevice bleDevice = leConnection;
            if (sendBytes != null) {
                BluetoothLeService service = bleDevice.leService;
                if (service == null) {
                    Log.e("BleDevice", "connect(), mBluetoothLeService is null");
                } else {
                    receives = service.send(sendBytes, timeOut);
                }
            }
        }

        if (receives == null) {
            return null;
        }

        if (receives.length == 2 && receives[0] == 0x30 && receives[1] == 0x37) {
            // 超时
            return receives;
        }

        ProtocolUtils.logDebug("BlueManager", "revBytes::" + ProtocolUtils.bytesToHex(receives));
        // 取真正数据
        byte[] verifiedReceviSrc = verify(receives);
        ProtocolUtils.logDebug("BlueManager", "verifyReVXXX return::" + ProtocolUtils.bytesToHex(verifiedReceviSrc));
        return verifiedReceviSrc;
    }

    public final boolean cancelTransaction() {
        ProtocolUtils.logDebug("BlueManager", "cancleTrans()");
        nextSequence();

        byte[] bCmd = ProtocolUtils.hexToBytes("00");
        lastCommand = PackageOrderBuilder.buildPackage('\u001D', '\u0008', sequence, bCmd);

        byte[] receives = transceive(lastCommand, 10);
        ProtocolUtils.logDebug("BlueManager", "receiveRes::" + ProtocolUtils.bytesToHex(receives));
        return isResponse(receives, '\u001D', '\u0008');
    }

    public final Map<String, String> queryESignature(int offset, int length) {
        ProtocolUtils.logDebug("BlueManager", "getESignatureData...");
        Map<String, String> map = new HashMap<>();

        nextSequence();

        byte[] fIndexBytes = new byte[2];
        fIndexBytes[0] = (byte)(offset >> 8);
        fIndexBytes[1] = (byte)offset;

        byte[] lIndexBytes = new byte[2];
        lIndexBytes[0] = (byte)(length >> 8);
        lIndexBytes[1] = (byte)length;

        String fIndex = ProtocolUtils.bytesToHex(fIndexBytes);
        String lIndex = ProtocolUtils.bytesToHex(lIndexBytes);

        fIndex = encodeTlv("01", fIndex);
        lIndex = encodeTlv("02", lIndex);
        fIndex += lIndex;

        byte[] dataBytes = ProtocolUtils.hexToBytes(fIndex);
        lastCommand = PackageOrderBuilder.buildPackage('\u0095', '\u0002', sequence, dataBytes);

        ProtocolUtils.logDebug("BlueManager", "sendMsg::" + ProtocolUtils.bytesToHex(lastCommand));
        byte[] receiveArr = transceive(lastCommand, 0);
        ProtocolUtils.logDebug("BlueManager", "receiveRes::" + ProtocolUtils.bytesToHex(receiveArr));
        if (receiveArr == null) {
            map.put("0000", "0001");
            return map;
        }

        if (receiveArr.length == 2 && receiveArr[0] == 0x30 && receiveArr[1] == 0x37) {
            map.put("0000", "0002"); // 超时
            return map;
        }

        if (receiveArr.length > 5) {
            byte front = receiveArr[4];
            byte last = receiveArr[5];
            if (front == 0x30 && last == 0x30) {
                map.put("0000", "0000");
                byte[] realData = new byte[receiveArr.length - 6];
                System.arraycopy(receiveArr, 6, realData, 0, realData.length);
                ArrayList<ApduResponse> tlvLst = ProtocolUtils.parseTlvList(realData);
                Map<String, String> tlvMap = ProtocolUtils.buildTlvMap(tlvLst);
                if (tlvMap == null) {
                    return map;
                }
                map.putAll(tlvMap);
            } else if (front == 0x30 && last == 0x37) {
                map.put("0000", "0002"); // 超时
            } else if (front == 0x30 && last == 0x38) {
                map.put("0000", "0006");
            } else {
                map.put("0000", "0001"); // 其他错误
            }
        } else {
            map.put("0000", "0001");
        }
        return map;
    }

    public static String encodeTlv(String tag, String value) {
        int len = value.length();
        if (len <= 254) {
            return tag + ProtocolUtils.bytesToHex(ProtocolUtils.toBytes(String.valueOf((char) (len / 2))))
                    + value;
        } else if (256 <= len && len <= 2 * 255) {
            return tag + "81" + ProtocolUtils.bytesToHex(ProtocolUtils.toBytes(String.valueOf((char) (len / 2))))
                    + value;
        } else {
            int wrapLen = len / 2;
            return tag + "82" + ProtocolUtils.bytesToHex(ProtocolUtils.toBytes(String.valueOf((char) (wrapLen >> 8))))
                    + ProtocolUtils.bytesToHex(ProtocolUtils.toBytes(String.valueOf((char) (wrapLen & 0xFF))))
                    + value;
        }
    }

    public static String packTlv(String tag, String value) {
        return tag + ProtocolUtils.bytesToHex(ProtocolUtils.toBytes(String.valueOf((char) (value.length() / 2))))
                + value;
    }

    public static boolean isResponse(byte[] receiveArr, char c1, char c2) {
        if (receiveArr == null || receiveArr.length < 6) {
            return false;
        }

        byte s0 = receiveArr[1];
        byte s1 = receiveArr[2];
        ProtocolUtils.logDebug("BlueManager", "id::" + ProtocolUtils.bytesToHex(new byte[] {s0, s1}));
        if (((char) (s0 & 0xFF)) == c1 && ((char) (s1 & 0xFF)) == c2) {
            byte length0 = receiveArr[4];
            byte length1 = receiveArr[5];
            ProtocolUtils.logDebug("BlueManager", "id::" + ProtocolUtils.bytesToHex(new byte[] {length0, length1}));
            if (((char) (length0 & 0xFF)) == '0' && ((char) (length1 & 0xFF)) == '0') {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isUseLe(PosBluetoothManager manager) {
        return manager.useLe;
    }

    public static WeakReference getContextRef() {
        return contextRef;
    }

    public static ClassicConnection getClassicConnection(PosBluetoothManager manager) {
        return manager.classicConnection;
    }

    public static DeviceInfo setCurrentDevice(PosBluetoothManager manager, DeviceInfo currentDevice) {
        manager.currentDevice = currentDevice;
        return currentDevice;
    }

    public static DeviceInfo getCurrentDevice(PosBluetoothManager manager) {
        return manager.currentDevice;
    }

    public static ResultCallback getCallback(PosBluetoothManager manager) {
        return manager.callback;
    }

    public static BleDevice getLeConnection(PosBluetoothManager manager) {
        return manager.leConnection;
    }

    public static List getDevices(PosBluetoothManager manager) {
        return manager.devices;
    }

    public static List<String> getWhitelist(PosBluetoothManager manager) {
        return manager.whitelist;
    }

    public static List getTargetAddresses(PosBluetoothManager manager) {
        return manager.targetAddresses;
    }

    static byte[] verify(byte[] receviSrc) {
        // 0, 1         2, 3            4...
        // start tag    length          data, LRC last
        if (receviSrc == null || receviSrc.length < 4) {
            return null;
        }
        char lenH = (char) (receviSrc[2] & 0xFF);
        char lenL = (char) (receviSrc[3] & 0xFF);
        ProtocolUtils.logDebug("BlueManager", "lenH::" + (int)lenH + ">>>lenL::" + (int)lenL);
        int dataLen = (lenH << 8) + lenL;
        ProtocolUtils.logDebug("BlueManager", "dataLen::" + (dataLen));
        if (receviSrc.length < dataLen + 6) {
            ProtocolUtils.logError("BlueManager", "revLen::" + receviSrc.length + ">>>dataLen::" + dataLen);
            return null;
        }

        byte[] datas = new byte[dataLen + 4];
        System.arraycopy(receviSrc, 2, datas, 0, datas.length);
        if (!ProtocolUtils.checkLrc(new String(ProtocolUtils.toChars(datas)))) {
            ProtocolUtils.logDebug("BlueManager", "LRC 校验失败...");
            return null;
        }

        // 取真正数据
        byte[] realData = new byte[dataLen];
        System.arraycopy(receviSrc, 4, realData, 0, realData.length);
        return realData;
    }
}
