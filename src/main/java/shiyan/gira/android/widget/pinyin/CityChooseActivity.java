/*
 * Lets the user pick a city of the geo type named by the geo_type extra and returns it to the
 * caller. onCreate sets up the list and calls loadGeo, whose background thread fetches the Geo and
 * posts it to the Handler from getHandler. On the UI thread, setCities filters the hot list, turns
 * each other city's name into pinyin with toPinyin and sorts them. buildRows then flattens both
 * lists into rows, which CityAdapter renders and the click listener reads. Because rows is shared
 * by the adapter and the listener, it changes only on the UI thread, followed by
 * notifyDataSetChanged.
 */
package shiyan.gira.android.widget.pinyin;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.beans.City;
import shiyan.gira.android.beans.Geo;
import shiyan.gira.android.ui.BaseActivity;

/**
 * 城市选择: the cities of AppContext.getGeo(geo_type) grouped by the first letter of their pinyin,
 * hot cities first. A tap returns RESULT_OK with the String extras city_name and city_id.
 */
public class CityChooseActivity extends BaseActivity {

	private static final String HOT_SECTION = "热门城市";
	/** Readings of characters that begin city names, where pinyin4j's first one gives another letter. */
	private static final Map<Character, String> CITY_READINGS = new HashMap<Character, String>();
	static {
		CITY_READINGS.put('重', "chong");
		CITY_READINGS.put('厦', "xia");
		CITY_READINGS.put('长', "chang");
		CITY_READINGS.put('单', "shan");
		CITY_READINGS.put('曾', "zeng");
	}

	private AppContext appContext;
	/**
	 * Read once in onCreate; loadGeo's thread passes it to AppContext.getGeo.
	 */
	private int geoType;
	private Handler mHandler;

	private TextView emptyTxt;
	private CityAdapter adapter;

	/**
	 * hotCities keeps the hot list in server order, and allCities keeps the other cities as sorted
	 * by setCities. setCities is the only method that refills them, and it runs in the Handler on
	 * the UI thread.
	 */
	private List<City> hotCities = new ArrayList<City>();
	private List<CityItem> allCities = new ArrayList<CityItem>();
	/** Rows shown: a String is a section title, a CityItem a city. */
	private List<Object> rows = new ArrayList<Object>();

	/**
	 * A city with its name as concatenated toneless lowercase pinyin, plus its group letter: the
	 * upper-cased first pinyin character, or # when that is not A-Z. Example: a name starting with
	 * 长 gets pinyin starting with chang and the letter C.
	 */
	private static class CityItem {
		City city;
		String pinyin;
		String letter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_choose);
		appContext = (AppContext) getApplication();
		// Falls back to 2 when the caller passes no geo_type.
		geoType = getIntent().getIntExtra("geo_type", 2);
		((TextView) findViewById(R.id.tvTitle)).setText("选择城市");

