/*
 * A full-screen search dialog that slides in with the dialogBT animation and shows a title, a
 * keyword field and a list of strings. Callers supply the list through setListData, which copies
 * it into a list that the inner adapter reads directly. show refreshes the adapter so new data
 * appears when the dialog opens. Item clicks and keyboard actions in the field go to listeners set
 * by the caller, and the cancel button cancels the dialog.
 */
package shiyan.gira.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import shiyan.gira.android.R;

public class SearchDialog extends Dialog {
	public int current_position;
	private EditText searchEdit;
	private ListView listview;
	private TextView titleView;
	private TextView.OnEditorActionListener actionListener;
	private AdapterView.OnItemClickListener itemClickListener;
	private ListViewFilterAdapter mAdapter;

	/**
	 * Shared with ListViewFilterAdapter. It is cleared and refilled in place, never replaced, so
	 * the adapter keeps reading the same list object.
	 */
	private List<String> listData = new ArrayList<String>();
	private Context mContext;

	public SearchDialog(Context context) {
		super(context, R.style.Dialog);
		this.mContext = context;
		LayoutInflater lin = (LayoutInflater) mContext .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = lin.inflate(R.layout.layout_search, null);

		titleView = (TextView) view.findViewById(R.id.tvTitle);
		searchEdit = (EditText) view.findViewById(R.id.search_keywords);
		listview = (ListView) view.findViewById(R.id.listview);
		mAdapter = new ListViewFilterAdapter(mContext);
		listview.setAdapter(mAdapter);

		TextView cancel = (TextView) view.findViewById(R.id.cancelBtn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchDialog.this.cancel();
			}
		});
		setContentView(view);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.TOP;
		lp.alpha = 1.0f; // 透明度
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		getWindow().setAttributes(lp);
		getWindow().setWindowAnimations(R.style.dialogBT);
	}
	
	@Override
	public void show(){
		super.show();
		// setListData changes listData without notifying the adapter, so data set while the dialog
		// is already open appears only after a later show.
		mAdapter.notifyDataSetChanged();
	}
	
	public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
		listview.setOnItemClickListener(this.itemClickListener);
	}
	
	public void setActionListener(TextView.OnEditorActionListener actionListener) {
		this.actionListener = actionListener;
		searchEdit.setOnEditorActionListener(this.actionListener);
	}
	
	public void setHeaderTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * An argument that is not a List is ignored and the old data stays. A List replaces the whole
	 * contents, with elements stored as given under an unchecked cast.
	 */
	public void setListData(Object listData){
		if(listData instanceof List){
			this.listData.clear();
			this.listData.addAll((List<String>)listData);
		}
	}

	private class ListViewFilterAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public ListViewFilterAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return listData.size();
		}

		public Object getItem(int position) {
			return listData.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused. The text is also
			// stored as the view's tag, so code holding the row's TextView can read the keyword
			// back.
			View v = inflater.inflate(R.layout.layout_search_item, null, false);
			TextView val = (TextView) v.findViewById(R.id.listview_search_keywords);
			val.setText(listData.get(position).toString());
			val.setTag(listData.get(position).toString());
			return v;
		}
	}

}
