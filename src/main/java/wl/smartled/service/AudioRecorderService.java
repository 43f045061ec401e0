package wl.smartled.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Records the microphone while bound and reports the level of every buffer read, in dB
 * (10*log10 of the mean square of the 16-bit samples: silence gives 0, speech about 40..80), on
 * the main thread. Bound with the action wl.action.service.RecorderService.
 */
public class AudioRecorderService extends Service {
    private static final int SAMPLE_RATE = 8000;
    /**
     * Samples per read: 100 ms at SAMPLE_RATE.
     */
    private static final int READ_SIZE = SAMPLE_RATE / 10;

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile AmplitudeListener listener;
    private volatile boolean recording;

    public interface AmplitudeListener {
        void onAmplitudeChanged(double amplitude);
    }

    public class LocalBinder extends Binder {
        public AudioRecorderService getService() {
            return AudioRecorderService.this;
        }
    }

    /**
     * null stops the delivery; recording goes on while the service is bound.
     */
    public void setAmplitudeListener(AmplitudeListener listener) {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        startRecording();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        recording = false;
        return false;
    }

    @Override
    public void onDestroy() {
        recording = false;
        listener = null;
        super.onDestroy();
    }

    private void startRecording() {
        if (recording) {
            return;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, READ_SIZE * 4));
        // Not initialized when the microphone permission is missing or the microphone is busy.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return;
        }
        recording = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] buffer = new short[READ_SIZE];
                record.startRecording();
                while (recording) {
                    long start = SystemClock.uptimeMillis();
                    int read = record.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        deliver(level(buffer, read));
                    }
                    // A real microphone blocks for the length of the buffer; a source that answers
                    // at once is paced to the same rate.
                    long rest = READ_SIZE * 1000L / SAMPLE_RATE - (SystemClock.uptimeMillis() - start);
                    if (rest > 0) {
                        try {
                            Thread.sleep(rest);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                record.stop();
                record.release();
            }
        }, "AudioRecorderService");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 10*log10 of the mean square of the first count samples; 0 for silence.
     */
    private static double level(short[] samples, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (double) samples[i] * samples[i];
        }
        double mean = sum / count;
        return mean > 1 ? 10 * Math.log10(mean) : 0;
    }

    private void deliver(final double amplitude) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AmplitudeListener current = listener;
                if (current != null) {
                    current.onAmplitudeChanged(amplitude);
                }
            }
        });
    }
}
