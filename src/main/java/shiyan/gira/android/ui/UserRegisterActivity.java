/*
 * Registration screen that fills one User object from the form and an optional cropped avatar,
 * then submits it. Tapping the portrait offers gallery (request 2) or camera (request 1). The
 * camera writes to a timestamped file under FILE_SAVEPATH. Both paths feed the system crop
 * (request 0), which writes a square image to another timestamped file. The crop result is
 * thumbnailed, stored in the user as base64 and shown rounded. Submit validates the fields and
 * calls appContext.UserRegister on a worker thread. mHandler shows the outcome in the loading
 * dialog via showResult, which posts a delayed message 2 seconds later. On success that message
 * saves the user locally, sets result 100 and finishes, which the login screen listens for.
 */
package shiyan.gira.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.beans.User;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.FileUtils;
import shiyan.gira.android.utils.ImageUtils;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.LoadingDialog;

public class UserRegisterActivity extends BaseActivity {
    /**
     * Crop output width and height in pixels, requested at a 1:1 aspect.
     */
    private static final int CROP              = 200;
    private static final String FILE_SAVEPATH   = "/mnt/sdcard/gira/data//portrait/";
    private Bitmap protraitBitmap;
    /**
     * Path of the latest temp image file. It is overwritten by both temp-file methods and read
     * back when the crop returns.
     */
    private String protraitPath;
    private File protraitFile;
    private LoadingDialog loading;
    /**
     * Camera output location, reused as the crop source after a photo is taken.
     */
    private Uri origUri;
    private Uri cropUri;

