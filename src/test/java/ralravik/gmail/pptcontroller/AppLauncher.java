/*
 * Starts MainActivity under Robolectric from the package's launch intent. It then runs the main
 * looper in step with the wall clock for a set time, so a real PC program can connect over a
 * socket. Each change of screen state is printed once.
 */
package ralravik.gmail.pptcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Starts the app on Robolectric, the phone here, as the launcher does, and keeps it running for
 * -Dseconds (60 by default) while a PC side connects to 127.0.0.1:17131. Not part of the test run:
 * mvn -B -ntp -q test -Dtest=AppLauncher -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The media player stand-in plays nothing: it is told the clip's length, as a phone knows it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ app.getPackageName() + "/" + R.raw.music), new ShadowMediaPlayer.MediaInfo(500, 0));
		// setup() takes the activity through create, start and resume, so it starts listening just
		// as a launch would.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		String shown = null;
		// Long.getLong reads the system property and falls back to 60, so by default the loop runs
		// for 60000 ms.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			// The thread sleeps 50 ms and the paused looper is then idled by the same 50 ms. This
			// keeps Android time in step with real time, so updates posted from socket threads
			// run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			TextView apName = controller.get().findViewById(R.id.text_ap_name);
			TextView status = controller.get().findViewById(R.id.text_tip);
			// No hotspot-name view means the layout has switched to the control screen.
			String now = apName == null ? "control screen"
					: "hotspot " + apName.getText() + ": " + status.getText();
			// A line is printed only when the state changes.
			if (!now.equals(shown))
				System.out.println(shown = now);
		}
		controller.pause().stop().destroy();
	}
}
