/*
 * A plain stand-in of the phone that hosts the app under Robolectric: it binds the app's two
 * services the way Android would (Robolectric never creates a bound Service itself), gives the
 * phone a microphone that hears a tone, an accelerometer that can be shaken, and songs on the
 * phone that MediaStore lists and MediaPlayer plays; launch() opens the app as a user does.
 */

package wl.smartled.stub;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import wl.smartled.activity.MainActivity;
import wl.smartled.service.AudioRecorderService;
import wl.smartled.service.YyyService;

import static org.robolectric.Shadows.shadowOf;

public class StubHost {
    private static final List<Object[]> songs = new ArrayList<>();
    private static final List<Service> services = new ArrayList<>();

    /**
     * Adds the accelerometer and the songs provider, then creates both services and registers their
     * binders for the intents the app binds with.
     */
    public static void start(Application app) {
        // As on Android, a connection unbound before it is made never hears onServiceConnected.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Robolectric.setupContentProvider(Songs.class, MediaStore.AUTHORITY);
        register(app, AudioRecorderService.class, "wl.action.service.RecorderService");
        register(app, YyyService.class, "wl.action.service.YyyService");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the launcher as a user does on a phone whose location services are on, once the user
     * has granted what it asks for.
     */
    public static ActivityController<MainActivity> launch(Application app) {
        start(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void register(Application app, Class<? extends Service> type, String action) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        Service service = Robolectric.buildService(type, intent).create().get();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    /**
     * Ends the services and forgets the songs, as the phone does when the app's process ends.
     */
    public static void stop() {
        for (Service service : services) {
            service.onDestroy();
        }
        services.clear();
        songs.clear();
    }

    /**
     * The microphone hears a square wave of the given amplitude (16-bit samples).
     */
    public static void microphone(final short amplitude) {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                        for (int i = 0; i < size; i++) {
                            data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                        }
                        return size;
                    }
                };
            }
        });
    }

    /**
     * One reading of the accelerometer, in m/s^2, to every listener.
     */
    public static void accelerate(Application app, float x, float y, float z) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{x, y, z}).build());
    }

    /**
     * Puts a song on the phone: MediaStore lists it and MediaPlayer can play its file.
     */
    public static void addSong(String title, String artist, int duration) {
        String path = "/sdcard/Music/" + title + ".mp3";
        songs.add(new Object[]{title, artist, duration, path, 1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /**
     * The media provider's audio table, holding the songs added.
     */
    public static class Songs extends ContentProvider {
        private static final String[] COLUMNS = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_MUSIC};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // As the phone's media provider, it refuses an app that lacks the storage permission.
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission Denial: reading " + uri + " requires "
                        + Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (Object[] song : songs) {
                cursor.addRow(song);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
