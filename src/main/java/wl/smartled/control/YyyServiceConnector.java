/*
 * A process-wide singleton that binds to the app's own YyyService by action name and, once
 * connected, registers itself as the service's listener. When the service calls sendCommand, it
 * hands DeviceManager's devices and a fresh random integer to CommandSender. bindService must run
 * first, since it sets the application context that sendCommand and unbindService use.
 */
package wl.smartled.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Random;

import wl.smartled.SmartLedApplication;
import wl.smartled.device.DeviceManager;
import wl.smartled.service.YyyService;

public class YyyServiceConnector implements YyyService.Listener {

	private static YyyServiceConnector instance;
	private Context context;
	private YyyService service;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Since we've bound to a local service, we can cast the IBinder and get
			// LocalService instance.
			service = ((YyyService.LocalBinder)binder).getService();
			// Registers the static instance rather than this anonymous object. The constructor is
			// private, so instance is the connector getInstance created.
			service.setListener(instance);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	private YyyServiceConnector() {}

	private void setBound(boolean val) {
		if (val) {
			Intent intent = new Intent();
			intent.setPackage(context.getPackageName());
			intent.setAction("wl.action.service.YyyService");
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} else {
			// onServiceDisconnected is not called for an explicit unbind, so the listener and
			// service reference are cleared here by hand.
			context.unbindService(connection);
			service.setListener(null);
			service = null;
		}
	}

	/**
	 * Creates the instance lazily under a class lock, checking again inside the lock so two racing
	 * callers still share one object.
	 */
	public static YyyServiceConnector getInstance() {
		if (instance == null) {
			synchronized (YyyServiceConnector.class) {
				if (instance == null) {
					instance = new YyyServiceConnector();
				}
			}
		}
		return instance;
	}

	@Override
	public void sendCommand() {
		Random ran = new Random();
		CommandSender
			.getInstance()
			.send(context,
				DeviceManager.getInstance().getDevices(),
				ran.nextInt(),
				true);
	}

	public void bindService() {
		context = SmartLedApplication.getContext();
		setBound(true);
	}

	public void unbindService() {
		setBound(false);
		context = null;
	}

}
