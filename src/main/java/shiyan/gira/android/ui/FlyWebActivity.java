package shiyan.gira.android.ui;

import android.os.Bundle;

import shiyan.gira.android.Constant;

/**
 * 机票查询: the server's page HOST2 + "/api/flight/index.html", shown as an ad page is.
 */
public class FlyWebActivity extends AdsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("ads_url", Constant.HOST2 + "/api/flight/index.html").putExtra("ads_title", "机票");
		super.onCreate(savedInstanceState);
	}
}
