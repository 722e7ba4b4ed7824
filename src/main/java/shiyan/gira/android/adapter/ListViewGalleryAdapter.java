/*
 * Turns a list of string maps into ViewPager pages: each page is a full-size ImageView whose
 * picture BitmapManager fetches from the map's "pic_url", and each page title is the map's
 * "title". The pager stores the page view itself as its key object. That is why isViewFromObject
 * compares identity and destroyItem removes exactly that view.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.utils.BitmapManager;

/**
 * The gallery's pages: one ImageView per map, showing its "pic_url".
 */
public class ListViewGalleryAdapter extends PagerAdapter {

	private Context context;
	private List<HashMap<String, String>> listItems;
	private BitmapManager bmpManager;

	public ListViewGalleryAdapter(Context context, List<HashMap<String, String>> data) {
		this.context = context;
		this.listItems = data;
		this.bmpManager = new BitmapManager();
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// Pages are rebuilt after the data changes.
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return listItems.get(position).get("title");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(context);
		image.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// This BitmapManager has no default bitmap, so the view stays empty until the fetch
		// succeeds, and stays empty for good if it fails. A null or blank url starts no fetch at
		// all.
		bmpManager.loadBitmap(listItems.get(position).get("pic_url"), image);
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
