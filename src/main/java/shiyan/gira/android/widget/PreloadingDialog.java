/*
 * A full-width dialog pinned to the top of the screen while a page loads. It uses a ViewSwitcher
 * to move between the loading view and a reload view. Callers register a reload listener, which
 * show attaches to the reload button, and then call setState: an error or reload state advances
 * the switcher, and success dismisses the dialog. The back button finishes the owner activity and
 * closes the dialog.
 */
package shiyan.gira.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ViewSwitcher;

import shiyan.gira.android.R;

public class PreloadingDialog extends Dialog{
	/**
	 * State codes accepted by setState; any other value is ignored.
	 */
	public static final int LOAD_RELOAD=0;
	public static final int LOAD_SUCCESS=1;
	public static final int LOAD_ERROR=-1;
	private View.OnClickListener onReloadListener;
	private Context mContext;
	private ImageButton reloadBtn;
	private ViewSwitcher vs;
	
	public PreloadingDialog(Context context) {
		super(context, R.style.lodingDialog);
		this.mContext = context;
		LayoutInflater lin = (LayoutInflater) mContext .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = lin.inflate(R.layout.layout_loading, null);

		ImageButton back = (ImageButton) view.findViewById(R.id.btnBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreloadingDialog.this.getOwnerActivity().finish();
				PreloadingDialog.this.dismiss();
			}
		});
		vs=(ViewSwitcher) view.findViewById(R.id.vs);
		reloadBtn=(ImageButton) view.findViewById(R.id.state_reload);
		setContentView(view);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.TOP;
		lp.alpha = 1.0f; // 透明度
		lp.dimAmount = 0.0f; // 黑暗度
		// The display width in pixels becomes the window width, so the dialog spans the screen.
		DisplayMetrics metric = new DisplayMetrics();

			if (metric != null) {
				getWindow().getWindowManager().getDefaultDisplay()
						.getMetrics(metric);
				lp.width = metric.widthPixels;
			}
		getWindow().setAttributes(lp);
	}
	
	@Override
	public void show(){
		// The listener is attached here rather than in setOnReloadListener, so a listener set
		// after show takes effect only at the next show.
		if (onReloadListener!=null) {
			reloadBtn.setOnClickListener(onReloadListener);
		}
		super.show();
	}
	/**
	 * 设置加载状态
	 * @param state 三种状态：加载完成、加载失败、重新加载
	 */
	public void setState(int state) {
		switch (state) {
		case LOAD_ERROR:
		case LOAD_RELOAD:
			// showNext advances to the next child and wraps back to the first, so two calls in a
			// row return to the first view.
			vs.showNext();
			break;
		case LOAD_SUCCESS:
			dismiss();
			break;
		default:
			break;
		}
	}
	/**
	 * 设置重新加载点击触发事件
	 * @param onReloadListener
	 */
	public void setOnReloadListener(View.OnClickListener onReloadListener) {
		this.onReloadListener = onReloadListener;
	}
}
