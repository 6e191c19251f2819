/*
 * Provides the settings screen for safety mode, the hotspot password and the mobile data option,
 * all kept through PreferenceStore. onCreate records the starting values, and checkbox changes are
 * written at once in onPreferenceChange. The password is edited in a dialog whose OK button is
 * enabled only for 8 or more characters. finish compares the stored values with the starting ones
 * and returns RESULT_OK when the hotspot needs rebuilding, which MainActivity acts on.
 */
package ralravik.gmail.pptcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 设置Activity，可修改密码、安全模式和移动网络的开关。
 */
public class OptionsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener, TextWatcher,
		View.OnClickListener {
	/** 安全模式开关 */
	private CheckBoxPreference safetyModePref = null;
	/** 移动网络开关 */
	private CheckBoxPreference networkModePref = null;
	/** WiFi热点密码修改按钮 */
	private Preference passwordPref = null;

	/** WiFi热点的当前密码 */
	private String savedPassword = "";

	/** 刚进设置页时安全模式的开关状态 */
	private boolean initialSafetyMode = false;
	/** 刚进设置页时移动网络开关的状态 */
	private boolean initialMobileNetworkMode = false;

	/** 修改WiFi热点密码的UI界面 */
	private AlertDialog passwordDialog = null;
	/** 密码修改UI界面之中的确定按钮 */
	private Button okButton = null;
	/** 密码修改UI界面之中的取消按钮 */
	private Button cancelButton = null;
	/** 密码修改UI界面之中的密码输入框 */
	private EditText passwordInput = null;

	@Override
	public void afterTextChanged(Editable s) { // 密码输入框的文字改变时，检查密码长度是否符合要求（是否不少于8位），如果符合，确定按钮可以使用。
		// Example: seven characters leave OK disabled, and typing the eighth enables it.
		if (s.length() >= 8)
			this.okButton.setEnabled(true);
		else
			this.okButton.setEnabled(false);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void finish() {
		/*
		 * 当设置结束时被调用，对比最新的设置和最开始的设置，看是否有更改。
		 */
		if (PreferenceStore.isSafetyModeOn(this) != initialSafetyMode) {
			/*
			 * setResult()中的第一个参数一定要是Activity.RESULT_OK，这样的话在MainActivity中才能收到，如果是RESULT_CANCELED就
			 * 收不到
			 */
			setResult(Activity.RESULT_OK);
			super.finish(); // 如果安全模式的开关有更改，若此时结束，则在MainActivity中可以知道这个结果。
		} else if (PreferenceStore.isSafetyModeOn(this)
				&& !PreferenceStore.getWifiPassword(this).equals(savedPassword)) {
			/*
			 * 在安全模式开着的情况下，wifi热点密码改了，则返回RESULT_OK
			 */
			setResult(Activity.RESULT_OK);
			super.finish(); // 如果安全模式的开关没有更改，但是wifi热点密码改了，若此时结束，则在MainActivity中可以知道这个结果。
		} else if (PreferenceStore.isMobileNetworkOn(this) != initialMobileNetworkMode) {
			// 移动网络开关改了，则将移动网络设置为最新的状态
			try {
				NetworkUtil.setMobileDataEnabled(this,
						initialMobileNetworkMode);
			} catch (Exception e) {
				Toast.makeText(this, R.string.toast_fail_setting_network,
						Toast.LENGTH_SHORT).show();
			}
			// A change to the mobile data option alone does not require a hotspot restart, so no
			// result is reported.
			setResult(Activity.RESULT_CANCELED);
			super.finish();
		} else { // 如果什么都没改则不能被发现，也就是说MainActivity中得不到反馈。
			setResult(Activity.RESULT_CANCELED);
			super.finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_ok: // 密码修改界面中的“确定”按钮被点击时，修改密码
			// Saved at once; finish later compares the stored value with savedPassword.
			PreferenceStore.saveWifiPassword(this, passwordInput.getText()
					.toString());
			// The summary is read back from the store, so it shows exactly what was saved.
			passwordPref.setSummary(getString(R.string.sum_password)
					+ PreferenceStore.getWifiPassword(this));
			this.passwordDialog.dismiss();
			break;
		case R.id.button_cancel: // 密码修改界面中的“取消”按钮被点击时，不修改密码
			this.passwordDialog.dismiss();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * 存储最初的状态，供finish()函数比较使用的。
		 */
		this.initialSafetyMode = PreferenceStore.isSafetyModeOn(this);
		this.initialMobileNetworkMode = PreferenceStore
				.isMobileNetworkOn(this);
		this.savedPassword = PreferenceStore.getWifiPassword(this);

		/*
		 * 加载设置的各个内容，即在界面中显示。
		 */
		addPreferencesFromResource(R.xml.preferences);

		// 取得各项设置并注册监听
		safetyModePref = (CheckBoxPreference) findPreference(getString(R.string.key_safety_mode));
		networkModePref = (CheckBoxPreference) findPreference(getString(R.string.key_network_mode));
		passwordPref = findPreference(getString(R.string.key_password));
		safetyModePref.setOnPreferenceChangeListener(this);
		networkModePref.setOnPreferenceChangeListener(this);
		passwordPref.setOnPreferenceChangeListener(this);
		passwordPref.setOnPreferenceClickListener(this);

		passwordPref.setSummary(getString(R.string.sum_password)
				+ savedPassword);
		// 安全模式开与关的变更，会被即时监测到（见onPreferenceChange方法）。
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		/*
		 * 安全模式和移动网络开关的变更，会被即时监测到。我们会直接将变更写入到持久化存储中。
		 */
		if (preference == safetyModePref)
			PreferenceStore.saveSafetyMode(this, !safetyModePref.isChecked());
		else if (preference == passwordPref) {
		} else if (preference == networkModePref)
			PreferenceStore.saveMobileNetworkMode(this,
					!networkModePref.isChecked());
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) { // 当设置中“修改密码”按钮被点击时调用此方法，打开修改密码的UI界面。
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.plz_input_password));
		// Not cancelable, so the dialog closes only through the OK or Cancel button.
		builder.setCancelable(false);

		View dialogView = getLayoutInflater().inflate(R.layout.layout_dialog,
				null);
		okButton = (Button) dialogView.findViewById(R.id.button_ok);
		okButton.setOnClickListener(this);
		// Stays disabled until afterTextChanged sees at least eight characters.
		okButton.setEnabled(false);
		cancelButton = (Button) dialogView.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
		passwordInput = (EditText) dialogView.findViewById(R.id.text_password);
		passwordInput.addTextChangedListener(this);
		builder.setView(dialogView);

		// Each click builds a new dialog and new buttons, which replace the fields used by onClick
		// and afterTextChanged.
		passwordDialog = builder.create();
		passwordDialog.show();
		return true;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
