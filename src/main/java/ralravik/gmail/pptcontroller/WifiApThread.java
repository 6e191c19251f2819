/*
 * Runs a background thread that switches the phone's WiFi hotspot on and off through hidden
 * WifiManager methods called by reflection. Callers post a request with requestApState, which sets
 * mode to 1 (on) or 2 (off), and run takes it every two seconds. An on request while the hotspot
 * is already up is carried out as off, a 2 s wait, then on, so new SSID or password settings take
 * effect. Only the most recently constructed instance may change the hotspot, and ending the loop
 * with requestStop switches it off.
 */
package ralravik.gmail.pptcontroller;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WiFi Access Point 接入控制线程。 即，负责开启和关闭手机WiFi热点的线程。
 *
 */
public class WifiApThread extends Thread {
	/** 最近创建的WiFi热点线程的Id，只有该线程可以变更WiFi热点的状态 */
	private static long ownerThreadId = -1;

	/** 所在的Activity */
	private Activity activity = null;

	/** 是否处于运行状态，此值设定于退出线程的通知。 */
	private volatile boolean running = true;
	/**
	 * 当前通知给WiFi热点设置线程的操作模式。1代表启动热点，2代表结束热点，3代表一切正常/无操作。
	 * 此模式初始化时代表着3（一切正常），如需设置WiFi热点状态，需要将其赋值，线程会自动检测并对其进行处理，在最后会将其恢复为3。
	 * */
	private final AtomicInteger mode = new AtomicInteger(3);

	/** WiFi热点的SSID，首次取得时生成 */
	private String apSsid = null;

	/** 设置WiFi热点 */
	private synchronized boolean applyWifiApState(boolean enabled) {
		// ownerThreadId is static and set by each constructor, so an older thread that is still
		// running makes no changes.
		if (ownerThreadId != getId())
			return false; // 不是最近创建的线程，不对WiFi热点的状态进行变更操作
		WifiManager wifi = (WifiManager) this.activity
				.getSystemService(Context.WIFI_SERVICE);
		/*
		 * 手机的WiFi，若已打开，则一定要先将其关闭，然后才可以设置WiFi热点。
		 */
		if (wifi.isWifiEnabled() && enabled)
			wifi.setWifiEnabled(false);

		/*
		 * 若当前想要开启热点，并且确认热点已经启动，那么就不尝试设置热点设置了，直接返回true给调用者。
		 */
		if (isApEnabled() && enabled)
			return true;

		WifiConfiguration config;
		try {
			// Starts from the device's existing hotspot configuration; a null result leaves
			// nothing to modify, so false is returned.
			config = (WifiConfiguration) wifi.getClass()
					.getMethod("getWifiApConfiguration").invoke(wifi);
			if (config == null)
				return false;
		} catch (Exception e) {
			return false;
		}

		/*
		 * 为了避免WiFi热点的重名，此处我保存了WiFi热点的设置，仅仅只是在SSID中添加了随机数。
		 */
		config.priority = 0;

		config.SSID = buildApSsid();

		config.allowedProtocols.clear();
		config.allowedAuthAlgorithms.clear();
		config.allowedKeyManagement.clear();
		// With safety mode off, the cleared sets leave no key management selected and no key is
		// set.
		if (PreferenceStore.isSafetyModeOn(activity)) {
			config.preSharedKey = PreferenceStore.getWifiPassword(activity);
			config.allowedAuthAlgorithms.set(0);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}

		try {
			return (Boolean) wifi.getClass()
					.getMethod("setWifiApEnabled",
							new Class[] { WifiConfiguration.class,
									Boolean.TYPE }).invoke(wifi,
							new Object[] { config, enabled });
		} catch (Exception e) {
			// When the hidden method cannot be called, the user is told on the UI thread to switch
			// the hotspot on by hand.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity,
							activity.getString(R.string.tip_manually_ap),
							Toast.LENGTH_LONG).show();
				}
			});

			return false;
		}
	}

	/** 初始化WiFi热点设置线程，并将其记为最近创建的线程。 */
	public WifiApThread(Activity activity) {
		this.activity = activity;
		ownerThreadId = getId();
	}

	/** 结束线程。结束后会将WiFi热点关闭。 */
	public void requestStop() {
		running = false;
	}

	/** 设置WiFi热点状态。true表示启动热点，false则表示关闭热点。 */
	public void requestApState(boolean apOn) {
		// Only the latest request survives: for example, on and then off before the next poll
		// become a single off.
		this.mode.set(apOn ? 1 : 2);
	}

	/** 取得WiFi热点的SSID：应用名后附加一个随机数，首次调用时生成。 */
	public synchronized String buildApSsid() {
		if (apSsid == null) {
			Random rnd = new Random();
			// nextInt(9999) yields 0 to 9998; the value is kept, so the SSID stays the same across
			// restarts and matches what the UI shows.
			apSsid = activity.getString(R.string.app_name) + "_" + rnd.nextInt(9999);
		}
		return apSsid;
	}

	/** 判断当前手机是否开启WiFi热点 */
	public boolean isApEnabled() {
		try {
			WifiManager wifi = (WifiManager) this.activity
					.getSystemService(Context.WIFI_SERVICE);
			return (Boolean) wifi.getClass()
					.getMethod("isWifiApEnabled")
					.invoke(wifi);
		} catch (Exception e) {
		}
		return false;
	}

	/** 线程的启动点 */
	@Override
	public void run() {
		while (running) {
			// Taken and reset in one step, so a request made meanwhile is not lost.
			int request = this.mode.getAndSet(3);
			if (request == 1) { // 请求启动热点
				if (isApEnabled()) {
					applyWifiApState(false);
					try {
						// The pause lets the hotspot finish shutting down before it is enabled
						// again.
						Thread.sleep(2000);
					} catch (Exception e) {
						return;
					}
					applyWifiApState(true);
				} else
					applyWifiApState(true);
			} else if (request == 2) { // 请求结束热点
				applyWifiApState(false);
			}

			try { // 每两秒钟接收一次用户请求并处理
				Thread.sleep(2000);
			} catch (Exception e) {
				// An interrupt ends the thread at once, skipping the final switch-off below.
				return;
			}
		}
		applyWifiApState(false);
	}
}
