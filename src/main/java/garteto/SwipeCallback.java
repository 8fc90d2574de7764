package garteto;

import java.util.List;
import java.util.Map;

/**
 * Listener with one method per event. Implementations receive device lists, command results,
 * parameter maps and error text.
 */
public interface SwipeCallback
{
    void onStart();
    void onConnected();
    void onDeviceListUpdated(List<DeviceInfo> devices);
    void onDisconnected();
    void onReady();
    void onFinish();
    void onClose();
    void onCommandResult(CardType cardType);
    void onExtrasUpdated(Map<String, String> extras);
    void onStop();
    void onParamsUpdated(Map<String, String> paramMap);
    void onStateChanged(int state);
    void onReset();
    void onMessage(String message);
    void onConnecting();
    void onMapEvent(Map<String, String> paramMap);
    void onDiscoveryStarted();
    void onError(String errorText);

}
