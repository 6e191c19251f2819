/*
 * Serves as the app's only screen. onCreate starts the hotspot thread and the command server and
 * registers this activity as the server's listener. The content then switches between a connection
 * layout and a control layout as clients connect and disconnect. Volume keys, menu items and Back
 * all act according to the server's state. Leaving the screen while connected posts a notification
 * that onResume removes. onDestroy sends QUIT, stops both threads and restores the mobile data
 * state recorded at creation.
 */
package ralravik.gmail.pptcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 主Activity，代表着遥指内所有Activity的大本营。
 */
public class MainActivity extends Activity implements ServerListener {
	/** 状态通知的Id */
	private static int notificationId = 1;

	/** 命令服务器，即向PC端PPT软件发送翻页指令的线程。 */
	private CommandServer server = null;
	/** 信号图片 */
	private ImageView signalImage = null;
	/** 进度图片 */
	private ImageView progressImage = null;
	/** 状态文本 */
	private TextView statusText = null;
	/** WiFi名文本，代表此手机的ap名。 */
	private TextView apNameText = null;
	/** 控制器外框，即整个控制页面。 */
	private ControllerFrame controllerFrame = null;
	/** 欢迎页面，显示本APP的logo。 */
	private View welcomeView = null;
	/** WiFi热点线程 */
	private WifiApThread wifiApThread = null;
	/** 打开遥指时是否打开移动网络 */
	private boolean wasMobileDataOn = true;

	/** 取消通知提醒。本程序在已连接状态下切到后台时会发送一条通知，说明遥指还在运行。在回到前台时取消此通知。 */
	private void cancelNotification() {
		// Cancels the id that showStillRunningNotification posts; nothing happens if no
		// notification is shown.
		NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(notificationId);
	}

