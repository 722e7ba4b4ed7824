/*
 * Static helpers that wrap common UI actions: short toasts, confirmation dialogs, and launching
 * the app's screens with named extras. The toast helpers share two static Toast objects, so
 * repeated calls change one toast instead of stacking new ones. Phone numbers go through
 * callPhone, which splits a list and may show a picker, and then to callOnePhone, which asks for
 * confirmation before sending ACTION_CALL. Most show* methods build an explicit Intent for one
 * activity, attach extras and start it from the caller's context. getDeviceInfo builds a JSON
 * string of device identifiers, trying several sources for the id.
 */
package shiyan.gira.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.Toast;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.qrcode.MipcaActivityCapture;

public class UIHelper {

    /**
     * Shared by all three ToastMessage overloads. It is created once, with the context and
     * duration of the first call, and is then only retargeted through setText.
     */
    private static Toast mToast;

    /**
     * Built lazily by ToastScore with a custom layout, then reused for every later call.
     */
    private static Toast mScoreToast;

    /**
     * 通用提示
     *
     * @param cont
     * @param msg
     */
    public static void ToastMessage(Context cont, String msg) {
        // Once the toast exists, only its text changes; the context passed on later calls is not
        // used.
        if (mToast != null) {
            mToast.setText(msg);
        } else {
            mToast = Toast.makeText(cont, msg, Toast.LENGTH_SHORT);
        }
        // show() runs only when the view is missing or not on screen. A burst of calls while the
        // toast is visible therefore swaps its text in place instead of queueing more toasts.
        if (mToast.getView() == null || !mToast.getView().isShown()) {
            mToast.show();
        }
    }

    /**
     * Same reuse logic as the String overload, but msg is a string resource id that setText or
     * makeText resolves.
     */
    public static void ToastMessage(Context cont, int msg) {
        if (mToast != null) {
            mToast.setText(msg);
        } else {
            mToast = Toast.makeText(cont, msg, Toast.LENGTH_SHORT);
        }
        if (mToast.getView() == null || !mToast.getView().isShown()) {
            mToast.show();
        }
    }

    /**
     * time takes effect only if this call creates the shared toast. If an earlier call created it
     * with LENGTH_SHORT, a later call passing LENGTH_LONG still shows the short duration.
     */
    public static void ToastMessage(Context cont, String msg, int time) {
        if (mToast != null) {
            mToast.setText(msg);
        } else {
            mToast = Toast.makeText(cont, msg, time);
        }
        if (mToast.getView() == null || !mToast.getView().isShown()) {
            mToast.show();
        }
    }

