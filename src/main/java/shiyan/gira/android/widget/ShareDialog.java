/*
 * Shows the layout_share layout in a centered, opaque dialog that closes when the user touches
 * outside it. It attaches no listeners to the layout's views; its only setup is the window
 * placement.
 */
package shiyan.gira.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import shiyan.gira.android.R;

public class ShareDialog extends Dialog{
	private Context mContext;
	
	public ShareDialog(Context context) {
		super(context, R.style.Dialog);
		mContext = context;
		
		LayoutInflater lin = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = lin.inflate(R.layout.layout_share, null);
		setContentView(layout);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.alpha = 1.0f;
		getWindow().setAttributes(lp);
		
		setCanceledOnTouchOutside(true);
	}
}
