/*
 * Collects name, phone, title and content for a visitor consultation or complaint. When all four
 * are filled it sends them on a worker thread through AppContext.postConsult. The worker posts to
 * mHandler with what 1 and the Result, or -1 on any exception. The handler shows the outcome in
 * the shared LoadingDialog, which cancels itself 1.5 seconds later. Other buttons open the list
 * screen and dial a fixed number.
 */
package shiyan.gira.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.LoadingDialog;

/**
 * @Description: 游客咨询投诉
 *               
 */
public class ConsultActivity extends BaseActivity
{
	private AppContext appContext;
	private Handler mHandler;
	/**
	 * One dialog first shows the submitting text and then the result text, as showResult replaces
	 * it.
	 */
	private LoadingDialog loading;

	private EditText nameEv;
	private EditText telEv;
	private EditText titleEv;
	private EditText contEv;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult);
		appContext = (AppContext) getApplication();
		initView();
		loading = new LoadingDialog(this);
		// The handler is created on the main thread, so messages sent from the worker thread are
		// handled there.
		mHandler = getHandler();
	}

	private void initView()
	{
		((TextView) findViewById(R.id.tvTitle)).setText("咨询投诉");

		nameEv = (EditText) findViewById(R.id.name);
		telEv = (EditText) findViewById(R.id.tel);
		titleEv = (EditText) findViewById(R.id.title);
		contEv = (EditText) findViewById(R.id.content);
	}

	public void submit(View view)
	{
		// Only name and phone are trimmed; title and content are checked and sent as typed.
		String name = nameEv.getText().toString().trim();
		String tel = telEv.getText().toString().trim();
		String title = titleEv.getText().toString();
		String content = contEv.getText().toString();
		if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(tel)&& !StringUtils.isEmpty(content) && !StringUtils.isEmpty(title))
		{
			loading.setLoadText("正在提交...");
			loading.show();
			submitConsult(name, tel, title, content, mHandler);
		}
		else
		{
			// Only the first missing field, in name, phone, title, content order, is reported.
			if(StringUtils.isEmpty(name))
			{
				UIHelper.ToastMessage(this, "姓名不能为空!");
			}
			else if(StringUtils.isEmpty(tel))
			{
				UIHelper.ToastMessage(this, "电话不能为空!");
			}
			else if(StringUtils.isEmpty(title))
			{
				UIHelper.ToastMessage(this, "标题不能为空!");
			}
			else if(StringUtils.isEmpty(content))
			{
				UIHelper.ToastMessage(this, "内容不能为空!");
			}
		}
	}

	private Handler getHandler()
	{
		return new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				// Success shows the server's message; on failure the caught exception is ignored
				// and a fixed text is shown.
				case 1:
					AppContext.Result res = (AppContext.Result) msg.obj;
					showResult(loading, res.getMessage());
					break;
				case -1:
					showResult(loading, "提交失败，请稍候重试！");
					break;
				}
			}
		};
	}

	private void submitConsult(final String name, final String tel, final String title, final String content, final Handler handler)
	{
		// Shows the indicator again in case a caller reaches this without submit having shown it.
		if (!loading.isShowing())
			loading.show();

		new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				try
				{
					AppContext.Result res = appContext.postConsult(name, tel, title, content);
					msg.what = 1;
					msg.obj = res;
				} 
				catch (Exception e)
				{
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();

	}

	public void onList(View view)
	{
		Intent intent = new Intent(this, ConsultListActivity.class);
		startActivity(intent);
		// The form is cleared after the list screen is started, so returning shows empty fields.
		nameEv.setText("");
		telEv.setText("");
		titleEv.setText("");
		contEv.setText("");
	}

	public void call(View view)
	{
		UIHelper.callPhone(this, "0000-1234567");
	}

	private void showResult(final LoadingDialog dialog, String msg)
	{
		dialog.setLoadText(msg);
		dialog.show();

		// Posts through mHandler so the cancel runs on the main thread 1500 ms after the result
		// appears.
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				dialog.cancel();
			}
		}, 1500);
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
