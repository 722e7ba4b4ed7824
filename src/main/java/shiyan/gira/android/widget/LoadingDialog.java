/*
 * Builds a centered, opaque loading dialog from the loadingdialog layout, and setLoadText can
 * change its message at any time. Both constructors inflate the same layout and apply the same
 * window setup. The two-argument form can hide the progress bar so that only the text remains.
 */
package shiyan.gira.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import shiyan.gira.android.R;

public class LoadingDialog extends Dialog{

	private Context mContext;
	private LayoutInflater inflater;
	private WindowManager.LayoutParams lp;
	/**
	 * Kept from the inflated layout so that setLoadText can replace the message after
	 * construction, before or while the dialog is shown.
	 */
	private TextView loadtext;

	/**
	 * 显示文字
	 * @param context
	 */
	public LoadingDialog(Context context) {
		super(context, R.style.Dialog);
		mContext=context;
		inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout=inflater.inflate(R.layout.loadingdialog, null);
		loadtext=(TextView)layout.findViewById(R.id.loading_text);
		setContentView(layout);
		
		// The window attributes are read, changed and written back: gravity CENTER places the
		// dialog mid-screen and alpha 1.0 keeps it fully opaque.
		this.lp=getWindow().getAttributes();
		this.lp.gravity=Gravity.CENTER;
		this.lp.alpha=1.0f;		
		getWindow().setAttributes(this.lp);
		
		setCanceledOnTouchOutside(false);
	}
	/**
	 * withLoad为true时隐藏加载进度条，只显示文字
	 * @param context
	 * @param withLoad
	 */
	public LoadingDialog(Context context,boolean withLoad) {
		super(context, R.style.Dialog);
		mContext=context;
		inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout=inflater.inflate(R.layout.loadingdialog, null);
		// When withLoad is true the bar is set to GONE, so it takes no space and the text is laid
		// out alone.
		if(withLoad)
			layout.findViewById(R.id.loading_bar).setVisibility(View.GONE);
		loadtext=(TextView)layout.findViewById(R.id.loading_text);
		setContentView(layout);
		
		this.lp=getWindow().getAttributes();
		this.lp.gravity=Gravity.CENTER;
		this.lp.alpha=1.0f;		
		getWindow().setAttributes(this.lp);
		
		// Touching outside the dialog does not close it.
		setCanceledOnTouchOutside(false);
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}
	/**
	 * 设置显示提示信息
	 * @param content
	 */
	public void setLoadText(String content){
		loadtext.setText(content);
	}
}
