/*
 * Shows phone book entries from a local SQLite table, grouped under category headings; tapping an
 * entry hands its number to UIHelper.callPhone. getTelListData fills the catalog field with
 * category names in display order and returns a map from category to entries. initView then walks
 * catalog in that order, adding a heading view followed by one row per entry. onResume and onPause
 * forward lifecycle events to Umeng analytics.
 */
package shiyan.gira.android.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.R;
import shiyan.gira.android.beans.UseTelephone;
import shiyan.gira.android.utils.DBManager;

public class UsefulTelActivity extends BaseActivity {

    /**
     * Category names in display order. getTelListData fills this field as a side effect and never
     * clears it, so it must run before catalog is read.
     */
    private List<String> catalog = new ArrayList<String>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        initView();
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("常用电话");

        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        // Must be called before the catalog check below, because this call is what fills catalog.
        HashMap<String, List<UseTelephone>> table = getTelListData();
        // getTelListData never returns null; after a failed first query catalog stays empty and
        // nothing is added.
        if (catalog.size() > 0 && table != null) {
            for (int i = 0; i < catalog.size(); i++) {
                String title = catalog.get(i);
                container.addView(getListTitleView(title));
                // Headings come from the same table's type column, so after a complete load every
                // heading has at least one entry in the map.
                List<UseTelephone> list = table.get(title);
                for (UseTelephone tel : list) {
                    container.addView(getListItemView(tel.getName(), tel.getPhone()));

                }

            }
        }
    }

    private HashMap<String, List<UseTelephone>> getTelListData() {
        HashMap<String, List<UseTelephone>> table = new HashMap<String, List<UseTelephone>>();
        try {
            DBManager db = new DBManager(this);
            SQLiteDatabase database = db.openDatabase();
            // One row per distinct type, sorted by listorder, which sets the heading order.
            Cursor cur = database.rawQuery("select type from tb_phone_book group by type order by listorder asc", null);
            while (cur.moveToNext()) {
                catalog.add(cur.getString(0));
            }
            cur.close();
            // No ORDER BY, so entries keep the query's row order within their category.
            cur = database.rawQuery("select name,telphone,type from tb_phone_book", null);
            while (cur.moveToNext()) {
                UseTelephone bean = new UseTelephone();
                bean.setName(cur.getString(0));
                bean.setPhone(cur.getString(1));
                String type = cur.getString(2);
                // Entries are grouped by type, and a list is created the first time a type is
                // seen.
                if (table.get(type) != null) {
                    List<UseTelephone> list = table.get(type);
                    list.add(bean);
                } else {
                    List<UseTelephone> list = new ArrayList<UseTelephone>();
                    list.add(bean);
                    table.put(type, list);
                }
            }
            cur.close();
            db.closeDatabase();
            return table;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after an exception. Whatever was collected so far is returned, so catalog and
        // the map may be partly filled.
        return table;
    }

    private View getListTitleView(String title) {
        // Inflated without a parent; the container's addView supplies one.
        View item_container = LayoutInflater.from(this).inflate(R.layout.title_item, null);
        TextView titleTv = (TextView) item_container.findViewById(R.id.item_title);
        titleTv.setText(title);
        return item_container;
    }

    private View getListItemView(String name, final String tel) {
        View item_container = LayoutInflater.from(this).inflate(R.layout.tel_item, null);
        TextView nameTv = (TextView) item_container.findViewById(R.id.item_name);
        nameTv.setText(name);
        TextView telTv = (TextView) item_container.findViewById(R.id.item_tel);
        telTv.setText(tel);
        item_container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // tel may hold several numbers separated by commas or spaces; callPhone then
                // offers a picker.
                UIHelper.callPhone(UsefulTelActivity.this, tel);

            }
        });
        return item_container;
    }
    public void onResume() {
        super.onResume();
        // Umeng session tracking, paired with onPause below.
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
