/*
 * Tests MainActivity end to end under Robolectric. Each test launches it from the launch intent,
 * and a Pc thread opens a real socket to port 17131, writes a byte every 100 ms and collects the
 * text the app sends back. Helpers run the main looper in real time until a condition holds, so
 * socket threads and UI updates can meet. The answers buffer is shared by the Pc thread and the
 * test. take clears it, so a later wait sees only newer answers.
 */
package ralravik.gmail.pptcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app through MainActivity as the launcher starts it, with a real socket as the PC. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Pc pc;

	/** The PC side: sends a byte every 100 ms, as the PC program does, and keeps the answers. */
	private static class Pc extends Thread {
		final Socket socket;
		/**
		 * StringBuffer is synchronized, because the Pc thread appends while the test thread reads
		 * and clears it.
		 */
		final StringBuffer answers = new StringBuffer();

		Pc() throws IOException {
			socket = new Socket("127.0.0.1", 17131);
			// The 300 ms read timeout lets the loop go on writing a byte even when the app sends
			// nothing back.
			socket.setSoTimeout(300);
			// The thread starts as soon as the connection exists, so the app gets its first byte
			// at once.
			start();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[64];
			try {
				InputStream in = socket.getInputStream();
				while (true) {
					socket.getOutputStream().write('x');
					try {
						int n = in.read(buffer);
						// A negative count means the app closed the stream, and the thread ends.
						if (n < 0)
							return;
						answers.append(new String(buffer, 0, n, "utf8"));
					} catch (SocketTimeoutException e) {
					}
					Thread.sleep(100);
				}
			} catch (Exception e) {
			}
		}

		/** The answers since the last call. */
		String take() {
			String taken = answers.toString();
			answers.setLength(0);
			return taken;
		}
	}

	@Before
	public void launch() {
		// Registers the raw music resource with a 500 ms length and no preparation delay, so
		// Robolectric's media player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ app.getPackageName() + "/" + R.raw.music), new ShadowMediaPlayer.MediaInfo(500, 0));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start and resume, so the server is listening before each test body
		// runs.
		controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		activity = controller.get();
	}

	@After
	public void end() throws Exception {
		// A connected PC is closed first, and the app is back to idle before the activity is
		// destroyed.
		if (pc != null)
			disconnectPc();
		controller.close();
	}

	/** Runs the main looper until the condition holds, ten seconds at most. */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The limit is ten seconds of wall time, after which the test fails.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
			// Sleeping lets the app's socket threads run. Idling then moves the paused main looper
			// forward by the same 20 ms, so their posted UI changes and delayed tasks execute.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private String text(int id) {
		TextView view = activity.findViewById(id);
		// A view missing from the current layout reads as empty, so conditions can be polled
		// across screen switches.
		return view == null ? "" : view.getText().toString();
	}

	/** Connects a PC and waits for the control screen. */
	private void connectPc() throws Exception {
		pc = new Pc();
		waitFor(() -> activity.findViewById(R.id.control_frame) != null);
	}

	/** Closes the PC's connection and waits for the connection screen. */
	private void disconnectPc() throws InterruptedException, IOException {
		pc.socket.close();
		pc = null;
		// The idle tip shows the app is back on the connection screen and listening.
		waitFor(() -> text(R.id.text_tip).equals(app.getString(R.string.text_idle)));
	}

	private void waitForAnswer(String command) throws InterruptedException {
		// Clearing first makes the wait ignore any earlier copy of the command.
		pc.take();
		waitFor(() -> pc.answers.indexOf(command) >= 0);
	}

	private boolean press(int keyCode) {
		// The non-short-circuit | always sends both the down and the up event. The result is true
		// if either event was handled.
		return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
				| activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private void swipe(float fromX, float fromY, float toX, float toY) {
		ControllerFrame frame = activity.findViewById(R.id.control_frame);
		long now = SystemClock.uptimeMillis();
		// Both events share one down time, with the up event 100 ms later, so the frame sees one
		// 100 ms gesture from the first point to the second.
		frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void startShowsTheHotspotNameAndIdleTextAndListens() throws Exception {
		// The hotspot name is the app name, an underscore and one or more digits.
		assertTrue(text(R.id.text_ap_name).matches(app.getString(R.string.app_name) + "_\\d+"));
		assertEquals(app.getString(R.string.text_idle), text(R.id.text_tip));
		// Binding must fail with BindException, which proves the app already holds the port.
		try (ServerSocket taken = new ServerSocket(17131)) {
			fail("port 17131 is free");
		} catch (BindException e) {
		}
	}

	@Test
	public void connectedPcSeesTheControlScreenAndPings() throws Exception {
		pc = new Pc();
		waitFor(() -> text(R.id.text_tip).equals(app.getString(R.string.text_connected)));
		waitFor(() -> activity.findViewById(R.id.control_frame) != null);
		pc.take();
		// Twelve characters are at least three four-letter answers, and with no gesture made every
		// one must be PING.
		waitFor(() -> pc.answers.length() >= 12);
		assertTrue(pc.answers.toString().matches("(PING)+"));
	}

	@Test
	public void volumeKeysInFrontTurnPages() throws Exception {
		// The volume key is reported as handled even before any PC connects.
		assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
		connectPc();
		waitFor(() -> pc.answers.length() >= 8);
		assertTrue(pc.take().matches("(PING)+"));
		assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
		// Volume down sends NEXT and volume up sends PREVIOUS.
		waitForAnswer("NEXT");
		assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
		waitForAnswer("PREVIOUS");
	}

	@Test
	public void swipesTurnPagesAndVibrate() throws Exception {
		connectPc();
		ControllerFrame frame = activity.findViewById(R.id.control_frame);
		// setup laid the frame out, so its size is real and the swipes below scale with it.
		float w = frame.getWidth(), h = frame.getHeight();
		assertTrue(w > 0 && h > 0);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

		// Moving w/6 is under the one-fifth threshold, so the link keeps answering only PING, with
		// no vibration and no toast.
		swipe(w / 2, h / 2, w / 2 - w / 6, h / 2); // shorter than a fifth
		pc.take();
		waitFor(() -> pc.answers.length() >= 12);
		assertTrue(pc.take().matches("(PING)+"));
		assertFalse(shadowOf(vibrator).isVibrating());
		assertNull(ShadowToast.getTextOfLatestToast());

		// A 3-pixel move counts as a tap, which shows the operation tip instead of sending a
		// command.
		swipe(w / 2, h / 2, w / 2 + 3, h / 2 + 3); // a tap
		assertEquals(app.getString(R.string.tip_operation), ShadowToast.getTextOfLatestToast());

		// left and up send NEXT, right and down PREVIOUS
		float[][] swipes = { { w * 0.9f, h / 2, w * 0.1f, h / 2 }, { w / 2, h * 0.9f, w / 2, h * 0.1f },
				{ w * 0.1f, h / 2, w * 0.9f, h / 2 }, { w / 2, h * 0.1f, w / 2, h * 0.9f } };
		for (int i = 0; i < swipes.length; i++) {
			String command = i < 2 ? "NEXT" : "PREVIOUS";
			pc.take();
			swipe(swipes[i][0], swipes[i][1], swipes[i][2], swipes[i][3]);
			// Vibration starts during the swipe, before the command reaches the PC.
			assertTrue(shadowOf(vibrator).isVibrating());
			waitFor(() -> pc.answers.indexOf(command) >= 0);
			// The opposite command must not show up among the same answers.
			assertFalse(pc.take().contains(i < 2 ? "PREVIOUS" : "NEXT"));
		}
	}

	@Test
	public void volumeInTheBackgroundTurnsPagesAndIsRestored() throws Exception {
		// Level 5 is the value the app must restore after the PC leaves.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		connectPc();
		// Connecting drops music volume to 1, so a one-step change either way can be seen while
		// the app is in the background.
		waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 1);
		Thread.sleep(300); // the watcher reads the level it starts from
		controller.pause().stop();

		// Raising the level to 2 in the background counts as PREVIOUS, and the app sets it back to
		// 1. Lowering it to 0 counts as NEXT.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		waitForAnswer("PREVIOUS");
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		waitForAnswer("NEXT");
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		disconnectPc();
		Thread.sleep(100); // a watcher still running would lower it again
		// Disconnecting puts back the 5 set before connecting.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A new PC is served again with PING once the background session has ended.
		pc = new Pc();
		waitFor(() -> pc.answers.length() >= 4);
		assertTrue(pc.answers.toString().startsWith("PING"));
	}

	@Test
	public void disconnectedPcBringsBackTheConnectionScreen() throws Exception {
		connectPc();
		disconnectPc();
		assertTrue(text(R.id.text_ap_name).startsWith(app.getString(R.string.app_name) + "_"));
	}

	@Test
	public void helpOpensTheManualAndExitQuitsThePc() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_help);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(ManualActivity.class.getName(), help.getComponent().getClassName());
		// The manual layout is a ScrollView whose first child is a TextView holding the manual
		// string.
		try (ActivityController<ManualActivity> manual = Robolectric.buildActivity(ManualActivity.class, help).setup()) {
			ViewGroup content = manual.get().findViewById(android.R.id.content);
			TextView text = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
			assertEquals(app.getString(R.string.manual), text.getText().toString());
		}

		connectPc();
		// Exit finishes the activity, sends QUIT to the PC and stops listening, so a new
		// connection is refused.
		shadowOf(activity).clickMenuItem(R.id.menu_exit);
		assertTrue(activity.isFinishing());
		waitFor(() -> pc.answers.indexOf("QUIT") >= 0);
		try (Socket refused = new Socket("127.0.0.1", 17131)) {
			fail("the server still listens");
		} catch (ConnectException e) {
		}
	}

	@Test
	public void backWhileConnectedKeepsServingWithANotification() throws Exception {
		NotificationManager notifications = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		connectPc();
		// Back while a PC is connected does not finish the activity.
		press(KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isFinishing());
		controller.pause().stop();
		// Once stopped, the app posts notification 1 with the still-running text, and the PC still
		// gets PING.
		Notification shown = shadowOf(notifications).getNotification(1);
		assertEquals(app.getString(R.string.tip_still_running),
				shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		waitForAnswer("PING");
		controller.restart().resume();
		// Coming back to the foreground removes the notification.
		assertEquals(0, shadowOf(notifications).size());

		disconnectPc();
		Thread.sleep(300); // the server marks the client gone before its next accept
		// With no PC connected, Back finishes the activity.
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsResultRestartsTheHotspotWithTheNewSettings() throws Exception {
		Thread.sleep(2500); // the hotspot thread takes the start's request
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration config = new WifiConfiguration();
		// Starting from a blank hotspot configuration means the fields checked below can only have
		// come from the app.
		wifi.setWifiApConfiguration(config);
		PreferenceStore.saveSafetyMode(app, true);
		PreferenceStore.saveWifiPassword(app, "secret-key");
		ShadowToast.reset();

		shadowOf(activity).clickMenuItem(R.id.menu_options);
		Intent options = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(OptionsActivity.class.getName(), options.getComponent().getClassName());
		// RESULT_OK from the options screen makes the app rebuild the hotspot, and the
		// manual-hotspot tip toast marks that this has happened.
		shadowOf(activity).receiveResult(options, Activity.RESULT_OK, null);
		waitFor(() -> app.getString(R.string.tip_manually_ap).equals(ShadowToast.getTextOfLatestToast()));
		WifiConfiguration applied = wifi.getWifiApConfiguration();
		// With safety mode on, the hotspot uses the shown name as SSID and WPA-PSK with the saved
		// password.
		assertEquals(text(R.id.text_ap_name), applied.SSID);
		assertEquals("secret-key", applied.preSharedKey);
		assertTrue(applied.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
	}
}