	/** 显示通知提醒。会一直显示，直到被取消。 */
	private void showStillRunningNotification() {
		// Tapping the notification reopens this activity with the intent it was started with.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher,
				getString(R.string.tip_still_running), System
						.currentTimeMillis());
		notification.setLatestEventInfo(this, getString(R.string.app_name),
				getString(R.string.tip_still_running), pendingIntent);
		mgr.notify(notificationId, notification);
	}

	@Override
	public void onServerConnected() {
		// 更新UI，显示连接成功提示，并且停止信号源动画。
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// These views are null until onServerDisconnected has inflated the connection
				// layout, hence the checks.
				if (signalImage != null) {
					// The background is an AnimationDrawable only while the frame animation is
					// set; otherwise the cast throws and is ignored.
					try {
						((AnimationDrawable) signalImage.getBackground())
								.stop();
					} catch (Exception e) {
					}
					signalImage.setBackgroundResource(R.drawable.sig_full);
				}
				if (progressImage != null)
					progressImage.setImageResource(R.drawable.progress_2);
				if (statusText != null)
					statusText.setText(R.string.text_connected);
			}
		});

		// Sleeps only when called off the main thread, as from the server thread; a call from
		// onResume switches to the control layout at once.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			try { // 停留1.5秒钟以便让用户看到连接成功的提示。
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
		}

		// 将主界面替换为控制器界面。
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Replaces the whole view tree, so the new ControllerFrame must be given the
				// server again every time.
				setContentView(R.layout.layout_control);
				controllerFrame = (ControllerFrame) findViewById(R.id.control_frame);
				controllerFrame.setServer(server);
				welcomeView = findViewById(R.id.welcome_frame);
				ViewFader.fadeOutAndHide(welcomeView);
			}
		});
	}

	@Override
	public void onServerDisconnected() {
		// 更新UI，显示连接断开提示，并且开始信号源动画。
		runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				// getActionBar is missing on older platforms, so NoSuchMethodError is caught;
				// ViewFader shows the bar again once the welcome view has faded.
				try {
					getActionBar().hide(); // 隐藏ActionBar
				} catch (NoSuchMethodError e) {
				}
				setContentView(R.layout.layout_connection);
				welcomeView = findViewById(R.id.welcome_frame);
				ViewFader.fadeOutAndHide(welcomeView);
				signalImage = (ImageView) findViewById(R.id.signal);
				progressImage = (ImageView) findViewById(R.id.progress);
				signalImage.setBackgroundResource(R.drawable.frameanim);
				((AnimationDrawable) signalImage.getBackground()).start();
				apNameText = (TextView) findViewById(R.id.text_ap_name);
				// Shows the same SSID the hotspot thread applies, because buildApSsid keeps its
				// first value.
				apNameText.setText(wifiApThread.buildApSsid());
				statusText = (TextView) findViewById(R.id.text_tip);
				statusText.setText(R.string.text_idle);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 当该APP的设置页面返回时调用。检测若设置中修改了密码，就重新启动WiFi热点线程并使用新的密码名称。
		super.onActivityResult(requestCode, resultCode, data);
		// 1000 is the request code used to open OptionsActivity, which returns RESULT_OK when
		// safety mode or the password changed; mode 1 makes the hotspot thread restart the hotspot
		// with the new settings.
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
			wifiApThread.requestApState(true);
		}
	}

	@Override
	public void onBackPressed() {
		/*
		 * 若已有客户端连接（当前为控制界面），按Back返回键为HOME，将遥指退到后台运行。 否则按Back返回键为退出遥指程序。
		 */
		if (server.isListening() && server.isClientConnected())
			moveTaskToBack(true);
		else
			super.onBackPressed(); // 当前是连接界面
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 创建并启动WiFi热点线程
		this.wifiApThread = new WifiApThread(this);
		this.wifiApThread.start();
		// Only queues the request; the thread acts on it at its next poll, within about two
		// seconds.
		this.wifiApThread.requestApState(true);

		// 创建并启动命令服务器线程
		this.server = new CommandServer(this, -1);
		this.server.startListening();
		// No client can be connected yet, so this calls onServerDisconnected, and the connection
		// layout is built here on the UI thread.
		this.server.setListener(this);

		// 检测当前是否开启移动网络
		wasMobileDataOn = NetworkUtil.isMobileDataActive(this);

		// 如果默认设置是开启移动网络，则将移动网络关闭
		if (PreferenceStore.isMobileNetworkOn(this)) {
			try {
				// Reflection failures are ignored and mobile data is simply left as it was.
				NetworkUtil.setMobileDataEnabled(this, false);
			} catch (Exception e) {
			}
		}

		/*
		 * 因为默认此时所在UI界面为连接页面，所以此处不检测当前网络是否有连接，见MainActivity.onResume.
		 */
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 创建“设置”菜单
		getMenuInflater().inflate(R.menu.activity_workflow, menu);
		return true;
	}

	@Override
	protected void onDestroy() { // 结束进程，之前做一些清理工作。
		super.onDestroy();

		// 发送退出指令
		if (this.server.isClientConnected())
			this.server.sendCommand("QUIT");
		// sendCommand only queues; the pause gives the client loop a chance to send QUIT in reply
		// to the client's next message before the socket closes.
		try { // 停留一小会儿，让退出指令被发出
			Thread.sleep(100);
		} catch (Exception e) {
		}

		// 停止命令服务器线程和WiFi热点线程
		this.server.stopListening();
		this.wifiApThread.requestStop();

		// 恢复移动网络的状态
		if (wasMobileDataOn != NetworkUtil.isMobileDataActive(this)) {
			try {
				NetworkUtil.setMobileDataEnabled(this, wasMobileDataOn);
			} catch (Exception e) {
				Toast.makeText(this, R.string.toast_fail_setting_network,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 仅监测音量键的按下，如果监测到，会发送命令让PPT翻一页。
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// The volume keys are consumed even without a client, so they never change the volume
			// on this screen.
			if (this.server.isClientConnected())
				this.server
						.sendCommand(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? "NEXT"
								: "PREVIOUS");
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 当选择菜单项时由系统调用此方法，根据所选菜单项的Id做出相应的动作
		switch (item.getItemId()) {
		case R.id.menu_options: // 打开设置
			startActivityForResult(new Intent(this, OptionsActivity.class), 1000);
			break;
		case R.id.menu_exit: // 关闭遥指并退出程序
			if (this.server.isClientConnected()) { // 发送退出指令，停留片刻让退出指令发送。
				this.server.sendCommand("QUIT");
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
			// 停止命令服务器线程和WiFi热点线程
			this.server.stopListening();
			this.wifiApThread.requestStop();
			// 结束程序
			finish();
			break;
		case R.id.menu_help:
			startActivity(new Intent(this, ManualActivity.class));
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 取消通知栏的提示
		cancelNotification();

		// 确保WiFi热点已开启，否则重新开启
		if (!this.wifiApThread.isApEnabled())
			this.wifiApThread.requestApState(true);

		// 根据命令服务器线程当前的连接状态对UI界面进行相应的更新
		if (this.server.isClientConnected())
			onServerConnected();
		else
			onServerDisconnected();
	}

	@Override
	protected void onStop() {
		// 切换到后台时显示一个提示，说明本程序现在还在运行——当然，这是在连接成功的情况下。
		super.onStop();
		// The notification is shown only if the server is listening and a client is attached; on
		// the connection screen nothing is posted.
		if (this.server.isListening() && this.server.isClientConnected()) {
			showStillRunningNotification();
		}
	}
}
