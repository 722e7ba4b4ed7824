/*
 * Shows and edits app settings: initView fills the font-size label, offline data version, app
 * version and push switch from AppContext, AppConfig and the package manager. The public on*
 * methods are click handlers that open other screens, change the font through a dialog, clear the
 * cache or start data and app update checks. The font dialog works on two shared fields: the
 * committed position, and a temporary one that the dialog edits until the user confirms. The
 * download-state label is written both in initView and by the update listener's callbacks.
 */
package shiyan.gira.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.List;

import shiyan.gira.android.AppConfig;
import shiyan.gira.android.AppContext;
import shiyan.gira.android.AppManager;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.utils.UpdateManager;
import shiyan.gira.android.widget.SwitchButton;

/**
 * 应用程序设置
 * 
 */
public class SettingActivity extends BaseActivity {

	private AppContext appContext;
	private TextView downloadStatus;
	private SwitchButton pushSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		appContext = (AppContext) getApplication();
		initView();
	}

	private List<String> fontList = null;
	/**
	 * Index into fontList of the committed size; it stays at 1 when the stored size matches none
	 * of the four constants checked in initView.
	 */
	private int fontSelectPosition = 1;
	/**
	 * Choice made in the open font dialog; only the confirm button copies it into
	 * fontSelectPosition.
	 */
	private int fontSelectTempPosition = 1;
	private TextView fontTv;

	/** 初始化视图控件 */
	private void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText("设置");

		// Labels come from the same array resource the font dialog lists, so a position names the
		// same entry in both.
		fontList = Arrays.asList(getResources().getStringArray(
				R.array.app_font_size));
		fontTv = (TextView) findViewById(R.id.tvFontSize);
		switch (appContext.getFontSize()) {
		case AppConfig.FONT_SMALL:
			fontSelectPosition = 0;
			break;
		case AppConfig.FONT_NORMAL:
			fontSelectPosition = 1;
			break;
		case AppConfig.FONT_BIG:
			fontSelectPosition = 2;
			break;
		case AppConfig.FONT_BIGGEST:
			fontSelectPosition = 3;
			break;
		}
		fontTv.setText(fontList.get(fontSelectPosition));

		downloadStatus = (TextView) findViewById(R.id.download_state);
		String dataVersion = appContext.getCurrentDataVersion();
		// An empty version means no offline data package is recorded yet.
		if (StringUtils.isEmpty(dataVersion)) {
			downloadStatus.setText("未下载");
		} else {
			downloadStatus.setText("V" + dataVersion);
		}
		// 获取当前版本号
		try {
			TextView verText = (TextView) findViewById(R.id.version_txt);
			PackageManager pm = getPackageManager();
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			// Shows the version name followed directly by the version code; if the package lookup
			// fails, the label keeps its layout text.
			verText.setText("V " + info.versionName + info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}

		pushSwitch = (SwitchButton) findViewById(R.id.push_switch);
		// The stored state is applied before the listener is attached, so this setChecked call
		// does not write the value back to AppConfig.
		pushSwitch.setChecked(AppConfig.getAppConfig(appContext).isPushEnable());
		pushSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppConfig.getAppConfig(appContext).setPushEnable(isChecked);
					}
				});
	}

	/**
	 * Opens a single-choice dialog that starts at the committed position; only the confirm button
	 * changes the stored font size.
	 */
	public void onFontSize(View view) {
		// 未重新选择时保持当前字体大小
		fontSelectTempPosition = fontSelectPosition;
		new AlertDialog.Builder(this)
				.setTitle("设置字体大小")
				.setSingleChoiceItems(R.array.app_font_size, fontSelectPosition,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								fontSelectTempPosition = which;
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel resets the pending choice to 1 and leaves the committed
								// position unchanged.
								fontSelectTempPosition = 1;
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Positions 0 to 3 become sizes 80, 100, 120 and 140; for example,
								// position 2 gives (2 + 4) * 20 = 120.
								appContext
										.setFontSize((fontSelectTempPosition + 4) * 20);
								fontTv.setText(fontList
										.get(fontSelectTempPosition));
								fontSelectPosition = fontSelectTempPosition;
								fontSelectTempPosition = 1;
							}
						}).show();
	}

	public void onUsefulTel(View view) {
		final Intent intent = new Intent(this, UsefulTelActivity.class);
		startActivity(intent);
	}

	public void onSuggest(View view) {
		final Intent intent = new Intent(this, SuggestActivity.class);
		startActivity(intent);
	}

	public void onConsult(View view) {
		final Intent intent = new Intent(this, ConsultActivity.class);
		startActivity(intent);
	}

	public void onAbout(View view) {
		final Intent intent = new Intent(this, AboutUsActivity.class);
		startActivity(intent);
	}

	public void onInvite(View view) {
		final Intent intent = new Intent(this, InviteActivity.class);
		startActivity(intent);
	}

	public void onFavor(View view) {
		final Intent intent = new Intent(this, FavoriteListActivity.class);
		startActivity(intent);
	}

	public void onClearCache(View view) {
		appContext.clearAppCache();
		UIHelper.ToastMessage(this, "清除缓存成功！");
	}

	/**
	 * Registers callbacks that keep the download label in step with the offline data download,
	 * then starts the check on the instance returned by getUpdateManager.
	 */
	public void onCheckDataUpdate(View view) {
		UpdateManager.getUpdateManager()
				.setListener(new UpdateManager.DownloadListener() {
					@Override
					public void onStart() {
						downloadStatus.setText("正在下载");
					}

					@Override
					public void onFinish() {
						try {
							downloadStatus.setText("v"
									+ appContext.getCurrentDataVersion());
							UIHelper.ToastMessage(SettingActivity.this,
									"离线数据包下载完成");
						} catch (Exception ex) {
						}
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(String msg) {
					}
				}).checkDataUpdate(SettingActivity.this);
	}

	public void onCheckUpdate(View view) {
		UpdateManager.getUpdateManager().checkAppUpdate(SettingActivity.this,
				true);
	}

	@Override
	public void onBack(View view) {
		// Result code 250 is set before the base back handling runs.
		this.setResult(250);
		super.onBack(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}
}