    private EditText phoneTxt,pwd1Txt,pwd2Txt,nameTxt,inviteCodeTxt;
    private RadioGroup sexRG;
    private ImageView portrait;
    /**
     * Single User filled in by the sex listener, checkUserInfo and the crop result. Sex is only
     * written when the radio selection changes.
     */
    private User user=new User();
    /**
     * Set true when a request is sent and reset to false on a failure outcome.
     */
    private boolean postFlag=false;
    private AppContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        appContext = (AppContext) getApplication();
        initView();
        loading=new LoadingDialog(this,true);
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText("注册");
        portrait=(ImageView)findViewById(R.id.register_portrait);
        portrait.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                CharSequence[] items = { "本地图片","拍照" };
                imageChooseItem(items);
            }
        });
        phoneTxt=(EditText)findViewById(R.id.register_user);
        pwd1Txt=(EditText)findViewById(R.id.register_password);
        pwd2Txt=(EditText)findViewById(R.id.register_repassword);
        nameTxt=(EditText)findViewById(R.id.register_nickname);
        sexRG=(RadioGroup)findViewById(R.id.sex_rg);
        inviteCodeTxt=(EditText)findViewById(R.id.edit_invitation_code);
        sexRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // btn_0 maps to sex 0; any other checked button maps to 1.
                if(checkedId==R.id.btn_0)
                    user.setSex(0);
                else
                    user.setSex(1);
            }
        });
    }
    /**
     * Builds the crop output file and returns its Uri, or null after a toast when external storage
     * is not mounted. The extension follows the source image and falls back to jpg. For example, a
     * source "a.png" gives osc_crop_<timestamp>.png.
     */
    private Uri getUploadTempFile(Uri uri){
        File savedir ;
        String thePath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            savedir = new File(FILE_SAVEPATH);
            if (!savedir.exists()) { savedir.mkdirs(); }
        }else{
            UIHelper.ToastMessage(this, "无法保存上传的头像，请检查SD卡是否挂载");
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The direct path from a non-standard Uri is tried first; if it is empty, the path is
        // resolved through the content provider instead.
        thePath = ImageUtils.getAbsolutePathFromNoStandardUri(uri);
        if(StringUtils.isEmpty(thePath)){
            thePath = ImageUtils.getAbsoluteImagePath(this, uri);
        }
        String ext = FileUtils.getFileFormat(thePath);
        ext = StringUtils.isEmpty(ext)?"jpg":ext;
        String cropFileName = "osc_crop_" + timeStamp + "." + ext;
        protraitPath = FILE_SAVEPATH + cropFileName;
        protraitFile = new File(protraitPath);
        cropUri = Uri.fromFile(protraitFile);
        return this.cropUri;
    }

    /**
     * Camera output file, always .jpg. It also sets origUri so the crop step reads the same file
     * the camera wrote.
     */
    private Uri getCameraTempFile() {
        File savedir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            savedir = new File(FILE_SAVEPATH);
            if (!savedir.exists()) { savedir.mkdirs(); }
        }else{
            UIHelper.ToastMessage(this, "无法保存上传的头像，请检查SD卡是否挂载");
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String cropFileName = "osc_camera_" + timeStamp + ".jpg";
        protraitPath = FILE_SAVEPATH + cropFileName;
        protraitFile = new File(protraitPath);
        cropUri = Uri.fromFile(protraitFile);
        this.origUri = this.cropUri;
        return this.cropUri;
    }

    public void imageChooseItem(CharSequence[] items) {
        AlertDialog imageDialog = new AlertDialog.Builder(this).setTitle("上传头像").setIcon(android.R.drawable.btn_star)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The index follows the items array: 0 is the local picture, 1 is the
                        // camera.
                        if (item == 0) {
                            startImagePick();
                        } else if (item == 1) {
                            startActionCamera();
                        }
                    }
                }).create();
        imageDialog.show();
    }

    private void startImagePick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择图片"),
                2);
    }

    private void startActionCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.getCameraTempFile());
        // If storage is not mounted, the output extra is null.
        startActivityForResult(intent, 1);
    }

    private void startActionCrop(Uri data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        // Calling getUploadTempFile here repoints protraitPath, so request 0 later reads the
        // cropped file, not the original.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.getUploadTempFile(data));
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP);
        intent.putExtra("outputY", CROP);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        startActivityForResult(intent, 0);
    }

    /**
     * Message codes: 1 is a server Result, -1 is a thrown exception, and 2 is the delayed close
     * posted by showResult.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what) {
                case 1:
                    AppContext.Result rsp = (AppContext.Result)msg.obj;
                    // Code 0 counts as failure: arg1 0 later only dismisses the dialog. Any other
                    // code passes arg1 1, which ends the activity.
                    if(rsp.getCode()==0){
                        showResult(rsp.getMessage(), 0);
                        postFlag=false;
                    }
                    else
                        showResult(rsp.getMessage(), 1);
                    break;
                case 2:
                    loading.dismiss();
                    // A local save failure is only logged, so a registered user still leaves this
                    // screen.
                    if(msg.arg1==1){
                        try{
                            appContext.saveRegisterUser(new DBManager(UserRegisterActivity.this).openInnerDatabase(), user);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        // Result 100 tells the login screen to reload the last saved user.
                        setResult(100);
                        finish();
                    }
                    break;
                case -1:
                    showResult("注册失败，请稍候重试！", 0);
                    postFlag=false;
                    break;
            }
        }
    };

    /**
     * Reuses or recreates the dialog and shows the text. After 2000 ms it posts what 2, whose arg1
     * decides between dismissing only (0) and finishing (1).
     */
    private void showResult(String rsp,int arg1){
        if(loading==null)
            loading=new LoadingDialog(this,true);
        loading.setLoadText(rsp);
        if(!loading.isShowing()) loading.show();
        Message msg=new Message();
        msg.what=2;
        msg.arg1=arg1;
        mHandler.sendMessageDelayed(msg,2000);
    }
    private void postUser(final Handler handler,final User us) {
        postFlag=true;
        loading.setLoadText("正在发送请求。。。");
        loading.show();
        new Thread(){
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    AppContext.Result res = appContext.UserRegister(us);
                    msg.what = 1;
                    msg.obj = res;
                } catch (Exception e) {
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }

        }.start();
    }
    /**
     * Checks run in order: phone, nickname, password, confirmation. The first failure toasts,
     * focuses its field and returns false. Phone and nickname are written into user before the
     * later checks, so a failed attempt can leave them set.
     */
    private boolean checkUserInfo(){
        boolean flag=false;
        if(!StringUtils.isPhoneNumberValid(phoneTxt.getText().toString().trim())){
            UIHelper.ToastMessage(this, "用户名填写有误!");
            phoneTxt.requestFocus();
            return flag;
        }
        user.setPhone(phoneTxt.getText().toString().trim());
        if(StringUtils.isEmpty(nameTxt.getText().toString().trim())){
            UIHelper.ToastMessage(this, "请填写昵称！");
            nameTxt.requestFocus();
            return flag;
        }
        user.setNickname(nameTxt.getText().toString().trim());
        if(StringUtils.isEmpty(pwd1Txt.getText().toString())){
            UIHelper.ToastMessage(this, "请填写密码！");
            pwd1Txt.requestFocus();
            return flag;
        }
        if(StringUtils.isEmpty(pwd2Txt.getText().toString())){
            UIHelper.ToastMessage(this, "请确认密码！");
            pwd2Txt.requestFocus();
            return flag;
        }else if(!pwd1Txt.getText().toString().equalsIgnoreCase(pwd2Txt.getText().toString())){
            UIHelper.ToastMessage(this, "两次填写的密码不一致！");
            pwd2Txt.requestFocus();
            return flag;
        }else{
            user.setPassword(pwd1Txt.getText().toString());
            flag=true;
        }
        // The invite code is stored untrimmed, and only when the field is non-empty.
        if(!StringUtils.isEmpty(inviteCodeTxt.getText().toString()))
            user.setShare_code(inviteCodeTxt.getText().toString());
        return flag;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks, photos and crops are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    startActionCrop(data.getData());// 选图后裁剪
                    break;
                case 1:
                    startActionCrop(origUri);// 拍照后裁剪
                    break;
                case 0:
                    // The cropped file is loaded as a 150x150 thumbnail. It is stored as base64
                    // for upload and shown with a corner radius of 100.
                    protraitBitmap = ImageUtils.loadImgThumbnail(protraitPath, 150, 150);
                    user.setAvatar(ImageUtils.bitmapToBase64(protraitBitmap));
                    portrait.setImageBitmap(ImageUtils.getRoundedCornerBitmap(protraitBitmap, 100));
                    break;
            }
        }
    }

    public void submit(View v){
        if(checkUserInfo())
            postUser(mHandler,user);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking, paired with onPause.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
