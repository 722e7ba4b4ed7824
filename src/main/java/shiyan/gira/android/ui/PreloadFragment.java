/*
 * Shows a loading placeholder inside a list container and tracks a load state for it. onCreateView
 * inflates a layout holding a ViewSwitcher. setState records the new state and flips the switcher
 * to its other child for error or reload. For success it removes the fragment through the caller's
 * transaction, so the placeholder disappears once data arrives.
 */
package shiyan.gira.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import shiyan.gira.android.R;

public class PreloadFragment extends Fragment {

	private ViewSwitcher vs;
	private View mPreView;
	private Context mContext;
	/**
	 * Starts as LOAD_LOADING in onCreate; values setState does not know also fall back to it.
	 */
	private int current_state;

	public final static int LOAD_ERROR = -1;
	public final static int LOAD_RELOAD = 0;
	public final static int LOAD_SUCCESS = 1;
	public final static int LOAD_LOADING = 2;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		current_state = LOAD_LOADING;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mPreView = inflater.inflate(R.layout.layout_loading, null);
		vs = (ViewSwitcher) mPreView.findViewById(R.id.vs);
		return mPreView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public int getState() {
		return current_state;
	}

	/**
	 * Any exception from the switch, including one from the commit, is caught and dropped, so
	 * callers get no failure from this method.
	 */
	public void setState(FragmentTransaction ft, int state) {
		try {
			switch (state) {
			case LOAD_ERROR:
				current_state = LOAD_ERROR;

				if (vs != null) {
					// showNext toggles between the switcher's two children, so a second error or
					// reload call shows the first child again.
					vs.showNext();
				}
				break;
			case LOAD_RELOAD:
				current_state = LOAD_RELOAD;
				if (vs != null) {
					vs.showNext();
				}
				break;
			case LOAD_SUCCESS:
				current_state = LOAD_SUCCESS;
				ft.remove(this).commit();
				break;
			case LOAD_LOADING:
				current_state = LOAD_LOADING;

				break;
			default:
				current_state = LOAD_LOADING;
				break;
			}
		} catch (Exception e) {
		}
	}
}
