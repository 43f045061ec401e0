/*
 * Holds one shared set of on and off timer values, each with an hour, minute, mode, week value and
 * enabled flag. The timer page fills it from what the user sets or what a light sends back, and
 * reads it to show the values. Until something is set, every number is 0 and both timers are
 * disabled.
 */
package wl.smartled.device;

/**
 * The on and off timers shown on the timer page, as last set or read back from the light.
 */
public class TimerSettings {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TimerSettings instance;

    /**
     * The on timer, which CommandSender.sendTimer addresses as index 0.
     */
    private int     onHour;
    private int     onMinute;
    private int     onMode;
    private int     onWeek;
    private boolean onEnabled;
    /**
     * The off timer, index 1 in CommandSender.sendTimer.
     */
    private int     offHour;
    private int     offMinute;
    private int     offMode;
    private int     offWeek;
    private boolean offEnabled;

    private TimerSettings() {
    }

    /**
     * Synchronized, so threads calling at the same time still share a single instance.
     */
    public static synchronized TimerSettings getInstance() {
        if (null == instance) {
            instance = new TimerSettings();
        }
        return instance;
    }

    public int getOnHour() {
        return onHour;
    }

    public void setOnHour(int onHour) {
        this.onHour = onHour;
    }

    public int getOnMinute() {
        return onMinute;
    }

    public void setOnMinute(int onMinute) {
        this.onMinute = onMinute;
    }

    public int getOnMode() {
        return onMode;
    }

    public void setOnMode(int onMode) {
        this.onMode = onMode;
    }

    public int getOnWeek() {
        return onWeek;
    }

    public void setOnWeek(int onWeek) {
        this.onWeek = onWeek;
    }

    public boolean isOnEnabled() {
        return onEnabled;
    }

    public void setOnEnabled(boolean onEnabled) {
        this.onEnabled = onEnabled;
    }

    public int getOffHour() {
        return offHour;
    }

    public void setOffHour(int offHour) {
        this.offHour = offHour;
    }

    public int getOffMinute() {
        return offMinute;
    }

    public void setOffMinute(int offMinute) {
        this.offMinute = offMinute;
    }

    public int getOffMode() {
        return offMode;
    }

    public void setOffMode(int offMode) {
        this.offMode = offMode;
    }

    public int getOffWeek() {
        return offWeek;
    }

    public void setOffWeek(int offWeek) {
        this.offWeek = offWeek;
    }

    public boolean isOffEnabled() {
        return offEnabled;
    }

    public void setOffEnabled(boolean offEnabled) {
        this.offEnabled = offEnabled;
    }
}
