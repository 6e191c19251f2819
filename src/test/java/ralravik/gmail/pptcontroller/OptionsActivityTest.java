/*
 * Tests the options screen under Robolectric. Each step builds a new OptionsActivity, clicks
 * preferences found by their string keys, then checks what PreferenceStore reads back and which
 * result code finishing gives. Stored values last for the whole test, so later activities see
 * earlier choices. The result is OK only when a choice changes the hotspot.
 */
package ralravik.gmail.pptcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private OptionsActivity open() {
		return Robolectric.buildActivity(OptionsActivity.class).setup().get();
	}

	private Preference preference(OptionsActivity options, int key) {
		return options.findPreference(app.getString(key));
	}

	private void click(OptionsActivity options, int key) {
		preference(options, key).performClick(options.getPreferenceScreen());
	}

	private int resultOf(OptionsActivity options) {
		// Finishing freezes the result the activity set, which the shadow then reports.
		options.finish();
		return shadowOf(options).getResultCode();
	}

	/** Types the password into a new dialog and presses the button. */
	private Dialog enterPassword(OptionsActivity options, String password, int button) {
		click(options, R.string.key_password);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText input = dialog.findViewById(R.id.text_password);
		Button ok = dialog.findViewById(R.id.button_ok);
		// Seven characters keep OK disabled while the full password enables it, so each password
		// used here is longer than seven.
		input.setText(password.substring(0, 7));
		assertFalse(ok.isEnabled());
		input.setText(password);
		assertTrue(ok.isEnabled());
		dialog.findViewById(button).performClick();
		// Either button closes the dialog.
		assertFalse(dialog.isShowing());
		return dialog;
	}

	@Test
	public void checkboxesAndPasswordDialogStoreTheirValues() {
		OptionsActivity options = open();
		click(options, R.string.key_safety_mode);
		click(options, R.string.key_network_mode);
		assertTrue(PreferenceStore.isSafetyModeOn(app));
		assertTrue(PreferenceStore.isMobileNetworkOn(app));
		click(options, R.string.key_safety_mode);
		assertFalse(PreferenceStore.isSafetyModeOn(app));

		// Cancel leaves the default password from the wifi_key resource in place.
		enterPassword(options, "kept-back", R.id.button_cancel);
		assertEquals(app.getString(R.string.wifi_key), PreferenceStore.getWifiPassword(app));
		enterPassword(options, "new-password", R.id.button_ok);
		assertEquals("new-password", PreferenceStore.getWifiPassword(app));
		// The summary is the sum_password prefix followed by the stored password.
		assertEquals(app.getString(R.string.sum_password) + "new-password",
				preference(options, R.string.key_password).getSummary().toString());
	}

	@Test
	public void resultIsOkOnlyWhenTheHotspotMustChange() {
		// Opening and closing with no change gives RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, resultOf(open()));

		OptionsActivity options = open();
		// Safety mode is off here, so a new password alone does not change the hotspot.
		enterPassword(options, "open-hotspot", R.id.button_ok);
		assertEquals(Activity.RESULT_CANCELED, resultOf(options));

		options = open();
		click(options, R.string.key_safety_mode);
		// Turning safety mode on changes the hotspot and gives RESULT_OK.
		assertEquals(Activity.RESULT_OK, resultOf(options));

		options = open();
		// Safety mode is now on from the step above, so a new password gives RESULT_OK.
		enterPassword(options, "safe-hotspot", R.id.button_ok);
		assertEquals(Activity.RESULT_OK, resultOf(options));

		// SDK 35 has no setMobileDataEnabled: the app's own toast tells so.
		options = open();
		click(options, R.string.key_network_mode);
		// Failing to switch mobile data gives RESULT_CANCELED and shows the app's failure toast.
		assertEquals(Activity.RESULT_CANCELED, resultOf(options));
		assertEquals(app.getString(R.string.toast_fail_setting_network), ShadowToast.getTextOfLatestToast());
	}
}