		emptyTxt = (TextView) findViewById(R.id.city_empty);
		ListView listView = (ListView) findViewById(R.id.city_list);
		// The empty view shows while rows is empty, including during loading; the Handler later
		// sets its text.
		listView.setEmptyView(emptyTxt);
		adapter = new CityAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Hot cities sit in rows as City and grouped cities as CityItem. Section titles
				// are Strings, which match neither check and are also disabled by
				// CityAdapter.isEnabled.
				Object row = rows.get(position);
				if (row instanceof City) {
					chooseCity((City) row);
				} else if (row instanceof CityItem) {
					chooseCity(((CityItem) row).city);
				}
			}
		});

		mHandler = getHandler();
		loadGeo(mHandler);
	}

	private void chooseCity(City city) {
		Intent data = new Intent();
		data.putExtra("city_name", city.getName());
		data.putExtra("city_id", city.getId());
		setResult(RESULT_OK, data);
		finish();
	}

	private Handler getHandler() {
		// Created on the UI thread in onCreate, so handleMessage runs there and may touch the
		// list. A message with what 1 carries a non-null Geo; -1 means failure, and the list then
		// stays empty.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// setCities must run before buildRows, which reads the lists it fills. The
					// empty text is set first, so a Geo with no usable city shows 没有找到城市.
					setCities((Geo) msg.obj);
					emptyTxt.setText("没有找到城市");
					buildRows();
					break;
				case -1:
					emptyTxt.setText("城市列表加载失败");
					break;
				}
			}
		};
	}

	/**
	 * getGeo runs off the UI thread. A null result and any exception both become what -1, so the
	 * Handler casts msg.obj to Geo only for what 1.
	 */
	private void loadGeo(final Handler handler) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					Geo geo = appContext.getGeo(geoType);
					msg.what = geo == null ? -1 : 1;
					msg.obj = geo;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void setCities(Geo geo) {
		hotCities.clear();
		allCities.clear();
		// Null cities and nameless ones are dropped from both lists, since the name drives the
		// pinyin, the sort and the row text.
		for (City city : geo.getHotList()) {
			if (city != null && city.getName() != null)
				hotCities.add(city);
		}
		for (City city : geo.getCommList()) {
			if (city == null || city.getName() == null)
				continue;
			CityItem item = new CityItem();
			item.city = city;
			StringBuilder pinyin = new StringBuilder();
			// Each character's pinyin is appended with no separator, so the whole name becomes one
			// lowercase string used both for the letter and as the sort key.
			for (char c : city.getName().toCharArray()) {
				pinyin.append(toPinyin(c));
			}
			item.pinyin = pinyin.toString();
			// An empty pinyin gives #, as for a name made only of characters toPinyin maps to
			// empty strings. A pinyin starting with a digit also gives #.
			char first = item.pinyin.length() > 0 ? Character.toUpperCase(item.pinyin.charAt(0)) : '#';
			item.letter = first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
			allCities.add(item);
		}
		// Orders letters A-Z with # last, then by pinyin, with the Chinese name breaking ties.
		// Since the letter is the first pinyin character upper-cased, the pinyin order already
		// keeps equal letters adjacent, which buildRows relies on.
		Collections.sort(allCities, new Comparator<CityItem>() {
			@Override
			public int compare(CityItem a, CityItem b) {
				// "#" goes after Z
				if (!a.letter.equals(b.letter)) {
					if (a.letter.equals("#"))
						return 1;
					if (b.letter.equals("#"))
						return -1;
				}
				int c = a.pinyin.compareTo(b.pinyin);
				return c != 0 ? c : a.city.getName().compareTo(b.city.getName());
			}
		});
	}

	/**
	 * Gets one character's pinyin. It tries the CITY_READINGS override first, then pinyin4j's
	 * first reading (lowercase, no tone, v for ü). Next it falls back to the lowercased character
	 * itself for letters and digits, so Latin letters keep their alphabet place; otherwise it
	 * returns an empty string. A pinyin4j exception is swallowed and drops through to these
	 * fallbacks.
	 */
	private static String toPinyin(char c) {
		String reading = CITY_READINGS.get(c);
		if (reading != null)
			return reading;
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (readings != null && readings.length > 0)
				return readings[0];
		} catch (Exception e) {
		}
		return Character.isLetterOrDigit(c) ? String.valueOf(Character.toLowerCase(c)) : "";
	}

	/** Builds the rows: hot cities and every letter group. */
	private void buildRows() {
		rows.clear();
		// Both the hot title and its cities are left out when the hot list is empty.
		if (!hotCities.isEmpty()) {
			rows.add(HOT_SECTION);
			rows.addAll(hotCities);
		}
		String letter = null;
		for (CityItem item : allCities) {
			// A title row is added whenever the letter changes, and letter starts as null so the
			// first group always gets one. Example: letters A, A, B give rows A, city, city, B,
			// city.
			if (!item.letter.equals(letter)) {
				letter = item.letter;
				rows.add(letter);
			}
			rows.add(item);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Renders rows as plain TextViews built in code: view type 0 for String titles, 1 for cities.
	 */
	private class CityAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position) instanceof String ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			return !(rows.get(position) instanceof String);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) convertView;
			// Paddings are given in dp and multiplied by density; e.g. 12 dp at density 2.0
			// becomes 24 px.
			float density = getResources().getDisplayMetrics().density;
			Object row = rows.get(position);
			// Styling is applied only to new views. getItemViewType makes a recycled convertView
			// come from a row of the same kind, so only its text needs resetting.
			if (tv == null) {
				tv = new TextView(CityChooseActivity.this);
				if (row instanceof String) {
					tv.setBackgroundColor(Color.parseColor("#ffeeeeee"));
					tv.setTextColor(Color.parseColor("#ff666666"));
					tv.setPadding((int) (12 * density), (int) (4 * density), 0, (int) (4 * density));
				} else {
					tv.setTextColor(Color.parseColor("#ff333333"));
					tv.setTextSize(16);
					tv.setPadding((int) (16 * density), (int) (12 * density), 0, (int) (12 * density));
				}
			}
			if (row instanceof String) {
				tv.setText((String) row);
			} else if (row instanceof City) {
				tv.setText(((City) row).getName());
			} else {
				tv.setText(((CityItem) row).city.getName());
			}
			return tv;
		}
	}
}
