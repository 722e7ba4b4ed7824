/*
 * Collects a restaurant booking (party size, day, hour, name, phone), checks it, and posts it to
 * the server on a background thread. The result returns through mHandler, is shown in the loading
 * dialog, and after a 2-second delay either closes the page or dismisses the dialog so the form
 * can be sent again. The day must be confirmed before the time picker opens, because confirming a
 * day is what fills the hour list. postFlag blocks a second submit while a post is in flight.
 */
package shiyan.gira.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.FilterSortDialog;
import shiyan.gira.android.widget.LoadingDialog;
import shiyan.gira.android.widget.NumericalButton;

/**
 * 在线订餐
 */
public class FoodBookingActivity extends BaseActivity {


    /**
     * Yields five day entries: "今天", "明天", then the dates for offsets 2, 3 and 4 from the loop in
     * initDatePicker.
     */
    private final static int LIMIT_BOOKING_DAYS = 5; // 最多预定5天的餐
    /**
     * Added to the current hour for today's earliest slot; at 14:xx the first choice is 16点.
     */
    private final static int LIMIT_BOOKING_HOUR = 2; // 最早可预定的时间 两个小时后才能预定

    private AppContext appContext;
    private TextView book_day;
    private TextView book_time;
    private EditText book_name;
    private EditText book_tel;
    private NumericalButton numBtn;
    private LoadingDialog loading;
    private FilterSortDialog dayDialog;
    private FilterSortDialog timeDialog;
    /**
     * -1 when the intent carries no "fid"; checkOrder then refuses the booking.
     */
    private int fid; // 餐馆id
    private String tel; // 餐馆电话号码

    private String name; // 预定人
    private String phone; // 预定人联系方式
    private String time; // 就餐时间
    private int num; // 就餐人数

    private List<String> days = new ArrayList<String>(); // 几天内
    private List<String> times = new ArrayList<String>(); // 一天之内的时间点

    private int days_selected = 0;
    private int time_selected = 0;

