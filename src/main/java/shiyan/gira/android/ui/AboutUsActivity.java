/*
 * Shows the app's label, and its version name and code read from the package manager, under the
 * title "关于我们". If the package lookup fails, the version view keeps its layout text.
 */
package shiyan.gira.android.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import shiyan.gira.android.R;

/**
 * 关于我们: the app's name and version.
 */
public class AboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		((TextView) findViewById(R.id.tvTitle)).setText("关于我们");
		((TextView) findViewById(R.id.about_app_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		TextView verText = (TextView) findViewById(R.id.about_version_code);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// For example, versionName "1.2" and versionCode 5 show as "版本 V1.2 (5)".
			verText.setText("版本 V" + info.versionName + " (" + info.versionCode + ")");
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
