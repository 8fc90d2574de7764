/*
 * A listener for device discovery, the connection lifecycle, card reading, PIN and signature
 * results, errors and cancellation, with one method per event. None of the methods has a default
 * body, so an implementation must supply every one of them.
 */
package garteto;

import java.util.List;
import java.util.Map;

/**
 * Listener with one method per event. Implementations receive device lists, command results,
 * parameter maps and error codes.
 */
public interface SwipeCallback
{
    void onWaitingForCard();
    void onConnected();
    void onDevicesFound(List<DeviceInfo> devices);
    void onDisconnected();
    void onReady();
    void onScanOver();
    void onClose();
    void onCardTypeDetected(CardType cardType);
    void onCardNumber(Map<String, String> cardInfo);
    void onStop();
    void onDeviceInfo(Map<String, String> deviceInfo);
    void onStateChanged(int state);
    void onReset();
    void onTransResult(String result);
    void onConnecting();
    void onPinBlock(Map<String, String> pinInfo);
    void onDiscoveryStarted();
    void onError(int errorCode);
    void onDeviceDisconnected();
    void onResponse0006();
    void onResponse0007();
    void onESignature(String signature);
    void onReadCardFailed();
    void onCancel();
    void onAborted();
    void onRetry();

}
