/*
 * Runs the launch screen: it plays a splash animation, reads the app's version name, and after a
 * 2-second delay starts two worker threads, one fetching a session id and one asking the server
 * whether an update exists. Workers report back through mUihHandler, which runs on the main
 * thread. A version-check result with status "2" and a download block opens the update dialog. Any
 * other result goes to getMainActivity, which opens MainActivity and, if credentials are stored in
 * the "rzlogin" preferences, logs in on a worker and finishes this screen afterwards. An accepted
 * update downloads the APK, checks its package name and signatures against the running app, then
 * opens the installer.
 */
package org.talrorio.ruanzhuang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.talrorio.ruanzhuang.widget.CommonProgressDialog;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {
    private ImageView splash_loading_item;
    private Handler mHandler;
    private ProgressDialog pDialog;
    AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
    /**
     * Preferences file that getMainActivity reads the "username", "password" and "uname" keys
     * from.
     */
    private final String FILENAME = "rzlogin";
    private SharedPreferences share = null;
    /**
     * Version name parsed as a float, for example "2.1" becomes 2.1f and is sent as
     * "&version=2.1"; it stays 0 when the name cannot be parsed, such as "1.2.3".
     */
    private float Dversion = 0;
    /**
     * Set from the update response's download.app_path and appended to the download base URL in
     * downLoadApk.
     */
    private String appPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened before anything else because getMainActivity reads it later from handler
        // callbacks.
        share = getSharedPreferences(FILENAME, MODE_PRIVATE);
        View view = View.inflate(this, R.layout.activity_welcome, null);
        setContentView(view);
        splash_loading_item = (ImageView) findViewById(R.id.splash_loading_item);
        palyAnima(splash_loading_item);

        Log.i("wei.lan", "\n**************************");
        Log.i("wei.lan", "* welcom to mall");
        Log.i("wei.lan", "**************************\n");

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("正在进入,请稍候...");

        // A NumberFormatException is caught here, so the version check still runs and sends 0.
        try {
            Dversion = Float.parseFloat(getVersionName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        getMain();

    }

    private void getMain() {
        // 延迟2秒执行
        mHandler = new Handler();
        // The 2000 ms delay matches the animation duration set in palyAnima. The two workers
        // started here run in parallel with no order between them.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CheckVersion();
                getSessionID();
            }
        }, 2000);
    }

    /**
     * Created at field initialisation on the main thread, so handleMessage runs there and worker
     * threads can post results to it. Only what values 1, 2 and 7 have a case; any other value,
     * such as 3 from getSessionID or 0 from downLoadApk, reaches no case and is ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler mUihHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    getMainActivity();
                    break;
                // Posted by autoStart after its login attempt, whether or not it succeeded.
                // MainActivity is already started by then, so this step only broadcasts and closes
                // the welcome screen.
                case 2:
                    sendMessageLogin();
                    finish();
                    break;
                // Result of CheckVersion. A null map, a missing "status" or any status other than
                // "2" without a download block all fall back to getMainActivity.
                case 7:
                    if (msg.obj != null) {
                        HashMap<String, Object> maps = (HashMap<String, Object>) msg.obj;
                        String status;
                        if (maps.containsKey("status")) {
                            status = maps.get("status").toString().trim();
                            Log.d("wei.lan", "===== status " + status);
                            // For example, status "2" with a download map opens the update dialog,
                            // while status "1" goes straight on to getMainActivity.
                            if (status.equals("2") && maps.containsKey("download")) {
                                if (pDialog.isShowing()){
                                    pDialog.dismiss();
                                }
                                // The cast holds because CheckVersion stores the download block as
                                // a HashMap<String, String>.
                                HashMap<String, String> map = (HashMap<String, String>) maps
                                        .get("download");
                                appPath = map.get("app_path");
                                showUpdataDialog();
                            } else {
                                getMainActivity();
                            }
                        } else {
                            getMainActivity();
                        }
                    } else {
                        getMainActivity();
                    }
                    break;
            }

        }
    };

    /**
     * Posts message 1 from a worker thread, which leads to getMainActivity on the main thread.
     */
    private void getLocalPoint() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                Message msg = mUihHandler.obtainMessage(1);
                msg.sendToTarget();
                Looper.myLooper().quit();
                Looper.loop();// 必须
            }
        }).start();
    }

    /**
     * "0" is the default when a key is absent, so it marks "no stored credential". Auto-login is
     * skipped only when both username and password are missing. Without credentials, this screen
     * finishes at once. With credentials, it finishes later, when autoStart posts message 2.
     */
    protected void getMainActivity() {
        String uName = share.getString("username", "0");
        String uPwd = share.getString("password", "0");
        String username = share.getString("uname", "0");
        if ("0".equals(uName) && "0".equals(uPwd)) {
            initMainActivity();
            finish();
        } else {
           autoStart(uName,uPwd,username);
            initMainActivity();
        }
        try {
            //获取系统版本号
            AppData.glob.setVersion(getVersionName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("rawtypes")
    private void initMainActivity() {
        Intent backIntent = new Intent(WelcomeActivity.this, MainActivity.class);
        // 显示切换
        startActivity(backIntent);
    }


    /**
     * Overrides whatever duration the resource gives with 2000 ms, so the animation lasts as long
     * as the delay in getMain.
     */
    private void palyAnima(View target) {
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.splash_loading);
        animation.setDuration(2000);
        target.setAnimation(animation);
    }

    /**
     * Returns the versionName of this app's own package. No extra flags are requested.
     */
    private String getVersionName() throws Exception {
        //获取包管理器

        PackageManager packageManager = getPackageManager();

        //获取包信息

        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);

        //返回版本号
        return packInfo.versionName;

    }

    /**
     * Stores the fetched id in AppData.sessionid before posting it as message 3, so readers of
     * AppData see it even though the handler ignores that message.
     */
    private void getSessionID() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                AppData.sessionid = PostUtil.getSessionId();
                Log.i("wei.lan", "=======sessionid for mall received");
                Message msg = mUihHandler.obtainMessage(3);
                msg.obj = AppData.sessionid;
                msg.sendToTarget();
                Looper.myLooper().quit();
                Looper.loop();// 必须
            }
        }).start();
    }


    /**
     * Reached from CheckVersion when the server gives no usable response. It closes pDialog if it
     * is showing, opens LoginActivity and closes this screen.
     */
    public void goLoginActivity() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Posts credentials to URL index 0 on a worker thread. Only the username is passed through
     * encodeFormValue; the password is appended as stored. Message 2 is posted at the end in every
     * case that reaches it, including after a caught JSONException or NullPointerException.
     */
    public void autoStart(final String uName,final String uPwd,final String username) {
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                try {
                    String realUrl = GetRealURL.getRealUrl(AppData.glob, 0);
                    String params = "";
                    params = "&username=" + SheJiActivity.encodeFormValue(uName) + "&password="
                            + uPwd;
                    String str = PostUtil.sendPost(realUrl, params);
                    if (StringUtils.isNotBlank(str)) {
                        // A reply of 20 characters or fewer is treated as a failed login without
                        // parsing. For example, a 5-character error text is only logged.
                        if (str.length() <= 20) {
                            Log.d("wei.lan", "login fail!");
                        } else {
                            JSONObject json = new JSONObject(str);
                            // A "message" key counts as success. The token fields on LoginActivity
                            // are assigned before "user_id" is read. If user_id is absent,
                            // getString throws, so those fields stay set while AppData.glob's uid
                            // and tokens are not.
                            if (json.has("message")) {
                                String oauth_token_secret = json
                                        .getString("oauth_token_secret");
                                String oauth_token = json.getString("oauth_token");
                                LoginActivity.OAUTH_token = oauth_token;
                                LoginActivity.OAUTH_token_secret = oauth_token_secret;
                                String uid = json.getString("user_id");
                                AppData.glob.setUid(uid);  //全局变量:用户ID，用户名等信息
                                AppData.glob.setOauth_token(oauth_token); //全局变量:token信息
                                AppData.glob.setOauth_token_secret(oauth_token_secret);
                                // The display name comes from the separate "uname" preference, not
                                // from the login username.
                                AppData.glob.setUserName(username);
                            } else {
                                Log.d("wei.lan", "login fail~! ");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException er) {
                    er.printStackTrace();
                }
                Log.i("wei.lan", "entered to sent auto");
                Message msg = mUihHandler.obtainMessage(2);
                msg.sendToTarget();
                Looper.myLooper().quit();
                Looper.loop();// 必须
            }
        }).start();
    }

    /**
     * Sends a broadcast with this action and an empty bundle through AppData.glob, so any matching
     * receiver can refresh after the login attempt.
     */
    private void sendMessageLogin() {
        Intent intent = new Intent("net.loonggg.fragment.LeftFragment");
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        AppData.glob.sendBroadcast(intent);
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }
    /**
     * Posts the parsed version to URL index 501. A null, empty or literal "null" reply shows a
     * network toast and goes to the login screen. Any other reply is parsed into a map and posted
     * as message 7.
     */
    public void CheckVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                String realUrl = GetRealURL.getRealUrl(AppData.glob, 501);
                String params = "";
                params = "&version=" + Dversion;
                String str = PostUtil.sendPost(realUrl, params);
                Log.d("wei.lan", "received response@@@" + str);
                HashMap<String, Object> maps = new HashMap<String, Object>();
                // The literal text "null" from the server is treated the same as no reply.
                if (str != null && str.length() > 0 && !str.equals("null")) {
                    Message mesg = Message.obtain();
                    if (str != null) {
                        try {
                            JSONObject info = new JSONObject(str);
                            if (info.has("status")) {
                                maps.put("status", info.getString("status"));
                            }
                            if (info.has("message")) {
                                maps.put("message", info.getString("message"));
                            }

                            // Copies only the known keys of the download object, so a key the
                            // server leaves out is simply missing from the map.
                            if (info.has("download")) {
                                JSONObject dload = info
                                        .getJSONObject("download");
                                HashMap<String, String> map = new HashMap<String, String>();
                                if (dload.has("app_id")) {
                                    map.put("app_id", dload.getString("app_id"));
                                }
                                if (dload.has("app_type")) {
                                    map.put("app_type",
                                            dload.getString("app_type"));
                                }
                                if (dload.has("app_name")) {
                                    map.put("app_name",
                                            dload.getString("app_name"));
                                }
                                if (dload.has("app_version")) {
                                    map.put("app_version",
                                            dload.getString("app_version"));
                                }
                                if (dload.has("app_path")) {
                                    map.put("app_path",
                                            dload.getString("app_path"));
                                }
                                if (dload.has("add_time")) {
                                    map.put("add_time",
                                            dload.getString("add_time"));
                                }
                                if (dload.has("status")) {
                                    map.put("status",
                                            dload.getString("status"));
                                }
                                maps.put("download", map);

                            }
                        } catch (JSONException e) {
                            Log.e("wei.lan",
                                    "WelcomeActivity CheckVersion ", e);
                        }
                        mesg.obj = maps;
                        mesg.what = 7;
                        mUihHandler.sendMessage(mesg);
                    } else {
                        Log.d("wei.lan", "====== check version str is null====");
                    }
                } else {
                    // A Toast must be shown from the main thread, so it is posted there from this
                    // worker.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(WelcomeActivity.this, "请确认网络连接", Toast.LENGTH_LONG).show();
                        }
                    });
                    goLoginActivity();
                }
                Looper.myLooper().quit();
                Looper.loop();// 必须

            }
        }).start();
    }

    /**
     * 弹出Dialog
     */
    protected void showUpdataDialog() {
        // "OK" starts downLoadApk, and "Cancel" continues into getMainActivity without updating.
        AlertDialog.Builder builer = new AlertDialog.Builder(this);
        builer.setTitle("版本升级");
        builer.setMessage("已检测到最新版本，请您下载更新");
        // 当点确定按钮时从服务器上下载
        builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                downLoadApk();

            }
        });

        // 当点取消按钮时进行登录
        builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getMainActivity();
            }
        });
        AlertDialog dialog = builer.create();
        dialog.show();
    }

    /**
     * 从服务器中下载APK
     */
    protected void downLoadApk() {
        // Horizontal style so the download can report byte progress against setMax.
        final CommonProgressDialog pd = new CommonProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.show();
        pd.setCanceledOnTouchOutside(false);
        // Dismissal happens both after a successful install launch and in the catch block. Either
        // way the app continues into getMainActivity.
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                getMainActivity();
            }
        });
        new Thread() {
            @Override
            public void run() {
                try {
                    // 从服务器获取一个apk文件
                    String url = "http://update-host.example/" + appPath;
                    Log.d("wei.lan", "========== " + url);

                    File file = getFileFromServer(url, pd);
                    sleep(2000);
                    // The downloaded package must have this app's package name and the same
                    // signatures as the installed copy. On a mismatch the file is deleted and the
                    // exception is handled by the catch below like any download failure.
                    if (!matchesInstalledPackage(file)) {
                        file.delete();
                        throw new SecurityException("downloaded package does not match installed package");
                    }
                    installApk(file);
                    // 结束掉进度条对话框
                    pd.dismiss();
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = 0;
                    mUihHandler.sendMessage(msg);
                    e.printStackTrace();
                    // 下载或校验失败也关闭进度条，onDismiss 继续进入主界面
                    pd.dismiss();
                }
            }
        }.start();
    }

    /**
     * Returns false when the archive cannot be parsed, carries no signatures, or names another
     * package. Otherwise Arrays.equals compares the two signature arrays element by element in
     * order. For example, a single matching signature on each side gives true.
     */
    private boolean matchesInstalledPackage(File file) throws PackageManager.NameNotFoundException {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        // A NameNotFoundException from this lookup propagates through the throws clause to the
        // catch in downLoadApk.
        PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
    }

    protected void installApk(File file) {
        // 通过Intent安装APK文件
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Uses a 5000 ms connect timeout; no read timeout is set. setMax receives the Content-Length,
     * which is -1 when the server omits it. The file always goes to "updata.apk" in the app's
     * files directory, replacing any earlier download.
     */
    public static File getFileFromServer(String path, CommonProgressDialog pd)
            throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        // 获取到文件的大小
        pd.setMax(conn.getContentLength());
        InputStream is = conn.getInputStream();
        // 存在应用自己的目录里，别的应用改不了校验后的文件
        File file = new File(pd.getContext().getFilesDir(),
                "updata.apk");
        Log.i("wei.lan", "apk :" + file);
        FileOutputStream fos = new FileOutputStream(file);
        BufferedInputStream bis = new BufferedInputStream(is);
        byte[] buffer = new byte[1024];
        int len;
        int total = 0;
        // Progress is cumulative. For example, a 3000-byte body read in full 1024-byte chunks
        // reports 1024, 2048 and then 3000.
        while ((len = bis.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
            total += len;
            // 获取当前下载量
            pd.setProgress(total);
        }
        fos.close();
        bis.close();
        is.close();
        // 安装器经 file:// URI 读取它
        file.setReadable(true, false);
        return file;

    }
}
