/*
 * Shows the help screen: when created, the activity only inflates the manual layout.
 */
package ralravik.gmail.pptcontroller;

import android.app.Activity;
import android.os.Bundle;

/**
 * 帮助Activity，显示遥指的使用说明。
 */
public class ManualActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_manual);
	}
}
