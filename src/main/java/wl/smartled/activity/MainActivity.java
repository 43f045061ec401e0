/*
 * Builds the main screen: seven page fragments share one container, and a row of buttons switches
 * between them by showing one page and hiding the rest. On first launch the pages are created,
 * tagged and added with only the devices page visible. After recreation they are found again by
 * the same tags. At start the activity asks for location, audio and storage permissions. Only a
 * grant leads to startScanning, which either starts the BLE scan or first sends the user to the
 * location settings. The YyyServiceConnector service is bound in onCreate and unbound in
 * onDestroy.
 */
package wl.smartled.activity;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import wl.smartled.chuangya.R;
import wl.smartled.control.CommandSender;
import wl.smartled.control.YyyServiceConnector;
import wl.smartled.device.BleManager;
import wl.smartled.device.DeviceManager;
import wl.smartled.fragment.ColorFragment;
import wl.smartled.fragment.DeviceFragment;
import wl.smartled.fragment.ModeFragment;
import wl.smartled.fragment.MusicFragment;
import wl.smartled.fragment.StreamingFragment;
import wl.smartled.fragment.TimingBaseModeSelectDialogFragment;
import wl.smartled.fragment.TimingFragment;
import wl.smartled.fragment.TimingFragment_bak;
import wl.smartled.permission.PermissionCallback;
import wl.smartled.permission.PermissionRequest;

/**
 * The launcher: a row of page buttons over one container. The pages are added once and switched
 * with show and hide, so each keeps its state and hears onHiddenChanged.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Passed to the location settings dialog and matched again in onActivityResult, so the return
     * from that screen can be told apart from other results.
     */
    private static final int REQUEST_LOCATION_SETTINGS = 1;

    /**
     * The page buttons, in the order of pages.
     */
    private static final int[] PAGE_BUTTONS = {
            R.id.id_btn_page_devices,
            R.id.id_btn_page_color,
            R.id.id_btn_page_modes,
            R.id.id_btn_page_streaming,
            R.id.id_btn_page_music,
            R.id.id_btn_page_timing,
            R.id.id_btn_page_timer
    };

    /**
     * Indexed the same way as PAGE_BUTTONS. Fragment i carries the tag "page" + i, so after
     * recreation the same slot can be filled from the fragment manager.
     */
    private Fragment[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager manager = getSupportFragmentManager();
        // Sized from PAGE_BUTTONS. The seven fragments created below line up one to one with the
        // seven buttons.
        pages = new Fragment[PAGE_BUTTONS.length];
        // Null only on a fresh start. After recreation the fragment manager already holds the
        // restored pages, so adding new ones would put a second copy of each into the container.
        if (savedInstanceState == null) {
            Fragment[] created = {new DeviceFragment(), new ColorFragment(), new ModeFragment(),
                    new StreamingFragment(), new MusicFragment(), new TimingFragment(),
                    new TimingFragment_bak()};
            FragmentTransaction transaction = manager.beginTransaction();
            for (int i = 0; i < created.length; i++) {
                pages[i] = created[i];
                // The tag must match the lookup in the else branch. For example, the streaming
                // page at index 3 is tagged "page3".
                transaction.add(R.id.id_fl_pages, pages[i], "page" + i);
                // Every page except index 0, the devices page, starts hidden.
                if (i != 0) {
                    transaction.hide(pages[i]);
                }
            }
            // One transaction, so all seven pages and their hidden states are applied together.
            transaction.commit();
        } else {
            // The manager has restored the pages and which of them are hidden.
            for (int i = 0; i < pages.length; i++) {
                // The restored pages keep their shown or hidden state, so no showPage call is
                // needed here.
                pages[i] = manager.findFragmentByTag("page" + i);
            }
        }

        // Every page button shares this listener. onClick turns the clicked id back into the page
        // index.
        for (int id : PAGE_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.id_btn_pins).setOnClickListener(this);
        findViewById(R.id.id_btn_guide).setOnClickListener(this);
        findViewById(R.id.id_btn_about).setOnClickListener(this);
        findViewById(R.id.id_btn_timing_mode).setOnClickListener(this);

        // Scanning starts only from onGranted. A denial leaves the app without a scan until the
        // next time it starts.
        PermissionRequest.with(this)
                .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .setCallback(new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        startScanning();
                    }

                    @Override
                    public void onDenied() {
                    }
                })
                .request();

        // Paired with the unbind in onDestroy, so the binding lasts as long as this activity.
        YyyServiceConnector.getInstance().bindService();
    }

    @Override
    protected void onDestroy() {
        YyyServiceConnector.getInstance().unbindService();
        super.onDestroy();
    }

    /**
     * A BLE scan finds nothing while location services are off, so the user is sent to turn them
     * on first.
     */
    private void startScanning() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The dialog opens only when both the GPS and the network provider are off. If either one
        // is on, the scan starts at once.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            PermissionRequest.showLocationSettingsDialog(this, REQUEST_LOCATION_SETTINGS);
        } else {
            BleManager.getInstance().startScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is also handed to PermissionRequest, the helper that made the request in
        // onCreate.
        PermissionRequest.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan starts when the settings screen returns, whatever the result code, and the
        // providers are not checked again.
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            BleManager.getInstance().startScan();
        }
    }

    /**
     * Shows the page at index and hides all the others in one transaction. For example, index 2
     * shows the modes page and hides the other six.
     */
    private void showPage(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            if (i == index) {
                transaction.show(pages[i]);
            } else {
                transaction.hide(pages[i]);
            }
        }
        transaction.commit();
    }

    private void showModeDialog() {
        TimingBaseModeSelectDialogFragment dialog = new TimingBaseModeSelectDialogFragment();
        dialog.setOnModeSelectListener(new TimingBaseModeSelectDialogFragment.OnModeSelectListener() {
            @Override
            public void onConfirm(int selectedMode) {
                // The chosen mode goes to every current address with notify set to true, so the
                // user sees a toast if none of them is connected.
                CommandSender.getInstance().sendMode(MainActivity.this, DeviceManager.getInstance().getCurrentAddresses(), selectedMode, true);
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show(getSupportFragmentManager(), "mode");
    }

    @Override
    public void onClick(View view) {
        // Page buttons are matched first, by their position in PAGE_BUTTONS. The return keeps a
        // page click from reaching the switch below.
        for (int i = 0; i < PAGE_BUTTONS.length; i++) {
            if (view.getId() == PAGE_BUTTONS[i]) {
                showPage(i);
                return;
            }
        }
        // The remaining buttons open other screens, or the mode dialog for the timing base.
        switch (view.getId()) {
            case R.id.id_btn_pins:
                startActivity(new Intent(this, PinSequenceActivity.class));
                break;
            case R.id.id_btn_guide:
                startActivity(new Intent(this, GuideActivity.class));
                break;
            case R.id.id_btn_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.id_btn_timing_mode:
                showModeDialog();
                break;
            default:
                break;
        }
    }
}
