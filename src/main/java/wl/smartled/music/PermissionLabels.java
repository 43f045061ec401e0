/*
 * Maps runtime permission names to string resources that label them, with both location
 * permissions sharing one label; permissions missing from the map have no label.
 */
package wl.smartled.music;

import android.Manifest;

import java.util.HashMap;
import java.util.Map;

import wl.smartled.chuangya.R;

public interface PermissionLabels {
    Map<String, Integer> labels = new HashMap<String, Integer>() {
        {
            put(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.string_permission_label_location);
            put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.string_permission_label_location);
            put(Manifest.permission.RECORD_AUDIO, R.string.string_permission_label_record_audio);
            put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.string_permission_label_storage);
        }
    };
}
