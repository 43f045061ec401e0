package wl.smartled.listener;

/**
 * Told of each reply a light sends.
 */
public interface DataListener {
    void onDataReceived(String address, byte[] data);
}
