package garteto;

/**
 * Starts a connection attempt to the given address on a new thread, with a timeout.
 */
public final class StartConnectTask implements Runnable {
    public final String address;
    public final long timeoutSeconds;
    public final SwipeController session;

    public StartConnectTask(SwipeController session, String address) {
        this.session = session;
        this.address = address;
        this.timeoutSeconds = 20L; // default timeout
    }

    @Override
    public final void run() {
        PosBluetoothManager manager = session.blueManager;
        // With the default of 20 seconds this hands 20000 milliseconds to the worker.
        long timeoutMillis = timeoutSeconds * 1000L;

        manager.stopDiscovery();
        ProtocolUtils.logDebug("BlueManager", "startConnect>>>addStr::" + address);
        // The connect runs on its own thread, so run() returns without waiting for it.
        new Thread(new ConnectWorker(manager, address, timeoutMillis)).start();
    }
}