    /**
     * Set in submit and cleared only by the failure branch of mHandler; after a success the
     * activity finishes instead.
     */
    private boolean postFlag = false; // 预定是否进行中
    /**
     * what codes: 1 carries a server Result, -1 means postOrder threw, 2 is the delayed follow-up
     * from showResult with the action in arg1.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        // A null or wrongly typed obj throws here and is reported as a failure
                        // instead.
                        AppContext.Result res = (AppContext.Result) msg.obj;
                        // Any returned Result takes the closing path, whatever its message says.
                        showResult(res.getMessage(), 1);
                    } catch (Exception e) {
                        showResult("订餐失败", -1);
                    }
                    break;
                case 2:
                    // arg1: 1 成功后关闭页面, -1 失败后允许重新提交
                    switch (msg.arg1) {
                        case 1:
                            FoodBookingActivity.this.finish();
                            break;
                        // Only a failure closes the message and clears postFlag, so the form can be
                        // sent again.
                        case -1:
                            loading.dismiss();
                            postFlag = false;
                            break;
                    }
                    break;
                case -1:
                    showResult("订餐失败", -1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitvity_food_booking);
        appContext = (AppContext) getApplication();
        tel = getIntent().getStringExtra("tel");
        fid = getIntent().getIntExtra("fid", -1);
        initView();
        // showResult also recreates the dialog if this field is null.
        loading = new LoadingDialog(this, false);
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText("在线订餐");

        numBtn = (NumericalButton) findViewById(R.id.book_num);
        book_day = (TextView) findViewById(R.id.book_day);
        book_time = (TextView) findViewById(R.id.book_time);
        book_name = (EditText) findViewById(R.id.book_name);
        book_tel = (EditText) findViewById(R.id.book_tel);
    }

    /**
     * 构建时间组件
     */
    private void initDatePicker() {
        days.add("今天");
        days.add("明天");

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Starts at 2 because offsets 0 and 1 are already added as words; each later entry is
        // formatted as yyyy-MM-dd.
        for (int i = 2; i < LIMIT_BOOKING_DAYS; i++) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, i);
            days.add(df.format(calendar.getTime()));
        }
    }

    /**
     * 构建可选的就餐时间
     */
    private void initTimerPicker(int day_position) {
        // Read when a day is confirmed, so today's slots reflect that moment rather than when the
        // page opened.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        times.clear();
        // 只能定到两个小时以后
        if (day_position == 0) {
            // At hour 14 this gives 16点 to 24点, nine entries; from hour 23 on the start exceeds
            // 24, the list stays empty and the time picker refuses to open.
            for (int i = hour + LIMIT_BOOKING_HOUR; i <= 24; i++) {
                times.add(i + "点");
            }
        } else {
            // Later days offer 1点 to 24点; there is no 0点 entry.
            for (int i = 1; i <= 24; i++) {
                times.add(i + "点");
            }
        }

    }

    public void onShowDayPicker(View view) {
        // Built only once because initDatePicker appends to days; running it again would add
        // duplicate entries.
        if (dayDialog == null) {
            initDatePicker();
            dayDialog = new FilterSortDialog(FoodBookingActivity.this);
            dayDialog.setHeaderTitle("选择日期");
            dayDialog.setListData(days);
            dayDialog.setOnOkBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    book_day.setText(days.get(dayDialog.current_position));
                    // The list index doubles as the day offset from today, which checkOrder adds
                    // to the calendar.
                    book_day.setTag(dayDialog.current_position);
                    initTimerPicker(dayDialog.current_position);
                    dayDialog.cancel();
                }
            });
        }
        dayDialog.show();
    }

    public void onShowTimerPicker(View view) {
        // times is filled only after a day is confirmed, so this also blocks the picker when today
        // has no slots left.
        if (dayDialog != null && !times.isEmpty()) {
            if (timeDialog == null) {
                timeDialog = new FilterSortDialog(FoodBookingActivity.this);
                timeDialog.setHeaderTitle("请选择时间");
                timeDialog.setListData(times);
                timeDialog.setOnOkBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        book_time.setText(times.get(timeDialog.current_position));
                        // Stores just the hour digits, e.g. "16点" becomes "16", for checkOrder to
                        // parse.
                        book_time.setTag(times.get(timeDialog.current_position).replace("点", ""));
                        timeDialog.cancel();
                    }
                });
            }
            timeDialog.show();
        } else {
            UIHelper.ToastMessage(this, "请先选择日期");
        }

    }


    public void onPhone(View view) {
        // Uses the restaurant number passed in the intent.
        UIHelper.callPhone(this, tel);
    }

    /**
     * 验证订单信息
     */
    private boolean checkOrder() {
        if (fid == -1) {
            UIHelper.ToastMessage(this, "抱歉！本店暂不接受在线预订");
            return false;
        }
        num = numBtn.getVal();
        // The party size must be 1 to 20 inclusive.
        if (!(num >= 1 && num <= 20)) {
            UIHelper.ToastMessage(this, "就餐人数必须1~20人之间");
            return false;
        }

        try {
            Calendar c = Calendar.getInstance();
            // Checks the tags rather than the text, since only the pickers' OK buttons set the
            // tags.
            if (book_day.getTag() == null) {
                UIHelper.ToastMessage(this, "请选择就餐日期");
                return false;
            }
            // A tag of 2 moves the calendar two days past today.
            c.add(Calendar.DAY_OF_MONTH,
                    StringUtils.toInt(book_day.getTag()));
            if (book_time.getTag() == null) {
                UIHelper.ToastMessage(this, "请选择就餐时间");
                return false;
            }
            c.set(Calendar.HOUR_OF_DAY, StringUtils.toInt(book_time.getTag()));
            // Minutes and seconds keep their current values, but the "yyyy-MM-dd HH" pattern drops
            // them, so an offset of 2 with hour 18 gives that date followed by " 18".
            time = new SimpleDateFormat("yyyy-MM-dd HH").format(c.getTime());
        } catch (Exception e) {
            UIHelper.ToastMessage(this, "请选择就餐时间");
            return false;
        }

        name = book_name.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            UIHelper.ToastMessage(this, "请正确填写预定人姓名");
            return false;
        }
        phone = book_tel.getText().toString().trim();
        // The phone is trimmed first, so surrounding spaces do not fail the check.
        if (!StringUtils.isPhoneNumberValid(phone)) {
            UIHelper.ToastMessage(this, "请正确填写预定人电话");
            return false;
        }
        return true;
    }

    /**
     * 向服务器发送订单信息
     */
    private void postOrder() {
        // Runs the network call off the main thread and hands the outcome to mHandler, which acts
        // on the main thread.
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    AppContext.Result res = appContext.postFoodBooking(fid, num, time, name, phone);
                    msg.what = 1;
                    msg.obj = res;
                } catch (Exception e) {
                    msg.what = -1;
                    // The handler's -1 branch shows a fixed text and does not read this exception.
                    msg.obj = e;
                }
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * action is 1 to close the page after the message, -1 to allow another submit; both are
     * carried in the delayed what=2 message.
     */
    private void showResult(String result, int action) {
        if (loading == null) {
            loading = new LoadingDialog(FoodBookingActivity.this, false);
        }
        loading.setLoadText(result);
        // Only shows the dialog if it is hidden, so a second result just replaces the text.
        if (!loading.isShowing()) {
            loading.show();
        }
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = action;
        // Keeps the result text visible for 2 seconds before the follow-up runs.
        mHandler.sendMessageDelayed(msg, 2000);
    }

    /**
     * 提交订餐信息
     */
    public void submit(View view) {
        // The && short-circuits, so while a post is in flight checkOrder does not run and shows no
        // toasts.
        if (!postFlag && checkOrder()) {
            postFlag = true;
            postOrder();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking expects onResume and onPause to be called in pairs with the
        // activity lifecycle.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
