package shiyan.gira.android.ui;

import android.os.Bundle;
import android.widget.TextView;

import shiyan.gira.android.R;

/**
 * 导航: shows the route being navigated, from the navigation Bundle that
 * MapActivity.onJumpToNavigator passes on (start_name, start_lon, start_lat, end_name, end_lon,
 * end_lat).
 */
public class BNavigatorActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bnavigator);
		((TextView) findViewById(R.id.tvTitle)).setText("导航");
		Bundle extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();
		String route = "起点：" + point(extras, "start") + "\n终点：" + point(extras, "end");
		((TextView) findViewById(R.id.navigator_route)).setText(route);
	}

	private String point(Bundle extras, String prefix) {
		String name = extras.getString(prefix + "_name");
		return (name == null ? "" : name) + " (" + extras.getDouble(prefix + "_lon") + ", "
				+ extras.getDouble(prefix + "_lat") + ")";
	}
}
