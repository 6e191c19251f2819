/*
 * Reads and toggles mobile data through ConnectivityManager. setMobileDataEnabled reaches a hidden
 * mService field and its setMobileDataEnabled(boolean) method by reflection, so each step can
 * throw, and callers catch these exceptions. isMobileDataActive reports only whether the active
 * network is a mobile one that is connected or connecting.
 */
package ralravik.gmail.pptcontroller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 网络工具包
 */
public class NetworkUtil {
	/** 设置移动网络的开启或关闭 */
	@SuppressWarnings("rawtypes")
	public static void setMobileDataEnabled(Context context, boolean enabled)
			throws ClassNotFoundException, IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException,
			InvocationTargetException {
		final ConnectivityManager conman = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Works on the runtime class of the manager instance; getDeclaredField finds only fields
		// declared on that exact class.
		Class conmanClass = Class.forName(conman.getClass().getName());
		Field iConnectivityManagerField = conmanClass
				.getDeclaredField("mService");
		iConnectivityManagerField.setAccessible(true);
		Object iConnectivityManager = iConnectivityManagerField.get(conman);
		Class iConnectivityManagerClass = Class
				.forName(iConnectivityManager.getClass().getName());
		Method setMobileDataEnabledMethod = iConnectivityManagerClass
				.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
		setMobileDataEnabledMethod.setAccessible(true);
		setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
	}

	/** 检测移动网络当前是否开启 */
	public static boolean isMobileDataActive(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		boolean connected = networkInfo != null
				&& networkInfo.isConnectedOrConnecting();
		// Returns false when there is no active network or the active one is WiFi, even if mobile
		// data is switched on.
		return connected
				&& networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
