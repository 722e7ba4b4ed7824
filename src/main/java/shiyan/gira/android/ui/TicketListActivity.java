/*
 * Shows a paged list of tickets for one city, with level, price and sort filters, an optional ad
 * header and a footer button that loads more rows. Every load goes through loadData, which queries
 * on a background thread and posts the result to the Handler built by getLvHandler. When cityId is
 * "189" the query runs against the local SQLite table tb_ticket_list; otherwise it goes to
 * appContext.searchTicketList. The handler replaces listData for action 1 or appends to it for
 * other actions, then refreshes the adapter, the title count and the footer. The filter and sort
 * dialogs write the shared star, price and sort fields and then reload page 1, while
 * preLoadingFg's state decides whether progress shows in the fragment or in the loading dialog.
 */
package shiyan.gira.android.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewTicketAdapter;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.FilterSortDialog;
import shiyan.gira.android.widget.LoadingDialog;
import shiyan.gira.android.widget.TelphoneListDialog;

public class TicketListActivity extends BaseFragmentActivity {
    private ListView listView;
    private ListViewTicketAdapter adapter;
    private TextView loadMoreBtn;
    private FilterSortDialog starDialog;
    private FilterSortDialog priceDialog;
    private FilterSortDialog sortDialog;
    private TelphoneListDialog phoneDialog;
    private LoadingDialog loading;
    private TextView header;

