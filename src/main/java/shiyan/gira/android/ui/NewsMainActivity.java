/*
 * Shows a screen titled with a guide heading that holds four tabbed pages in a ViewPager, with a
 * PagerSlidingTabStrip bound to the pager for switching between them. The page titles come from
 * the fixed titles array and are copied into the list given to PagerAdapter, along with the
 * support fragment manager and 0. Resume and pause are reported to Umeng analytics, and on destroy
 * the activity is removed from AppManager.
 */
package shiyan.gira.android.ui;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.AppManager;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.PagerAdapter;
import shiyan.gira.android.widget.PagerSlidingTabStrip;

public class NewsMainActivity extends BaseFragmentActivity {
	
	private PagerAdapter adapter;
	private ViewPager pager = null;
	private LocalActivityManager manager = null;
	
	private AppContext appContext;
	
	private int currIndex = 0;
	
	private List<String> title = new ArrayList<String>();
	private final String[] titles = new String[]{
    	"资讯",
		"美图",
		"活动",
		"招商",
	};
	
	private PagerSlidingTabStrip tabs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
		appContext = (AppContext) this.getApplication();
		((TextView)this.findViewById(R.id.tvTitle)).setText("攻略");
		
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.fram_pager);
		// The adapter takes the list rather than the array, so the titles are copied in before it
		// is built.
		title.addAll(Arrays.asList(titles));
		adapter = new PagerAdapter(this.getSupportFragmentManager(), title, 0);
		pager.setAdapter(adapter);
		// The strip is bound after the adapter is set, so it reads its tabs from a pager that
		// already has its pages.
		tabs.setViewPager(pager);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
