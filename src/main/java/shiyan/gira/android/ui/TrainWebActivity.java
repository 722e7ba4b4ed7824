package shiyan.gira.android.ui;

import android.os.Bundle;

import shiyan.gira.android.Constant;

/**
 * 火车票查询: the server's page HOST2 + "/api/train/index.html", shown as an ad page is.
 */
public class TrainWebActivity extends AdsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("ads_url", Constant.HOST2 + "/api/train/index.html").putExtra("ads_title", "火车票");
		super.onCreate(savedInstanceState);
	}
}
