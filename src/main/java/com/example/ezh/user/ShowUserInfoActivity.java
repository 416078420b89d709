/*
 * Shows a user's profile, either the user passed in the "user" intent extra or, failing that, the
 * logged-in user stored under "cg_user", by filling a fixed list of views from that user object.
 * The viewer can change the avatar and bind an email or phone only on their own profile, which is
 * checked by comparing ids. After binding, getUserInfo logs in again on a pool thread and posts
 * message 100 so the handler rebinds on the main thread. A new avatar is cropped, saved to a cache
 * file, shown, and uploaded from the one-slot files array.
 */
package com.example.ezh.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.example.ezh.BindEMailActivity;
import com.example.ezh.BindPhoneActivity;
import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.SelectImage;
import com.example.ezh.Utils.BitmapUtil;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.MySimpleAdapterObject;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.entity.CgUser;
import com.example.ezh.ui.RoundImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ShowUserInfoActivity extends MyActivity {

    /**
     * Has one slot, set to the cached avatar file just before uploadpic reads it from a worker
     * thread.
     */
    private File[] files;
    private Context self;
    /**
     * The URI of the image returned by SelectImage; being static, it is shared by every instance
     * of this activity.
     */
    private static Uri imageUri;
    /**
     * The views bindData fills, built in initView; a field only appears on screen if its view is
     * added there.
     */
    private ArrayList<View> views;
    private CgUser user;
    private RoundImageView show_user_info_image;
    private Handler handler;

    private void initHandler(){
        // Created with no Looper argument inside onCreate, so it runs on the main thread; message
        // 100 from getUserInfo's worker triggers bindData there.
        handler = new Handler(){
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                switch (message.what) {
                    case 100: bindData();break;
                    default:break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSelfThis(this);
        files = new File[1];
        try {
            // A failed or wrongly typed extra is swallowed, leaving user null so the logged-in
            // user is used instead.
            user = (CgUser) getIntent().getSerializableExtra("user");
        } catch (Exception e1) {
        }
        if (user == null) {
            user = myApplication.getUser("cg_user");
        }
        initHandler();
        // The layout must be set before initView, because findViewById needs it, and initView must
        // run before bindData, which reads views.
        setContentView(R.layout.activity_show_user_info);
        self = this;
        initView();
        bindData();
    }

    private void bindData(){
        try {
            // The user, the view list and the prefix "data." go to the binder; any exception is
            // only printed, so the views keep their previous contents.
            new SimpleAdapterUtil().bindViewByTagAutoHideNull(this, user,
                    views, "data.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        show_user_info_image = (RoundImageView) findViewById(R.id.show_user_info_image);
        // The avatar loads only when the logo URL is non-empty; a failure leaves the layout's
        // default image.
        if(user != null && user.getHeadImageUrlLOGO() != null && user.getHeadImageUrlLOGO().length()>0) {
            try {
                MySimpleAdapterObject ms = new MySimpleAdapterObject();
                ms.bindImageView(this, user.getHeadImageUrlLOGO(), show_user_info_image);
            }catch (Exception e){

            }
        }
        views = new ArrayList<View>();
        views.add(findViewById(R.id.show_user_info_birthday));
        views.add(findViewById(R.id.show_user_info_class_name));
        views.add(findViewById(R.id.show_user_info_EMail));
        views.add(findViewById(R.id.show_user_info_hometown));
        views.add(findViewById(R.id.show_user_info_idcard));
        views.add(findViewById(R.id.show_user_info_name));
        views.add(findViewById(R.id.show_user_info_phone));
        views.add(findViewById(R.id.show_user_info_school_grade));
        views.add(findViewById(R.id.show_user_info_school_major));
        views.add(findViewById(R.id.show_user_info_school_number));
        views.add(findViewById(R.id.show_user_info_sex));
        views.add(findViewById(R.id.show_user_info_schoolName));
        views.add(findViewById(R.id.show_user_info_schoolMajor));
        views.add(findViewById(R.id.show_user_info_schoolTime));
    }

    public void selectImage(View view) {
        // Only the owner of the profile can pick an image; the request asks for a 1:1 crop at 200
        // by 200 pixels and uses the select-image layout id as its request code.
        if(user.getId().equals(myApplication.getUser("cg_user").getId())) {
            startActivityForResult(new Intent(self, SelectImage.class)
                    .putExtra("aspectX", 1)
                    // 裁剪框比例
                    .putExtra("aspectY", 1)
                    // 输出图片大小
                    .putExtra("outputX", 200)
                    .putExtra("outputY", 200), R.layout.layout_select_image_menu);
        }
    }

    private void getUserInfo(){
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
            @Override
            public void run() {
                // Logs in again to fetch fresh user data. The stored password is decrypted with
                // the storage key; if that throws, the stored value is sent as it is. It is then
                // encrypted with the request key and signed together with the account.
                try {
                    //登录
                    String path = "http://203.0.113.10:80/ezhServer/main/login.app";
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("account", myApplication.getUser("cg_user").getAccount());
                    String pw = myApplication.getUser("cg_user").getPassword();
                    try {
                        pw = DesUtil.decryptRandom(pw, "00001111");
                    }catch (Exception e){}
                    params.put("password", DesUtil.encryptRandom(pw, "321cvcxa"));
                    params.put("sign", Signature.getSignatureByDES(params));
                    String str = new HTTPUtil(ShowUserInfoActivity.this)
                            .sendPOSTRequestAutoSession(path,
                                    params, "utf-8");
                    if (str != null && str.length() >= 1) {
                        CgUser u = gson.fromJson(str, CgUser.class);
                        // The plain password is encrypted again with the storage key, so the saved
                        // user keeps the same form that the next decryption expects.
                        u.setPassword(DesUtil.encryptRandom(pw, "00001111"));
                        user = u;
                        myApplication.setUser(u);
                        // user is replaced on this worker thread, but rebinding goes through the
                        // handler because views may only be touched on the main thread.
                        handler.sendEmptyMessage(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing happens for another user's profile. Result code 1 refreshes the user from the
        // server, and a result code equal to the select-image layout id carries the chosen image's
        // URI in the "path" extra.
        if(user.getId().equals(myApplication.getUser("cg_user").getId())) {
            switch (resultCode) {
                case 1: getUserInfo(); break;
                default:
                    break;
            }

            switch (resultCode) {
                case R.layout.layout_select_image_menu:
                    imageUri = data.getParcelableExtra("path");
                    if (imageUri != null && data != null) {
                        Bitmap bitmap = null;
                        Bitmap pic = decodeUriAsBitmap(imageUri);
                        // An image that cannot be decoded ends the handling, so nothing is shown,
                        // saved or uploaded.
                        if (pic == null) break;
                        bitmap = Bitmap.createBitmap(pic);
                        // Always the same cache file, so each new avatar overwrites the previous
                        // one; the bitmap is scaled to 200 by 200 and written as JPEG at quality
                        // 100.
                        File file = new File(self.getCacheDir().getPath()
                                + "/mylogo.jpg");
                        BufferedOutputStream bos = null;
                        try {
                            bos = new BufferedOutputStream(
                                    new FileOutputStream(file));
                            bitmap = BitmapUtil
                                    .zoomImage(bitmap, 200, 200);
                            bitmap.compress(Bitmap.CompressFormat.JPEG,
                                    100, bos);// 把数据写入文件
                            bos.flush();
                            bos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (bos != null) {
                                try {
                                    bos.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                        // The scaled bitmap is shown right away, before the upload finishes.
                        show_user_info_image.setImageBitmap(bitmap);
                        files[0] = new File(self.getCacheDir().getPath()
                                + "/mylogo.jpg");
                        uploadpic();
                    }
                    break;
            }
        }
    }



    // 上传头像
    private void uploadpic() {
        // Uploads files under the form field "file", with the account and password encrypted again
        // for the request. Unlike getUserInfo, a failed decryption aborts the whole upload, and
        // the error is only printed.
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String path = "http://203.0.113.10:80/ezhServer/upload/uploadLogo.app";
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("account", myApplication.getUser("cg_user").getAccount());
                    params.put("password",
                            DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
                    if (files != null) {
                        String str = new HTTPUtil(self)
                                .toUploadFile(files, new String[]{"file"}, path,
                                        params, myApplication.getSessionId());
                        // The server's reply string becomes the stored user's head image URL.
                        myApplication.getUser("cg_user").setHeadImageUrl(str);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));

    }



    public void gotoBindEMail(View view){
        if(user.getId().equals(myApplication.getUser("cg_user").getId())) {
            Intent intent = new Intent(this, BindEMailActivity.class);
            // Request code 1 is passed here, while onActivityResult refreshes on result code 1.
            startActivityForResult(intent, 1);
        }
    }

    public void gotoBindPhone(View view){
        if(user.getId().equals(myApplication.getUser("cg_user").getId())) {
            startActivityForResult(new Intent(this,BindPhoneActivity.class),1);
        }
    }

    /**
     * 将 Uri 转换为 Bitmap 对象
     */
    public Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            // Any failure to open or read the stream returns null; BitmapFactory also returns null
            // for data it cannot decode.
            InputStream in = self.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    public void callPhone(View view){
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is needed.
        Intent in=new Intent(Intent.ACTION_DIAL);
        Uri data=Uri.parse("tel:"+user.getPhone());
        in.setData(data);
        startActivity(in);
    }
}
