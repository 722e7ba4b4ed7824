/*
 * Bottom-anchored dialog for typing a comment, stretched to the display's width in pixels. Cancel
 * cancels the dialog; the caller supplies the OK action and reads the text through
 * getCommentContent.
 */
package shiyan.gira.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import shiyan.gira.android.R;

/**
 * 自定义评论dialog
 */
public class CommentDialog extends Dialog {

	private Context mContext;
	
	private EditText commentEv;
	private TextView okBtn;
	
	
    public CommentDialog(final Context context) {
        super(context, R.style.Dialog);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_comment_form, null);
        
        commentEv = (EditText) v.findViewById(R.id.content);
        okBtn = (TextView) v.findViewById(R.id.ok);
        TextView cancelBtn = (TextView) v.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cancel();
			}
        });
        setContentView(v);
        
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.alpha = 1.0f;
        DisplayMetrics metrics = new DisplayMetrics();
        if( metrics != null ){
        	// The default display's metrics give the full screen width, which replaces the
        	// window's default width so the form spans edge to edge.
        	getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	params.width = metrics.widthPixels;
        }
        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(R.style.dialogBT);
	}
    
    @Override
    public void show() {
    	super.show();
    }


	public String getCommentContent() {
		// Leading and trailing whitespace is trimmed, so input made only of spaces returns an
		// empty string.
		return commentEv.getText().toString().trim();
	}
	
	/**
	 * The dialog stays open on OK unless the listener dismisses it.
	 */
	public void setOnOkBtnClickListener(android.view.View.OnClickListener listener) {
		okBtn.setOnClickListener(listener);
	}
}
