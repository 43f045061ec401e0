package wl.smartled.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import wl.smartled.control.VibratorUtil;

/**
 * Watches the accelerometer while bound and tells the listener when the phone is shaken ("Yyy":
 * shake), at most once a second, with a short vibration. Bound with the action
 * wl.action.service.YyyService.
 */
public class YyyService extends Service implements SensorEventListener {
    /**
     * A shake is an acceleration beyond gravity of more than this, in m/s^2 (about 2 g in all).
     */
    private static final float SHAKE_THRESHOLD = SensorManager.GRAVITY_EARTH;
    private static final long SHAKE_INTERVAL_MS = 1000;

    private final IBinder binder = new LocalBinder();
    private SensorManager sensorManager;
    private Listener listener;
    /**
     * Starts one interval back so the first shake counts at once.
     */
    private long lastShakeTime = -SHAKE_INTERVAL_MS;

    public interface Listener {
        void sendCommand();
    }

    public class LocalBinder extends Binder {
        public YyyService getService() {
            return YyyService.this;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        if (magnitude - SensorManager.GRAVITY_EARTH <= SHAKE_THRESHOLD) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastShakeTime < SHAKE_INTERVAL_MS) {
            return;
        }
        lastShakeTime = now;
        VibratorUtil.vibrate(this, 100);
        if (listener != null) {
            listener.sendCommand();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