    @SuppressWarnings("deprecation")
    public static void ToastScore(Context context, int score) {

        // Inflation, placement and duration are set only on first use; later calls just show the
        // same view again.
        if (mScoreToast == null) {
            mScoreToast = new Toast(context);
            LayoutInflater toast_inflater = LayoutInflater.from(context);
            View toast_view = toast_inflater.inflate(R.layout.layout_toast, null);
            mScoreToast.setView(toast_view);
            // Placed at the bottom, centred horizontally, raised 100 pixels by the y offset.
            mScoreToast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 100);
            mScoreToast.setDuration(Toast.LENGTH_SHORT);
        }
        mScoreToast.show();

    }

    // 显示设置

    public static void showSetting(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    // 扫描二维码
    public static void showScan(Context context) {
        Intent intent = new Intent(context, MipcaActivityCapture.class);
        context.startActivity(intent);
    }

    /**
     * tel is split on commas first, and on spaces only if it has no comma. A string with neither
     * goes straight to callOnePhone. For example, "123,456 789" gives "123" and "456 789". tel
     * must not be null.
     */
    public static void callPhone(final Context context, String tel) {
        String[] tellist = null;
        if (tel.contains(",")) {
            tellist = tel.split(",");
        } else {
            if (tel.contains(" ")) {
                tellist = tel.split(" ");
            } else {
                callOnePhone(context, tel);
                return;
            }

        }

        // A final copy is needed because the anonymous listener below reads the array.
        final String[] list = tellist;

        // The picker is shown only for two or more numbers. Choosing one closes the picker and
        // opens the confirmation for that number; a single number goes straight to it.
        if (tellist.length > 1) {
            // Item 0 starts pre-checked, but nothing is dialled until the user taps an item.
            new AlertDialog.Builder(context).setTitle("选择拨打的号码")
                    .setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callOnePhone(context, list[which]);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).show();
        } else if (tellist.length == 1) {
            // String.split drops trailing empty strings, so "123," gives ["123"] and lands here. A
            // string made only of commas gives an empty array, so neither branch runs and no
            // dialog appears.
            callOnePhone(context, tellist[0]);
        }

    }

    /**
     * 网页请求定位时由用户决定是否把位置给这个网页，不保存
     */
    public static void askGeolocation(Context context, final String origin,
            final GeolocationPermissions.Callback callback) {
        // One listener serves both buttons; the which value tells them apart. The page is allowed
        // only when the positive button was pressed.
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
            }
        };
        // The dialog has no cancel listener, so closing it with back does not call callback at
        // all.
        new AlertDialog.Builder(context).setMessage(origin + " 请求获取您的位置")
                .setPositiveButton("允许", answer).setNegativeButton("拒绝", answer).show();
    }

    /**
     * The decoded form of tel is only displayed; the dial URI below uses the raw tel. For example,
     * "0719%20123" is shown as "0719 123".
     */
    public static void callOnePhone(final Context context, final String tel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String telStr = tel;
        try {

            // A malformed percent sequence makes decode throw; the exception is swallowed and the
            // raw tel is shown instead.
            telStr = URLDecoder.decode(tel, "UTF-8");

        } catch (Exception e) {
        }

        // The surrounding newlines pad the number vertically inside the message area.
        builder.setMessage("\n" + telStr + "\n");
        builder.setPositiveButton("拨打", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // ACTION_CALL places the call without the system dialer's own confirmation and
                // needs the CALL_PHONE permission. This dialog is the only step the user confirms.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                context.startActivity(intent);
                dialog.dismiss();

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        // Back press cancels the dialog; this closes it without dialling.
        builder.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

            }

        });
        Dialog callDialog = builder.create();
        // Touching outside the dialog does not close it; only the buttons or back do.
        callDialog.setCanceledOnTouchOutside(false);
        callDialog.show();
    }

    /**
     * Shows a one-button information dialog that a touch outside cannot close.
     */
    public static void showNotice(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        Dialog callDialog = builder.create();
        callDialog.setCanceledOnTouchOutside(false);
        callDialog.show();
    }

    /**
     * message is both the text shown and the URL handed to showCommonHtml, with type 0.
     */
    public static void showUrlOpenConfirm(final Context context, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message + "\n是否前往?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The web screen is started first. The dialog is then dismissed and the host
                // finished, which requires context to be an Activity; any other Context throws
                // ClassCastException.
                showCommonHtml(context, message, 0);
                dialog.dismiss();
                ((Activity) context).finish();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        builder.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

            }

        });

        Dialog callDialog = builder.create();
        callDialog.setCanceledOnTouchOutside(false);
        callDialog.show();
    }

    /**
     * Opens the ads screen with a URL and type; the overload below also passes a title.
     */
    public static void showAds(Context context, String url, int type) {
        Intent intent = new Intent(context, AdsActivity.class);
        intent.putExtra("ads_url", url);
        intent.putExtra("ads_type", type);
        context.startActivity(intent);
    }

    public static void showAds(Context context, String url, String title, int type) {
        Intent intent = new Intent(context, AdsActivity.class);
        intent.putExtra("ads_url", url);
        intent.putExtra("ads_title", title);
        intent.putExtra("ads_type", type);
        context.startActivity(intent);
    }

    // 显示新闻详情
    public static void showNewsDetail(Context context, int id, String title, String image, boolean isFavorite) {
        // Extras are news_id, title, image and favorite; the next overload adds news_type.
        Intent intent = new Intent(context, NewsWebActivity.class);
        intent.putExtra("news_id", id);
        intent.putExtra("title", title);
        intent.putExtra("image", image);
        intent.putExtra("favorite", isFavorite);
        context.startActivity(intent);
    }

    public static void showNewsDetail(Context context, int id, String title, String image, boolean isFavorite, int news_type) {
        Intent intent = new Intent(context, NewsWebActivity.class);
        intent.putExtra("news_id", id);
        intent.putExtra("title", title);
        intent.putExtra("image", image);
        intent.putExtra("favorite", isFavorite);
        intent.putExtra("news_type", news_type);
        context.startActivity(intent);
    }

    /**
     * The id is sent as a String under block_id, not as an int.
     */
    public static void showGalleryDetail(Context context, int id) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("block_id", Integer.toString(id));
        context.startActivity(intent);
    }

    public static void showGalleryDetail(Context context, int id, int type) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("block_id", Integer.toString(id));
        intent.putExtra("gallery_type", type);
        context.startActivity(intent);
    }

    /**
     * Variant that passes a urls string instead of a block id.
     */
    public static void showGalleryDetail(Context context, String urls, int type) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("urls", urls);
        intent.putExtra("gallery_type", type);
        context.startActivity(intent);
    }

    public static void showLineGalleryDetail(Context context, int id) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("block_id", Integer.toString(id));
        intent.putExtra("gallery_type", Constant.GALLERY_TYPE_LINE);
        context.startActivity(intent);
    }

    /**
     * The fastjson array is serialized to a JSON string under hdata, with the gallery type fixed
     * to the line type.
     */
    public static void showLineGalleryDetail(Context context, com.alibaba.fastjson.JSONArray array) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("hdata", array.toJSONString());
        intent.putExtra("gallery_type", Constant.GALLERY_TYPE_LINE);
        context.startActivity(intent);
    }

    /**
     * position is passed for the gallery's starting item.
     */
    public static void showGalleryDetail(Context context, int id, int type, int position) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("block_id", Integer.toString(id));
        intent.putExtra("gallery_type", type);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    public static void showGalleryDetail(Context context, String urls, int type, int position) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("urls", urls);
        intent.putExtra("gallery_type", type);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    public static void showFoodWebDetail(Context context, int id, boolean isFavorite) {
        Intent intent = new Intent(context, FoodWebDetailActivity.class);
        intent.putExtra("food_id", id);
        intent.putExtra("favorite", isFavorite);
        context.startActivity(intent);
    }

    public static void showCarWebDetail(Context context, int id, boolean isFavorite) {
        Intent intent = new Intent(context, RentCarWebDetailActivity.class);
        intent.putExtra("car_id", id);
        intent.putExtra("favorite", isFavorite);
        context.startActivity(intent);
    }

    public static void showCarCompanyWebDetail(Context context, int id) {
        Intent intent = new Intent(context, CarCompanyActivity.class);
        intent.putExtra("company_id", id);
        context.startActivity(intent);
    }

    /**
     * start and end are forwarded unchanged; no format is checked here.
     */
    public static void showHotelWebDetail(Context context, int id, String start, String end, String title, String image, boolean isFavorite) {
        Intent intent = new Intent(context, HotelWebDetailActivity.class);
        intent.putExtra("hotel_id", id);
        intent.putExtra("start", start);
        intent.putExtra("end", end);
        intent.putExtra("title", title);
        intent.putExtra("image", image);
        intent.putExtra("favorite", isFavorite);
        context.startActivity(intent);
    }

    /**
     * Overload that fills in start as today and end as tomorrow, both formatted MM/dd/yyyy in the
     * default locale and time zone.
     */
    public static void showHotelWebDetail(Context context, int id, String title, String image, boolean isFavorite) {
        Intent intent = new Intent(context, HotelWebDetailActivity.class);
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // today is read before add() moves the same calendar forward one day. add rolls over month
        // and year ends, so end is always the next calendar day.
        Date today = calendar.getTime();
        calendar.add(Calendar.DATE, 1);
        Date tom = calendar.getTime();
        intent.putExtra("hotel_id", id);
        intent.putExtra("start", (new SimpleDateFormat("MM/dd/yyyy")).format(today));
        intent.putExtra("end", (new SimpleDateFormat("MM/dd/yyyy")).format(tom));
        intent.putExtra("title", title);
        intent.putExtra("image", image);
        intent.putExtra("favorite", isFavorite);
        context.startActivity(intent);
    }

    /**
     * Opens the local ticket screen; TicketWebDetailActivity below additionally receives title and
     * image.
     */
    public static void showLocalTicketWebDetail(Context context, int id, boolean isFavorite) {
        Intent intent = new Intent(context, TicketLocalWebDetailActivity.class);
        intent.putExtra("ticket_id", id);
        intent.putExtra("favorite", isFavorite);
        context.startActivity(intent);
    }

    public static void showTicketWebDetail(Context context, int id, String title, String image, boolean isFavorite) {
        Intent intent = new Intent(context, TicketWebDetailActivity.class);
        intent.putExtra("ticket_id", id);
        intent.putExtra("title", title);
        intent.putExtra("image", image);
        intent.putExtra("favorite", isFavorite);
        context.startActivity(intent);
    }

    public static void showYuleWebDetail(Context context, int id, boolean isFavorite) {
        Intent intent = new Intent(context, YuleWebDetailActivity.class);
        intent.putExtra("yule_id", id);
        intent.putExtra("favorite", isFavorite);
        context.startActivity(intent);
    }

    /**
     * Same as the overload above plus a type extra.
     */
    public static void showYuleWebDetail(Context context, int id, int type, boolean isFavorite) {
        Intent intent = new Intent(context, YuleWebDetailActivity.class);
        intent.putExtra("yule_id", id);
        intent.putExtra("favorite", isFavorite);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * json is forwarded as a raw string alongside url and title.
     */
    public static void showCommonWebDetail(Context context, String url, String title, String json) {
        Intent intent = new Intent(context, CommonWebClientActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("json", json);
        context.startActivity(intent);
    }

    // 显示添乘详情
    public static void showTcWebDetail(Context context, int id, boolean isFavorite) {
        Intent intent = new Intent(context, TcWebActivity.class);
        intent.putExtra("tc_id", id);
        intent.putExtra("favorite", isFavorite);
        context.startActivity(intent);
    }

    // 显示网页
    public static void showCommonHtml(Context context, String url, int type) {
        Intent intent = new Intent(context, CommonHtmlClientActivity.class);
        // Prints the URL to standard output before launching.
        System.out.println(url);
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    // 显示评论列表
    public static void showCommentList(Context context, String itemid) {
        Intent intent = new Intent(context, CommentListActivity.class);
        intent.putExtra("itemid", itemid);
        context.startActivity(intent);
    }

    // 显示评论Form
    public static void showCommentForm(Context context, String itemid) {
        Intent intent = new Intent(context, CommentFormActivity.class);
        intent.putExtra("itemid", itemid);
        context.startActivity(intent);
    }

    /**
     * with_list is the only extra this overload adds to the one above.
     */
    public static void showCommentForm(Context context, String itemid, boolean withList) {
        Intent intent = new Intent(context, CommentFormActivity.class);
        intent.putExtra("itemid", itemid);
        intent.putExtra("with_list", withList);
        context.startActivity(intent);
    }

    // 显示搜索页面

    public static void showSearch(Context context, int type) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("search_type", type);
        context.startActivity(intent);
    }

    // 显示专线页

    public static void showLineWebDetail(Context context, int id, boolean isFavorite) {
        Intent intent = new Intent(context, LineWebActivity.class);
        intent.putExtra("line_id", id);
        intent.putExtra("favorite", isFavorite);
        context.startActivity(intent);
    }

    // 显示收藏夹列表
    public static void showFavorList(Context context, int type) {
        Intent intent = new Intent(context, FavoriteDetailList.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Builds a list of every installed package name and checks it with a linear contains. It
     * returns false when the package manager returns null.
     */
    public static boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();// 用于存储所有已安装程序的包名
        // 从pinfo中将包名字逐一取出，压入pName list中
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);// 判断pName中是否有目标程序的包名，有TRUE，没有FALSE
    }

    // 显示服务机构列表
    public static void showSupperList(Context context, String url, String title) {
        Intent intent = new Intent(context, SupperTelListWebActivity.class);
        intent.putExtra("telbook_url", url);
        intent.putExtra("telbook_title", title);
        context.startActivity(intent);
    }

    // 展示电影详情
    public static void showMovie(Context context, int mid) {
        Intent intent = new Intent(context, MovieDetailActivity.class);
        intent.putExtra("mid", mid);
        context.startActivity(intent);

    }

    /**
     * Every entry of b is copied into the intent's extras.
     */
    public static void showCommentScoreForm(Context context, Bundle b) {
        Intent intent = new Intent(context, CommentScoreFormActivity.class);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    public static void showForgetPwdForm(Context context) {
        Intent intent = new Intent(context, ForgetPwdActivity.class);
        context.startActivity(intent);
    }

    public static void showVerifyPwdForm(Context context) {
        Intent intent = new Intent(context, VerifyPwdActivity.class);
        context.startActivity(intent);
    }
    public static void showLoginForm(Context context) {
        Intent intent = new Intent(context, UserLoginActivity.class);
        context.startActivity(intent);
    }
    /**
     * uri is passed as an int extra.
     */
    public static void showLoginForm(Context context,int uri) {
        Intent intent = new Intent(context, UserLoginActivity.class);
        intent.putExtra("uri", uri);
        context.startActivity(intent);
    }

    /**
     * The booking screen receives the phone number and the food id.
     */
    public static void showBookingFoodForm(Context context,String tel,int fid) {
        Intent intent = new Intent(context, FoodBookingActivity.class);
        intent.putExtra("tel", tel);
        intent.putExtra("fid", fid);
        context.startActivity(intent);
    }

    /**
     * Returns a JSON string with "mac" and "device_id", or null if any step throws. For example,
     * getDeviceId throws SecurityException without phone-state permission.
     */
    public static String getDeviceInfo(Context context) {
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
            // device_id falls back to the MAC address when empty, and to ANDROID_ID when that is
            // also empty or the fixed 02:00:00:00:00:00 that Android 6 and later report. "mac" is
            // always written as read, even when it is empty.
            if (StringUtils.isEmpty(device_id) && !"02:00:00:00:00:00".equals(mac)) {
                device_id = mac;
            }
            if (StringUtils.isEmpty(device_id)) {
                device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);

            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so callers must handle null.
        return null;
    }
    /**
     * Opens the user centre with no extras.
     */
    public static void showUCenter(Context context) {
        Intent intent = new Intent(context, UCenterActivity.class);
        context.startActivity(intent);
    }

}
