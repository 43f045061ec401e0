/*
 * A fluent runtime-permission helper. with() wraps the caller, and setPermissions and setCallback
 * store into static fields shared by every request. request() asks the system only for permissions
 * not yet granted, under a new code, and parks the callback in pendingCallbacks. The host must
 * forward its onRequestPermissionsResult to the static method here, which looks up the callback by
 * code, rechecks the permissions and reports granted or denied.
 */
package wl.smartled.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import wl.smartled.SmartLedApplication;
import wl.smartled.chuangya.R;
import wl.smartled.music.PermissionLabels;

public class PermissionRequest {

	private Object target;
	/**
	 * These fields are static, so setting them on one request changes them for all. A request
	 * already sent keeps its own callback in pendingCallbacks.
	 */
	private static String[] permissions;
	private static PermissionCallback callback;

	/**
	 * Holds the last code handed out, so codes run 1, 2, 3 within a process.
	 */
	private static int requestCode;
	private static SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();

	/**
	 * Stays Marshmallow if the package lookup below fails.
	 */
	private static int targetSdk = Build.VERSION_CODES.M;

	static {
		// Reads the target SDK once when the class loads, which needs the application context to
		// exist by then.
		try {
			Context context = SmartLedApplication.getContext();
			PackageInfo info = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0);
			targetSdk = info.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private PermissionRequest(Object obj) {
		target = obj;
	}

	/**
	 * Maps an Activity or support Fragment to an Activity. Anything else, including a Context that
	 * is not an Activity, gives null.
	 */
	private static Activity toActivity(Object obj) {
		Activity activity;
		if (obj == null) {
			activity = null;
		} else if (obj instanceof Activity) {
			activity = (Activity)obj;
		} else if (obj instanceof Fragment) {
			activity = ((Fragment) obj).getActivity();
		} else {
			activity = null;
		}

		return activity;
	}

	public static PermissionRequest with(final Activity activity) {
		return new PermissionRequest(activity);
	}

	/**
	 * OK opens the system location settings with startActivityForResult under code, so the
	 * activity sees the return in onActivityResult. Cancel only dismisses the dialog.
	 */
	public static void showLocationSettingsDialog(final Activity activity,
											final int code) {
		showDialog(activity, activity.getString(R.string.string_permission_location_request_message),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
										final int which) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						activity.startActivityForResult(intent, code);
					}
				});
	}

	private static void showDialog(final Activity activity,
							final String message,
							final DialogInterface.OnClickListener onClickListener) {
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, null)
			.create().show();
	}

	/**
	 * Numbers each permission as " 1.label" on its own line and inserts the list into the request
	 * message. Each permission must have an entry in PermissionLabels.labels.
	 */
	private static void showSettingsDialog(final Activity activity,
									final String[] permissions) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < permissions.length; i++) {
			sb.append(" ").append(i + 1).append('.')
				.append(activity.getString(PermissionLabels.labels
										.get(permissions[i]))).append('\n');
		}
		showDialog(activity,
			activity.getString(R.string.string_permission_request_message, sb.toString()),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens this app's details page in system settings, where the user can
						// grant permissions by hand.
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Log.d("ContentValues", "getPackageName(): " + activity.getPackageName());
						intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
						activity.startActivity(intent);
					}
				});
	}

	/**
	 * Codes with no pending callback are ignored, and a found callback is removed first so it
	 * fires only once. grantResults is not read: the permissions are rechecked, and the first one
	 * not granted decides a denial.
	 */
	public static void onRequestPermissionsResult(final Context context,
												final int requestCode,
										final String[] permissions,
										final int[] grantResults) {
		final PermissionCallback localCallback = pendingCallbacks.get(requestCode);
		if (localCallback == null) return;
		pendingCallbacks.remove(requestCode);
		if (permissions.length > 0) {
			int[] status = checkPermissions(context, permissions);
			for (int v : status) {
				if (v != PackageManager.PERMISSION_GRANTED) {
					//"Never ask again" is selected.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(toActivity(context),
							permissions[0])) {
						showSettingsDialog(toActivity(context), permissions);
					}
					localCallback.onDenied();
					return;
				}
			}

			localCallback.onGranted();
		} else {
			// An empty result, which the system delivers when a request is cancelled, counts as a
			// denial. The dialog lists the static permissions, which may by now belong to a later
			// request.
			showSettingsDialog(toActivity(context), PermissionRequest.permissions);
			localCallback.onDenied();
		}
	}

	/**
	 * AppCompat activities go through ActivityCompat. Plain activities and support fragments call
	 * requestPermissions directly, and a fragment receives its own result.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static void requestPermissionsFor(final Object obj,
									final String[] permissions,
									final int requestCode) {
		if (obj instanceof AppCompatActivity) {
			ActivityCompat.requestPermissions((Activity)obj, permissions, requestCode);
		} else if (obj instanceof Activity) {
			((Activity) obj).requestPermissions(permissions, requestCode);
		} else if (obj instanceof Fragment) {
			((Fragment) obj).requestPermissions(permissions, requestCode);
		}
	}

	/**
	 * Returns one status per permission in input order. Below target SDK M it uses
	 * PermissionChecker, which can also report a denial through app ops.
	 */
	private static int[] checkPermissions(final Context context,
						final String[] permissions) {
		int count = 0;
		int[] status = new int[permissions.length];
		for (String permission : permissions) {
			if (targetSdk >= Build.VERSION_CODES.M) {
				status[count++] = ContextCompat.checkSelfPermission(context, permission);
			} else {
				status[count++] = PermissionChecker.checkSelfPermission(context, permission);
			}
		}

		return status;
	}

	private static int nextRequestCode() {
		return ++requestCode;
	}

	private static List<String> getDeniedPermissions(final Context context,
												final String[] permissions) {
		List<String> requestList = new ArrayList<>();

		for (String permission : permissions) {
			int status = PackageManager.PERMISSION_GRANTED;
			if (targetSdk >= Build.VERSION_CODES.M) {
				status = ContextCompat.checkSelfPermission(context, permission);
			} else {
				status = PermissionChecker.checkSelfPermission(context, permission);
			}
			if (status != PackageManager.PERMISSION_GRANTED) {
				requestList.add(permission);
			}
		}

		return requestList;
	}

	public PermissionRequest setCallback(PermissionCallback callback) {
		PermissionRequest.callback = callback;
		return this;
	}

	public PermissionRequest setPermissions(String... permissions) {
		PermissionRequest.permissions = permissions;
		return this;
	}

	/**
	 * Below API 23, permissions are granted at install, so the callback fires at once.
	 */
	public void request() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (callback != null) {
				callback.onGranted();
			}
			return;
		}

		Activity activity = toActivity(target);
		if (activity == null) {
			throw new IllegalArgumentException(target.getClass().getName()
					+ " is not supported");
		}

		List<String> permissionList = getDeniedPermissions(activity, permissions);
		// When all permissions are already granted, success is reported without asking the system
		// and without touching pendingCallbacks.
		if (permissionList.isEmpty()) {
			if (callback != null) {
				callback.onGranted();
			}
			return;
		}

		// The callback is stored after the request call, which is safe because the system delivers
		// the result later. A null callback is stored too, and its result is then dropped as
		// unknown.
		requestCode = nextRequestCode();
		String[] localPermissions = permissionList.toArray(new String[permissionList.size()]);
		requestPermissionsFor(target, localPermissions, requestCode);
		//save requestCode
		pendingCallbacks.put(requestCode, callback);
	}

}
