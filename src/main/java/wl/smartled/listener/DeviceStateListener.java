/*
 * Declares two calls: one switches enabled state, one reads an integer level.
 */
package wl.smartled.listener;

public interface DeviceStateListener {
    void setEnabled(boolean enabled);

    int getLevel();
}
