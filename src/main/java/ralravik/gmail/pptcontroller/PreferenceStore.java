/*
 * Wraps the private SharedPreferences file "PRE", which holds the hotspot password, the
 * safety-mode flag and the mobile-network flag. Each call opens the file by name, and every write
 * uses commit, which stores the value before the method returns. Both flags read false until set,
 * and the password falls back to the wifi_key string resource.
 */
package ralravik.gmail.pptcontroller;

import android.content.Context;

/**
 * 保密设置的处理工具类，将通过此工具类来获得或存取密码，安全模式和移动网络开关布尔变量。
 */
public class PreferenceStore {
	/** 保存当前WiFi热点密码 */
	public static void saveWifiPassword(Context context, String password) {
		context.getSharedPreferences("PRE", Context.MODE_PRIVATE).edit()
				.putString("KEY_WIFI", password).commit();
	}

	/** 保存当前安全模式的开关状态 */
	public static void saveSafetyMode(Context context, boolean safetyMode) {
		context.getSharedPreferences("PRE", Context.MODE_PRIVATE).edit()
				.putBoolean("KEY_SAFETY_MODE", safetyMode).commit();
	}

	/** 判断当前是否开启安全模式 */
	public static final boolean isSafetyModeOn(Context context) {
		return context.getSharedPreferences("PRE", Context.MODE_PRIVATE)
				.getBoolean("KEY_SAFETY_MODE", false);
	}

	/** 取得当前WiFi热点密码 */
	public static String getWifiPassword(Context context) {
		// Until a password is saved, the resource default is returned and used for the hotspot and
		// the settings summary.
		return context.getSharedPreferences("PRE", Context.MODE_PRIVATE)
				.getString("KEY_WIFI",
						context.getResources().getString(R.string.wifi_key));
	}

	/** 保存当前移动网络开关的状态 */
	public static void saveMobileNetworkMode(Context context,
			boolean networkMode) {
		context.getSharedPreferences("PRE", Context.MODE_PRIVATE).edit()
				.putBoolean("KEY_MOBILE_NETWORK", networkMode).commit();
	}

	/** 判断当前是否开启移动网络 */
	public static final boolean isMobileNetworkOn(Context context) {
		return context.getSharedPreferences("PRE", Context.MODE_PRIVATE)
				.getBoolean("KEY_MOBILE_NETWORK", false);
	}
}
