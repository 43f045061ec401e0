/*
 * Checks MainActivity's start-up path through permissions, location and scanning. Each test sets
 * both location providers on or off, builds the activity, and answers the permission request or
 * the location dialog by hand. A scan counts as running when an LE scan callback is registered on
 * Robolectric's Bluetooth adapter. StubHost is started before each test, and the activity is
 * destroyed after it.
 */
package wl.smartled.activity;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import wl.smartled.Singletons;
import wl.smartled.beans.MusicItem;
import wl.smartled.chuangya.R;
import wl.smartled.music.PermissionLabels;
import wl.smartled.stub.StubHost;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The permissions in the order the activity asks for them; answer asserts this exact array.
     */
    private static final String[] ASKED = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, RECORD_AUDIO, READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Singletons.reset();
        StubHost.start(app);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private MainActivity open(boolean on) {
        // GPS and network providers are switched together, so false means location is fully off.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Grants, or denies for good, all that was asked. */
    private void answer(MainActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(ASKED, request.requestedPermissions);
        // No scan may start before the permissions are answered.
        assertFalse(scanning());
        if (result == PERMISSION_GRANTED) {
            // Granting the permissions in the shadow application as well means later permission
            // checks pass, not just the result callback.
            shadowOf(app).grantPermissions(ASKED);
        }
        // The same result is reported for all four permissions.
        activity.onRequestPermissionsResult(request.requestCode, ASKED, new int[]{result, result, result, result});
        idle();
    }

    @Test
    public void grantedScansAndListsTheSongs() {
        StubHost.addSong("Song A", "Artist A", 200000);
        MainActivity activity = open(true);
        ListView songs = activity.findViewById(R.id.id_lv_local_music);
        // The song list stays empty until the permissions are answered.
        assertEquals(0, songs.getCount());
        answer(activity, PERMISSION_GRANTED);
        assertTrue(scanning());

        activity.findViewById(R.id.id_btn_page_music).performClick();
        idle();
        assertEquals("Song A", ((MusicItem) songs.getItemAtPosition(0)).getTitle());
    }

    @Test
    public void deniedForGoodShowsSettings() {
        answer(open(true), PERMISSION_DENIED);
        for (int i = 0; i < ASKED.length; i++) {
            // The message must list each permission as a space, its 1-based number, a dot, its
            // label and a newline, for example " 3." then the RECORD_AUDIO label, then "\n".
            assertTrue(message(), message().contains(" " + (i + 1) + "." + app.getString(PermissionLabels.labels.get(ASKED[i])) + "\n"));
        }
        assertFalse(scanning());
    }

    @Test
    public void locationOffAsksThenScans() {
        // Everything is granted before the activity starts, so location being off is the only
        // thing left to stop the scan.
        shadowOf(app).grantPermissions(ASKED);
        MainActivity activity = open(false);
        assertEquals(app.getString(R.string.string_permission_location_request_message), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button opens the location settings screen and waits for its
        // result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertFalse(scanning());
        // Coming back from settings with RESULT_OK is enough for the scan to start.
        shadowOf(activity).receiveResult(started.intent, MainActivity.RESULT_OK, null);
        idle();
        assertTrue(scanning());
    }
}
