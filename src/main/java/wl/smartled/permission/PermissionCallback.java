package wl.smartled.permission;

/**
 * Told once whether every requested permission was granted.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