    /**
     * Rows shown by the list. The same list object is handed to the adapter in initView, so it is
     * changed in place and followed by notifyDataSetChanged rather than replaced.
     */
    private List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
    private String cityId;
    private String cityName = "";
    private String keywords = "";
    /**
     * Either empty or "low,high" as set by onFilterPrice; the local query splits it on the comma
     * and needs both parts.
     */
    private String price = "";
    /**
     * Either empty or a level digit from "1" to "5", as set by onFilterStar.
     */
    private String star = "";
    /**
     * For the local table this is an ORDER BY fragment appended as-is to the SQL; for other cities
     * it is one of "0" to "3", passed to searchTicketList.
     */
    private String sort = "";
    private Handler mHandler;
    private DBManager db;
    private AppContext appContext;
    private PreloadFragment preLoadingFg;
    private SQLiteDatabase database;
    /**
     * Total number of matching rows from the last successful load, compared with listData.size()
     * to decide whether more pages remain.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_list);
        appContext = (AppContext) getApplication();

        mHandler = getLvHandler(listView);
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        preLoadingFg = new PreloadFragment();
        // The preload fragment covers the list container until a load succeeds; loadData and the
        // handler both read its state.
        ft.add(R.id.list_container, preLoadingFg).commit();

        // cityId is compared with equalsIgnoreCase in loadData, the item click handler and
        // onFilterSort, so it must be non-null.
        cityId = getIntent().getStringExtra("city_id");
        cityName = getIntent().getStringExtra("city_name");
        keywords = getIntent().getStringExtra("keywords");
        price = getIntent().getStringExtra("price");
        star = getIntent().getStringExtra("star");

        initView();
    }

    private void initView() {
        header = (TextView) this.findViewById(R.id.tvTitle);
        header.setText(cityName);
        header.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Jumps back to the top only when more than one page of 20 rows is loaded.
                if (listView != null && listData.size() > 20) {
                    listView.setSelection(0);
                }
            }
        });

        listView = (ListView) this.findViewById(R.id.xListView);
        try {
            View headerView = LayoutInflater.from(this).inflate(R.layout.layout_list_top_ads, null);
            List<HashMap<String, String>> listAds = appContext.getListAds("scenery");
            // The ad header is added only when there is at least one ad, and the loop below shows
            // at most two.
            if (listAds.size() > 0) {
                LinearLayout adsView = (LinearLayout) headerView.findViewById(R.id.ads);
                DisplayMetrics outMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                for (int i = 0; i < listAds.size() && i < 2; i++) {
                    TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_ad_text, null);
                    // The color is stored with a "0x" prefix; replaceFirst turns "0xFF0000" into
                    // "#FF0000" for Color.parseColor. A missing or malformed value throws, and the
                    // catch below then skips the whole header.
                    tv.setTextColor(Color.parseColor(listAds.get(i).get("color").replaceFirst("0x", "#")));
                    tv.setText(listAds.get(i).get("title"));
                    final String url = listAds.get(i).get("url");
                    // Ads without a url get no click listener, so their text is shown but does
                    // nothing.
                    if (!StringUtils.isEmpty(url)) {
                        tv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                UIHelper.showAds(TicketListActivity.this, url, Constant.AD_TYPE_COMMON);
                            }
                        });
                    }
                    adsView.addView(tv);
                }
                listView.addHeaderView(headerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        View footerView = LayoutInflater.from(this).inflate(R.layout.layout_listview_footer, null);
        // The handler later updates this footer button's text and clickability from the total
        // count.
        loadMoreBtn = (TextView) footerView.findViewById(R.id.load_more_btn);
        listView.addFooterView(footerView);
        adapter = new ListViewTicketAdapter(this, listData, R.layout.layout_listview_ticket);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    if (view instanceof ViewGroup) {
                        View v = view.findViewById(R.id.listitem_ticket_title);
                        // The row's data map is read from the tag on its title view; clicks on
                        // views without that tag do nothing.
                        if (v != null && v.getTag() != null) {
                            @SuppressWarnings("unchecked")
                            HashMap<String, String> map = (HashMap<String, String>) v.getTag();
                            // Local tickets open their detail by id alone; other cities also pass
                            // the name and thumbnail.
                            if (cityId.equalsIgnoreCase("189")) {
                                UIHelper.showLocalTicketWebDetail(TicketListActivity.this, StringUtils.toInt(map.get("id")), false);
                            } else {
                                UIHelper.showTicketWebDetail(TicketListActivity.this, StringUtils.toInt(map.get("id")), map.get("name"), map.get("thumb"), false);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        loading = new LoadingDialog(this);
        // First load: page 1 with action 1, so the list is replaced.
        loadData(mHandler, 1, 1);
    }

    private Handler getLvHandler(final ListView listview) {
        return new Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // On a first-load failure the preload fragment shows the error; a later one
                    // dismisses the loading dialog that loadData showed. listData is left as it was.
                    case -1: {
                        // The handler sets state 1 after a successful load. Before that, results
                        // are reported through the fragment; after it, through the loading dialog
                        // that loadData showed.
                        if (preLoadingFg.getState() != 1) {
                            preLoadingFg.setState(getSupportFragmentManager()
                                    .beginTransaction(),
                                    -1);
                        } else {
                            loading.cancel();
                        }
                    }
                        break;
                    case 1: {
                        if (preLoadingFg.getState() != 1) {
                            preLoadingFg
                                    .setState(
                                            getSupportFragmentManager()
                                                    .beginTransaction(),
                                            1);
                        } else {
                            loading.cancel();
                        }
                        // A successful load carries a map with "list" (rows for this page) and
                        // "count" (total matches).
                        HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                        // action 1 replaces the list, any other action appends to it
                        switch (msg.arg1) {
                            case 1: {
                                listData.clear();
                            }
                                break;
                            default:
                                break;
                        }
                        // A missing or non-list "list" adds nothing, so after action 1 the list
                        // stays empty.
                        if (map.get("list") != null) {
                            if (map.get("list") instanceof List<?>) {
                                listData.addAll((List<HashMap<String, String>>) map.get("list"));
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // Example: count 45 with 40 rows loaded keeps the footer clickable; after
                        // the next page adds 5 rows, 45 <= 45 disables it.
                        count = StringUtils.toInt(map.get("count"));
                        header.setText(cityName + "(" + count + "家)");
                        if (count <= listData.size()) {
                            loadMoreBtn.setText("已显示全部");
                            loadMoreBtn.setClickable(false);
                        } else {
                            loadMoreBtn.setText("显示下20条");
                            loadMoreBtn.setClickable(true);
                        }
                    }
                    break;
                }
            }
        };
    }

    private void loadData(final Handler mHandler, final int pageIndex, final int action) {
        // The dialog is shown only once the fragment is in state 1, matching the handler, which
        // cancels the dialog only in that state.
        if (preLoadingFg.getState() == 1) {
            loading.setLoadText("正在加载...");
            loading.show();
        }

        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                // A database is opened on each load from the worker thread, and the shared db and
                // database fields are overwritten each time.
                db = new DBManager(appContext);
                database = db.openDatabase();
                try {
                    HashMap<String, Object> map;
                    if (cityId.equalsIgnoreCase("189")) {
                        // Distances are refreshed from the current longitude and latitude before
                        // querying, so a distance sort uses up-to-date values.
                        appContext.updateTicketDistance(database, appContext.getLon(), appContext.getLat());
                        map = new HashMap<String, Object>();
                        // "where 1=1" lets each optional filter below be appended with " and ".
                        String condition = " where 1=1";
                        List<String> argList = new ArrayList<String>();
                        if (!StringUtils.isEmpty(star)) {
                            // The bound arguments are strings; "?+0" and "price+0" make SQLite
                            // compare them as numbers.
                            condition += " and level=?+0";
                            argList.add(star);
                        }

                        if (!StringUtils.isEmpty(price)) {
                            // Example: "50,100" gives p[0]="50" and p[1]="100", matching prices
                            // from 50 to 100 inclusive.
                            String[] p = price.split(",");
                            condition += " and price+0 between ?+0 and ?+0";
                            argList.add(p[0]);
                            argList.add(p[1]);
                        }

                        if (!StringUtils.isEmpty(keywords)) {
                            condition += " and name like ? ";
                            // Wrapping the keywords in % matches them anywhere in the name.
                            argList.add("%" + keywords + "%");
                        }
                        String[] args = argList.toArray(new String[argList.size()]);

                        if (!StringUtils.isEmpty(sort)) {
                            // The sort fragment is concatenated rather than bound because SQL
                            // placeholders can only stand for values, not ORDER BY expressions.
                            condition += " order by " + sort;
                        } else {
                            condition += " order by price+0 desc,level desc";
                        }
                        int count = 0;
                        // This first query only counts all matching rows for the total, using the
                        // same condition and arguments as the page query.
                        Cursor cur = database.rawQuery("select id from tb_ticket_list " + condition, args);
                        if (cur != null) {
                            count = cur.getCount();
                        }
                        map.put("count", count);
                        // The offset is (pageIndex - 1) * 20, so page 3 gives "limit 40,20", which
                        // returns rows 41 to 60.
                        cur = database.rawQuery("select * from tb_ticket_list " + condition + " limit " + (pageIndex - 1) * 20 + ",20", args);
                        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                        while (cur.moveToNext()) {
                            HashMap<String, String> table = new HashMap<String, String>();
                            // Columns are renamed as they are copied: type_name becomes tag,
                            // yhprice becomes lprice, price becomes hprice, and url becomes thumb.
                            for (int i = 0; i < cur.getColumnCount(); i++) {
                                if (cur.getColumnName(i).equalsIgnoreCase("id")) {
                                    table.put("id", cur.getString(i));
                                } else if (cur.getColumnName(i).equalsIgnoreCase("name")) {
                                    table.put("name", cur.getString(i));
                                } else if (cur.getColumnName(i).equalsIgnoreCase("address")) {
                                    table.put("address", cur.getString(i));
                                } else if (cur.getColumnName(i).equalsIgnoreCase("type_name")) {
                                    table.put("tag", cur.getString(i));
                                } else if (cur.getColumnName(i).equalsIgnoreCase("level")) {
                                    String star = "";
                                    // The level becomes a string of that many letters: level 3
                                    // gives "AAA", and level 0 gives an empty string.
                                    int level = cur.getInt(i);
                                    for (int j = 0; j < level; j++) {
                                        star += "A";
                                    }
                                    table.put("star", star);
                                } else if (cur.getColumnName(i).equalsIgnoreCase("yhprice")) {
                                    table.put("lprice", cur.getString(i));
                                } else if (cur.getColumnName(i).equalsIgnoreCase("price")) {
                                    table.put("hprice", cur.getString(i));
                                } else if (cur.getColumnName(i).equalsIgnoreCase("url")) {
                                    table.put("thumb", cur.getString(i));
                                } else {
                                    // Any other column is copied under its own name.
                                    table.put(cur.getColumnName(i), cur.getString(i));
                                }
                            }
                            list.add(table);
                        }
                        map.put("list", list);
                        cur.close();
                    } else {
                        // Other cities are searched through AppContext with the same page size of
                        // 20.
                        map = appContext.searchTicketList(cityId, keywords, price, star, sort, pageIndex, 20);
                    }
                    msg.obj = map;
                    msg.what = 1;
                    msg.arg1 = action;
                } catch (Exception e) {
                    msg.obj = e;
                    msg.what = -1;
                    msg.arg1 = action;
                }
                // The Handler was created on the UI thread in onCreate, so handleMessage runs
                // there even though this message is sent from the worker.
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    public void onLoadMore(View v) {
        // The next page is derived from the rows already loaded: 40 rows gives page 3. Action 3
        // falls to the handler's default case, so rows are appended.
        loadData(mHandler, listData.size() / 20 + 1, 3);
    }

    public void onFilterStar(View v) {
        if (starDialog == null) {
            starDialog = new FilterSortDialog(this);
            starDialog.setHeaderTitle("级别");
            List<String> data = Arrays.asList(this.getResources().getStringArray(R.array.ticket_star));
            starDialog.setListData(data);
            starDialog.setOnOkBtnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Position 0 clears the filter; positions 1 to 5 map to levels "5" down to
                    // "1".
                    switch (starDialog.current_position) {
                        case 0:
                            star = "";
                            break;
                        case 1:
                            star = "5";
                            break;
                        case 2:
                            star = "4";
                            break;
                        case 3:
                            star = "3";
                            break;
                        case 4:
                            star = "2";
                            break;
                        case 5:
                            star = "1";
                            break;
                        default:
                            star = "";
                            break;
                    }
                    starDialog.cancel();
                    // Any filter change restarts from page 1 and replaces the list.
                    loadData(mHandler, 1, 1);
                }
            });
        }
        starDialog.show();
    }

    public void onFilterPrice(View v) {
        if (priceDialog == null) {
            priceDialog = new FilterSortDialog(this);
            priceDialog.setHeaderTitle("价格");
            List<String> data = Arrays.asList(this.getResources().getStringArray(R.array.ticket_price));
            priceDialog.setListData(data);
            priceDialog.setOnOkBtnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each position maps to a "low,high" range in the format loadData splits on
                    // the comma.
                    switch (priceDialog.current_position) {
                        case 0:
                            price = "";
                            break;
                        case 1:
                            price = "0,50";
                            break;
                        case 2:
                            price = "50,100";
                            break;
                        case 3:
                            price = "100,10000";
                            break;
                        default:
                            price = "";
                            break;
                    }
                    priceDialog.cancel();
                    loadData(mHandler, 1, 1);
                }
            });
        }
        priceDialog.show();
    }

    public void onFilterSort(View v) {
        if (sortDialog == null) {
            sortDialog = new FilterSortDialog(this);
            // Which option list and listener are used is fixed the first time the dialog is built.
            if (cityId.equalsIgnoreCase("189")) {
                List<String> data = Arrays.asList(this.getResources().getStringArray(R.array.ticket_sort));
                sortDialog.setListData(data);
                sortDialog.setOnOkBtnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sortDialog.cancel();
                        // These values are ORDER BY fragments for the local table;
                        // "distance+0.000000" sorts the distance column numerically.
                        switch (sortDialog.current_position) {
                            case 0:
                                sort = "";
                                break;
                            case 1:
                                sort = "level desc";
                                break;
                            case 2:
                                sort = "distance+0.000000 asc";
                                break;
                            case 3:
                                sort = "price+0 desc";
                                break;
                            case 4:
                                sort = "price+0 asc";
                                break;
                            default:
                                sort = "";
                                break;
                        }
                        loadData(mHandler, 1, 1);
                    }
                });
            } else {
                List<String> data = Arrays.asList(this.getResources().getStringArray(R.array.ticket_tc_sort));
                sortDialog.setListData(data);
                sortDialog.setOnOkBtnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sortDialog.cancel();
                        // For other cities the sort is a code from "0" to "3", passed through to
                        // searchTicketList.
                        switch (sortDialog.current_position) {
                            case 0:
                                sort = "";
                                break;
                            case 1:
                                sort = "0";
                                break;
                            case 2:
                                sort = "1";
                                break;
                            case 3:
                                sort = "2";
                                break;
                            case 4:
                                sort = "3";
                                break;
                            default:
                                sort = "";
                                break;
                        }
                        loadData(mHandler, 1, 1);
                    }
                });
            }
        }
        sortDialog.show();
    }

    public void onPhone(View v) {
        if (phoneDialog == null) {
            // The phone dialog is built on first use and reused afterwards.
            phoneDialog = new TelphoneListDialog(this, Constant.PHONE_LIST_TYPE_TICKET);
            phoneDialog.setHeaderTitle("景区电话");
        }
        phoneDialog.show();
    }

    public void onReload(View v) {
        // Reload starts again from page 1 and replaces the list.
        loadData(mHandler, 1, 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the Umeng analytics session for this screen; onPause ends it.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
