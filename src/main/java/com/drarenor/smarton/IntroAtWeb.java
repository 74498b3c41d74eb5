/*
 * Splash screen that takes the app from launch to its main screen. On API 23 and above it first
 * gets four runtime permissions, then startApp reads deep-link query parameters into the mw_
 * fields and checks the corp value and the network. It also waits on a background task until a
 * push token exists. On first launch the marketing and push consent dialogs come next, and both
 * lead to startLoading. startLoading checks the app version on a background thread, and if no
 * forced update is needed, goLoginAndMain tries auto-login, loads shared lists into the SHVar
 * singleton and uses mainHandler to route to AirOpenActivity. The steps share the SHVar singleton,
 * SharedPref values, the mw_ fields and the go_on flag.
 */
package com.drarenor.smarton;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.drarenor.common.DBManager;
import com.drarenor.common.DLog;
import com.drarenor.common.RecycleUtils;
import com.drarenor.common.SHPre;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;
import com.drarenor.data.BroadData;
import com.drarenor.data.DBData;
import com.drarenor.data.LoginData;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroAtWeb extends Activity implements View.OnTouchListener {

    public static String DEBUG_TAG = "IntroAtWeb_Activity";

    /**
     * Request code given to requestPermissions in checkPermission and matched in
     * onRequestPermissionsResult; it covers all four permissions requested together, not only
     * contacts.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;

    public final int REQ_3G = 0;

    /**
     * Replaced in startApp by a non-empty corp query parameter, then compared case-insensitively
     * against the accepted corp values there.
     */
    public String mw_corp = "y";
    /**
     * Selects the route in mainHandler case 0: goHome, goLive, goVod, or anything else for the
     * default screen.
     */
    public String mw_action = "";
    /**
     * Forwarded with mw_room_num to AirOpenActivity by goPlay; when both are empty, the plain
     * AirOpenActivity start is used instead.
     */
    public String mw_anal_id = "";
    public String mw_room_num = "";
    /**
     * Cleared in startApp when the corp value is not accepted; while false, the network check and
     * token wait are skipped.
     */
    public boolean sameSite = true;

    /**
     * Loaded from SharedPref in startApp with default X1 and set to YS by startLoading;
     * chk_AutoLogin checks it for J1 and the doLogin task checks it for X1.
     */
    private String nowPlaySite = "";

    /**
     * Reassigned by startApp, checkAppVersion and goLoginAndMain; the doLogin task reads
     * favourites through whichever instance was set last, and onDestroy closes that one.
     */
    private DBManager dbHelper;
    /**
     * Read from the database in startApp and passed to checkAppVersion, which asks the server for
     * a number and stores it in the database when this is null or empty.
     */
    private String own_num = "";

    /**
     * Filled from the package versionName in startApp; sent to the server and split into dotted
     * parts for comparison in checkAppVersion.
     */
    private String local_appversion = "";
    private TextView app_version;

    /**
     * This activity, used as the context for permission checks, permission requests and toasts.
     */
    private Activity m_Intro = null;

    ImageView introback = null;
    /**
     * Set to false by checkAppVersion when a forced update is needed; mainHandler only routes
     * onward while it is true.
     */
    boolean go_on = true;
    /**
     * Set at the start of startApp so onRestart repeats the permission check only if startup has
     * not begun yet.
     */
    boolean app_started = false;

    public IntroAtWeb() {
        super();
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.i("DEBUG_TAG", "OnCreate Intro At Web!!!!");
        setContentView(R.layout.intro);
        app_version = (TextView) findViewById(R.id.app_version);
        m_Intro = this;

        // Runtime permissions exist only from API 23 on; older versions grant them at install, so
        // startup proceeds directly.
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermission();
        }
        else{
            startApp();
        }
    }

    /**
     * Continues startup once permissions are settled; it runs at most once per check path because
     * app_started is set immediately and onRestart tests it.
     */
    private void startApp(){
        app_started = true;
        try {
            // If the package lookup fails, the text is not set and local_appversion stays empty.
            local_appversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            app_version.setText("Version "+ local_appversion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //DeepLink 처리
        try {
            // Without a deep link the block ends in the catch below, which only logs, so the mw_
            // fields keep their defaults.
            Uri request_url = getIntent().getData();
            if (!request_url.equals(null)) {
                DLog.i(DEBUG_TAG, "request_url : " + request_url.toString());
                DLog.i(DEBUG_TAG, "host : " + request_url.getHost());
                DLog.i(DEBUG_TAG, "query : " + request_url.getQuery());

                String param_corp = request_url.getQueryParameter("corp");
                String param_action = request_url.getQueryParameter("action");
                String param_anal_id = request_url.getQueryParameter("anal_id");
                String param_room_num = request_url.getQueryParameter("room_num");

                DLog.i(DEBUG_TAG, "param_corp : " + param_corp);
                DLog.i(DEBUG_TAG, "param_action : " + param_action);
                DLog.i(DEBUG_TAG, "param_anal_id : " + param_anal_id);
                DLog.i(DEBUG_TAG, "param_room_num : " + param_room_num);

                // Each field is replaced only by a present, non-empty parameter; for example
                // ?action=goLive&anal_id= sets mw_action to goLive and leaves mw_anal_id as it
                // was.
                if (request_url.getQueryParameter("corp") != null && !"".equals(request_url.getQueryParameter("corp"))) {
                    mw_corp = request_url.getQueryParameter("corp");
                }
                if (request_url.getQueryParameter("action") != null && !"".equals(request_url.getQueryParameter("action"))) {
                    mw_action = request_url.getQueryParameter("action");
                }
                if (request_url.getQueryParameter("anal_id") != null && !"".equals(request_url.getQueryParameter("anal_id"))) {
                    mw_anal_id = request_url.getQueryParameter("anal_id");
                }
                if (request_url.getQueryParameter("room_num") != null && !"".equals(request_url.getQueryParameter("room_num"))) {
                    mw_room_num = request_url.getQueryParameter("room_num");
                }
            }
        } catch (Exception ex) {
            DLog.i(DEBUG_TAG, "App Start Url request data is null");
            ex.printStackTrace();
        }
        // Initialize

        SHVar.get().setContext(this.getApplicationContext());
        // The singleton needs the application context set before initialization, and both run
        // before any other SHVar use below.
        SHVar.get().initialization();

        SHVar.get().AppRunning = true;

        // DB에서 OWN_NUM
        dbHelper = new DBManager(this);
        // The table helper runs on the writable database before select_ownNum reads the stored own
        // number.
        dbHelper.onCreate(dbHelper.getWritableDatabase());
        own_num = dbHelper.select_ownNum();
        dbHelper.close();

        // Falls back to X1 when no play site has been stored yet.
        nowPlaySite = SharedPref.getValue(this, this.getString(R.string.COMMON_VAL_SP_PLAY_SITE), "X1");

        // Both sides are lowercased, so X1, x1, EMONEY or emoney pass; any other corp shows a
        // non-cancelable dialog whose button finishes the activity through alertClick.
        if (!"x1".equals(mw_corp.toLowerCase())&&!"emoney".equals(mw_corp.toLowerCase())) {
            sameSite = false;
            new AlertDialog.Builder(this)
                    .setTitle("한빛 투자강좌")
                    .setMessage("가온 사이트에서\n이용 가능합니다.")
                    .setPositiveButton("확인", alertClick).setCancelable(false)
                    .show();
        }

        if (sameSite) {
            // chkInternet counts mobile or Wi-Fi as online; offline, the same kind of finishing
            // dialog ends startup.
            if (!chkInternet()) {
                new AlertDialog.Builder(this)
                        .setTitle("한빛 투자강좌")
                        .setMessage("인터넷 연결 확인 후 다시 실행하시기 바랍니다.")
                        .setPositiveButton("확인", alertClick).setCancelable(false)
                        .show();
            } else {
                //파베 토큰 재확인!
                String token = FirebaseInstanceId.getInstance().getToken();
                DLog.d("[IntroAtWeb]", "token 1 : "+token);

                SharedPref.put(IntroAtWeb.this, getString(R.string.COMMON_VAL_SP_REG_ID), token);
                LoginData loginData = new LoginData();
                loginData.corpName = "x1";
                // Configuration URLs are set on the singleton before any background work starts.
                SHVar.get().setConfigUrl(this);
                // The token-polling task decides in onPostExecute whether to show the consent
                // dialogs or go straight to startLoading.
                new asyncTask2().execute();
            }
            DLog.i(DEBUG_TAG, "onCreate end ☆★☆★");
        }
    }

    /**
     * Starts the app only when all four permissions are already granted; otherwise it asks for all
     * four together and onRequestPermissionsResult continues.
     */
    public void checkPermission(){
        DLog.e(" check", "check permission");
        if(ContextCompat.checkSelfPermission(m_Intro, Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(m_Intro, android.Manifest.permission.CALL_PHONE)== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(m_Intro, android.Manifest.permission.GET_ACCOUNTS)== PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(m_Intro, Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)
        {
            startApp();
        }
        else
        {
            String[] permissions = new String[] {android.Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(m_Intro, permissions, MY_PERMISSIONS_REQUEST_READ_CONTACTS);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == MY_PERMISSIONS_REQUEST_READ_CONTACTS){
            // An empty result array does nothing here; the next onRestart repeats the check while
            // app_started is false.
            if(grantResults.length > 0){

                for(int i=0; i<grantResults.length;i++) {
                    // One denial is enough to stop: toast, offer the settings screen and return
                    // without starting.
                    if (grantResults[i]==PackageManager.PERMISSION_DENIED){

                        Toast.makeText(m_Intro, "권한을 허용해주세요", Toast.LENGTH_LONG).show();
                        showSettingsDialog();
                        return;
                    }
                }
                startApp();

            }
        }
    }

    /**
     * The positive button opens this app's system settings page; the negative button shows a toast
     * and finishes the activity.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(IntroAtWeb.this);
        builder.setTitle("권한 설정");
        builder.setMessage("앱을 사용하기 위해 권한이 필요합니다.\r\n거부하신 권한을 허용 하시겠습니까?\n(애플리케이션정보->권한->\n마이크,전화,주소록 허용필요)");
        builder.setPositiveButton("권한설정", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openSettings();
            }
        });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(m_Intro, "권한을 허용해주세요", Toast.LENGTH_LONG).show();
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }
    @Override
    protected void onRestart(){
        super.onRestart();
        if (!app_started) {
            checkPermission();
        }
    }
    /**
     * Opens the system details page for this package; the return is picked up by onRestart.
     */
    private void openSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    /**
     * Stores YS as the play site, records a login row flagged Y, clears appInit and then starts
     * the background version check.
     */
    public void startLoading() {
        nowPlaySite = "YS";
        SharedPref.put(this, getString(R.string.COMMON_VAL_SP_PLAY_SITE), nowPlaySite);

        DBManager mDb = new DBManager(getApplicationContext());
        String OLD_LOGIN_ACCNT_ID = "";

        try {
            // Only the first column of the first row is read; an empty cursor leaves the id blank,
            // and a placeholder tmp row is then inserted instead of updated.
            Cursor cur = mDb.select_loginInfo();
            if (cur.moveToFirst()) {
                OLD_LOGIN_ACCNT_ID = cur.getString(0);
            }
            cur.close();
            if (OLD_LOGIN_ACCNT_ID.equals("") || OLD_LOGIN_ACCNT_ID.equals(null)) {
                DLog.i(DEBUG_TAG, "insert_loginInfo");

                String tmpString = "tmp";
                mDb.insert_loginInfo(tmpString, "Y", tmpString);
            } else {
                DLog.i(DEBUG_TAG, "update_loginInfo");
                // An existing row gets the current account id, the Y flag and the stored push
                // registration id; a zero row count is only logged.
                long AffectedRowCnt = mDb.update_loginInfo(SHVar.get().myData.accnt_id, "Y", SharedPref.getValue(this, this.getString(R.string.COMMON_VAL_SP_REG_ID), ""));
                if (AffectedRowCnt > 0) {
                    DLog.i(DEBUG_TAG, "update_loginInfo success");
                } else {
                    DLog.i(DEBUG_TAG, "update_loginInfo fail");
                }
            }
            mDb.close();
        } catch (Exception e) {
            DLog.e(DEBUG_TAG, e.toString());
        }

        // Writing false here makes asyncTask2 skip the consent dialogs on later launches, because
        // it reads appInit with a default of true.
        SharedPref.put(this.getApplication(), "appInit", false);
        // Runs checkAppVersion off the UI thread, because it makes network calls; the result
        // returns in asyncTask.onPostExecute.
        new asyncTask().execute("checkAppVersion", own_num);
    }

    /**
     * Same insert-or-update on the login row as startLoading, but with the caller's Y or N flag
     * instead of a fixed Y.
     */
    private void updataDB(String val) {
        //Login_Info DB 업데이트 Y or N
        DBManager mDb = new DBManager(getApplicationContext());
        String OLD_LOGIN_ACCNT_ID = "";

        try {
            Cursor cur = mDb.select_loginInfo();
            if (cur.moveToFirst()) {
                OLD_LOGIN_ACCNT_ID = cur.getString(0);
            }
            cur.close();

            if (OLD_LOGIN_ACCNT_ID.equals("") || OLD_LOGIN_ACCNT_ID.equals(null)) {
                DLog.i(DEBUG_TAG, "insert_loginInfo");
                String tmpString = "tmp";
                mDb.insert_loginInfo(tmpString, val, tmpString);
            } else {
                DLog.i(DEBUG_TAG, "update_loginInfo");
                long AffectedRowCnt = mDb.update_loginInfo(SHVar.get().myData.accnt_id, val, SharedPref.getValue(this, this.getString(R.string.COMMON_VAL_SP_REG_ID), ""));
                if (AffectedRowCnt > 0) {
                    DLog.i(DEBUG_TAG, "update_loginInfo success");
                } else {
                    DLog.i(DEBUG_TAG, "update_loginInfo fail");
                }
            }
            mDb.close();
        } catch (Exception e) {
            DLog.e(DEBUG_TAG, e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // dbHelper is null only if startApp never ran, for example when the user leaves at the
        // permission stage.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Passes the deep-link values on as extras and finishes the intro, with no transition
     * animation.
     */
    private void goPlay(String mw_action, String mw_anal_id, String mw_room_num) {
        Intent intent = new Intent(IntroAtWeb.this, AirOpenActivity.class);
        intent.putExtra("action", mw_action);
        intent.putExtra("anal_id", mw_anal_id);
        intent.putExtra("room_num", mw_room_num);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Marks the launch with fromIntro=ok; the view tree is recycled before finish, so the intro
     * must not be shown again afterwards.
     */
    private void showActivity(Class<?> target) {
        Intent intent = new Intent(this, target);
        intent.putExtra("fromIntro", "ok");
        startActivity(intent);
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Same as the other overload, but passes an index under cnt and keeps the default transition.
     */
    private void showActivity(Class<?> target, int index) {
        Intent intent = new Intent(this, target);
        intent.putExtra("cnt", index);
        startActivity(intent);
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        finish();
    }

    /**
     * Drops the background drawable just before leaving so the bitmap can be freed.
     */
    private void removeImage() {
        introback = (ImageView) this.findViewById(R.id.imgback);
        if (introback != null) {
            introback.setImageDrawable(null);
        }
    }

    public boolean chkInternet() {
        DLog.i(DEBUG_TAG, "인터넷 연결상태 확인");
        boolean chk_3g = false;
        boolean chk_wifi = false;

        // getNetworkInfo returns null for a network type the device lacks; each lookup is wrapped
        // so that case counts as not connected instead of crashing.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            chk_3g = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
        } catch (Exception e) {
            DLog.i(DEBUG_TAG, "3g 연결상태 확인불가");
        }

        try {
            chk_wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        } catch (Exception e) {
            DLog.i(DEBUG_TAG, "wifi 연결상태 확인불가");
        }

        // Connecting counts as connected, so a network that is still coming up passes this check.
        if (!chk_3g && !chk_wifi) {
            DLog.i(DEBUG_TAG, "인터넷 연결 불가능!");
            return false;
        } else {
            DLog.i(DEBUG_TAG, "인터넷 연결 가능!" + " - 3g : " + chk_3g + " / wifi : " + chk_wifi);
        }
        return true;
    }

    /**
     * Stores the saved login only while bLogin is true; otherwise nothing is written.
     */
    public void save_loginInfo() {
        DLog.i("Intro", "save_loginInfo");
        if (SHVar.get().bLogin) {
            SHPre.set_login_info(getApplicationContext());
        }
    }

    /**
     * Runs on the UI thread from goLoginAndMain; it first installs a guest identity and then, if a
     * password and auto-login are saved, replaces the session through an RSA-encrypted login.
     */
    private void chk_AutoLogin() {
        String pwd = "";
        long lTime = System.currentTimeMillis();

        // The guest id is guest_android_ followed by the current epoch milliseconds, so every
        // launch gets a different guest id.
        SHVar.get().FreeID = "guest_android_".concat(String.valueOf(lTime));
        SHVar.get().FreeNICK = "손님(Android)";
        SHVar.get().FreeROUTE = "FG";

        SHVar.get().myData.accnt_id = SHVar.get().FreeID;
        SHVar.get().myData.nickname = SHVar.get().FreeNICK;
        SHVar.get().myData.corp_cd = SHVar.get().FreeROUTE;

        pwd = SHPre.getPWD();
        // A saved password without the auto-login flag leaves the guest identity in place and
        // changes nothing else.
        if (pwd != null) // 저장된 비밀번호가 있을 때
        {
            if (SHPre.getAutoLogin()) // 자동로그인
            {
                SHVar.get().bLogin = false;
                DLog.i(DEBUG_TAG, "Auto Login >> id : " + SHPre.getID());

                // Stays -1 if the key request, key building or login call throws, which lands in
                // the default branch as a failed login.
                int ret = -1;
                String _id = SHPre.getID();
                String _pwd = SHPre.getPWD();
                try {
                    // 자동 로그인 RSA 암호화
                    DLog.i("RSA", "퍼블릭키 요청");
                    JSONObject jsonObject = SHPro.getPublicKey();
                    String publicKeyModulus = jsonObject.getString("publicKeyModulus");

                    String publicKeyExponent = jsonObject.getString("publicKeyExponent");
                    DLog.i("RSA", "퍼블릭키 수신 완료");

                    // PKCS#1 v1.5 padding with the server's public key; each doFinal call encrypts
                    // one short value.
                    Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");    //RSA 알고리즘과 패딩적용을 설정한다.

                    PublicKey publicKey;
                    // The server sends the modulus and exponent as hexadecimal strings, so both
                    // are parsed in base 16.
                    BigInteger modulus = new BigInteger(publicKeyModulus, 16);
                    BigInteger exponent = new BigInteger(publicKeyExponent, 16);
                    RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exponent);
                    KeyFactory keyfactory = null;
                    keyfactory = KeyFactory.getInstance("RSA");
                    publicKey = keyfactory.generatePublic(publicKeySpec);
                    cipher.init(Cipher.ENCRYPT_MODE, publicKey);    //서버에서 받은 publickey로 암호화 한다.

                    DLog.i("RSA", "암호화 준비 완료");

                    // The id is encrypted only for the J1 site and otherwise sent as plain text,
                    // while the password is always encrypted.
                    String encryptedID = "J1".equals(nowPlaySite) ? bytesToHex(cipher.doFinal(_id.getBytes())) : _id;
                    // A k-byte modulus gives k bytes of ciphertext, which bytesToHex turns into 2k
                    // uppercase hex characters.
                    String encryptedPassword = bytesToHex(cipher.doFinal(_pwd.getBytes()));
                    DLog.i("RSA", "암호화 성공 : " + encryptedPassword);

                    ret = SHPro.Login(encryptedID, encryptedPassword);   //서버로 로그인 시도 후 성공 여부 가져옴(int형)
                } catch (Exception e) {
                    DLog.e("RSA", "암호화 실패 : " + e.toString());
                }
                // 0 is success; 1 and 2 both ask for a login with the site's own id; any other
                // value, including -1, is a general failure.
                switch (ret) {
                    case 0:// 로그인 성공
                        save_loginInfo();
                        SHVar.get().bLogin = true;
                        break;
                    case 1:// 다른 사이트 ID
                        new AlertDialog.Builder(this)
                                .setTitle("로그인 안내")
                                .setMessage("해당 사이트의 ID로 다시 로그인 해주세요.")
                                .setPositiveButton("확인", null)
                                .show();
                        break;
                    case 2:
                        new AlertDialog.Builder(this)
                                .setTitle("로그인 안내")
                                .setMessage("해당 사이트의 ID로 다시 로그인 해주세요.")
                                .setPositiveButton("확인", null)
                                .show();
                        break;
                    default:// 로그인 실패
                        new AlertDialog.Builder(this)
                                .setTitle("로그인 안내")
                                .setMessage("로그인에 실패했습니다.")
                                .setPositiveButton("확인", null)
                                .show();
                        break;
                }
                // Any failed auto-login clears the flag and saved credentials, so the next launch
                // does not retry with them.
                if (ret != 0) {
                    SHPre.setAutoLogin(false);
                    SHPre.setID(null);
                    SHPre.setPWD(null);
                }
            }
        } else {
            // With no saved password, the placeholder login row gets the current user route and
            // auto-login is switched on.
            DBManager mDb = new DBManager(getApplicationContext());
            //Free DB 업데이트
            mDb.update_loginInfo("tmp", SHVar.get().userRoute, "tmp");
            mDb.close();
            SHPre.setAutoLogin(true);
        }
    }

    /**
     * Created on the UI thread, so messages run there: what 1 starts the doLogin task, and what 0,
     * sent one second after that task loads its data, routes to the next screen.
     */
    private Handler mainHandler = new Handler() {
        public void handleMessage(Message msg) {
            DLog.i(DEBUG_TAG, "<Message.what> : " + msg);

            switch (msg.what) {
                case 1:
                    new asyncTask().execute("doLogin"); // 자동 로그인인가 시작
                    break;
                case 0:
                    // go_on is false only after checkAppVersion has asked for a forced update, and
                    // then no screen is opened.
                    if (go_on) {
                        removeImage();

                        if ("goHome".equals(mw_action)) {
                            // 학습 시작 화면 - 홈
                            DLog.i(DEBUG_TAG, "goHome!!!!!!! "+ mw_anal_id);
                            // With no analysis id, the home action opens the plain main screen;
                            // otherwise it plays that id with an empty room number.
                            if ("".equals(mw_anal_id)) {
                                showActivity(AirOpenActivity.class);
                            } else {
                                goPlay(mw_action, mw_anal_id, "");
                            }
                        } else if ("goLive".equals(mw_action)) {
                            // 실시간 강좌
                            DLog.i(DEBUG_TAG, "goLive");
                            // The plain main screen opens only when both id and room are empty;
                            // for example, an empty id with room 12 still calls goPlay.
                            if ("".equals(mw_anal_id) && "".equals(mw_room_num)) {
                                showActivity(AirOpenActivity.class);
                            } else {
                                goPlay(mw_action, mw_anal_id, mw_room_num);
                            }
                        } else if ("goVod".equals(mw_action)) {
                            // 다시보기
                            DLog.i(DEBUG_TAG, "goVod");
                            if ("".equals(mw_anal_id) && "".equals(mw_room_num)) {
                                showActivity(AirOpenActivity.class);
                            } else {
                                goPlay(mw_action, mw_anal_id, mw_room_num);
                            }
                        } else {
                            // Default
                            DLog.i(DEBUG_TAG, "go.... Default : AirOpenActivity , what action : " + mw_action);
                            showActivity(AirOpenActivity.class);
                        }

                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Lookup table from a 4-bit value 0–15 to its uppercase hex digit.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two characters, high nibble first; for example, byte -1 becomes v=255 and
     * gives FF, and byte 10 gives 0A.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF removes sign extension; without it, a negative byte would shift to
            // an index far beyond 15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private void chk_ScreenSize() {
        float width = 0, height = 0;

        DisplayMetrics dpm = getResources().getDisplayMetrics();
        height = dpm.heightPixels;
        width = dpm.widthPixels;
        // The threshold is in raw pixels, not density-independent units, so a dense phone can also
        // pass; the flag is only ever set to true here.
        if (width > 600) {
            SHVar.get().isScreenBig = true;
        }
    }

    /**
     * Throws with the error_config message formatted with the given name when the value is null.
     */
    private void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(getString(R.string.error_config, name));
        }
    }

    /**
     * Opens the popup for a result with request code 0.
     */
    private void showPopup() {
        Intent intent = new Intent(this, Popup1.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Opens the message popup with msg as an extra and expects no result.
     */
    private void showPopup(String msg) {
        Intent intent = new Intent(this, Popup2.class);
        intent.putExtra("msg", msg);
        startActivity(intent);
    }

    // 버전 확인 실패 안내 후 종료 (UI 스레드에서 실행)
    Runnable versionCheckFail = new Runnable() {
        // Posted through runOnUiThread from the background version check, because toasts and
        // finish must run on the UI thread.
        public void run() {
            Toast.makeText(getApplicationContext(), "버전 확인에 실패했습니다.", Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    /**
     * APP 버전을 체크한다.
     *
     * @return 강제 업데이트가 필요하지 않으면 true
     */
    private boolean checkAppVersion(String own_num) {
        // Runs inside asyncTask.doInBackground; it returns go_on, and go_on is false only when the
        // server version is higher and flagged as a required update.
        String is_new = "N";
        String version = local_appversion;
        String cur_version = "";
        String need_update = "";

        // When no own number is stored yet, one is requested from the server and saved; a bad JSON
        // reply leaves it empty and the version request still goes out.
        if (own_num == null || "".equals(own_num)) {
            dbHelper = new DBManager(this);
            dbHelper.onCreate(dbHelper.getWritableDatabase());

            if (own_num == null || own_num.equals("")) {
                SHPre.setRadioMode(false);
                String url = "http://live5.edu-stream.example/app/api/reqOwnNum.do";
                String result = SHPro.getHttpDataString(String.format(url));
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                    own_num = json.getString("own_num");
                    dbHelper.insert_ownNum(own_num);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            dbHelper.close();
        }

        // Sends own number, local version, a fixed OS name and corp code Y as query parameters.
        JSONObject versionInfo = SHPro.getAppVersionInfo(String.format("%s/app/api/chk_AppVersion.do?own_num=%s&app_ver=%s&os=%s&corp_cd=%s", "http://live5.edu-stream.example", own_num, local_appversion, "Android", "Y"));

        try {

            // Only action getAppVersionInfo with code 0000 counts as valid; any other reply, or an
            // exception such as a missing field, queues versionCheckFail and leaves cur_version
            // empty.
            if ("getAppVersionInfo".equals(versionInfo.getString("action")) && "0000".equals(versionInfo.getString("code"))) {
                cur_version = versionInfo.getString("android_ys_version");
                need_update = versionInfo.getString("android_ys_need_update");
            } else {  //서버로 부터 버전 정보를 받아오지 못한 경우 종료한다.
                runOnUiThread(versionCheckFail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(versionCheckFail);
        }

        DLog.i(DEBUG_TAG, "<version> : " + version);
        DLog.i(DEBUG_TAG, "<cur_version> : " + cur_version);
        DLog.i(DEBUG_TAG, "<need_update> : " + need_update);

        // 버전이 처음 부터 높으면 업데이트 알림 하지 않음.
        String[] version_arr = version.split("\\.");
        // An empty server version gives zero parts, so the loop below never runs and is_new stays
        // N.
        String[] cur_version_arr = "".equals(cur_version) ? new String[0] : cur_version.split("\\.");

        DLog.i(DEBUG_TAG, "version_arr.length : " + version_arr.length);

        // Parts are compared numerically from the left and the first difference decides; for
        // example, 1.2.9 against 1.3.0 gives Y, 1.10 against 1.9 gives N, and 1.2 against 1.2.1
        // ends with no difference, so N.
        for (int i = 0; i < version_arr.length && i < cur_version_arr.length; i++) {
            DLog.i(DEBUG_TAG, "<version check> : " + version_arr[i] + ",  " + cur_version_arr[i]);
            if (Integer.parseInt(version_arr[i]) == Integer.parseInt(cur_version_arr[i])) continue;
            if (Integer.parseInt(version_arr[i]) < Integer.parseInt(cur_version_arr[i])) {
                DLog.i(DEBUG_TAG, "<version check> 업데이트가 필요합니다. ");
                is_new = "Y";
            } else {
                DLog.i(DEBUG_TAG, "<version check> 업데이트 불필요 ");
                is_new = "N";
            }
            break;
        }

        DLog.i(DEBUG_TAG, "<version check is_new> : " + is_new);

        // An update is forced only when both conditions hold; a newer version without the Y flag
        // lets startup continue.
        if (is_new.equals("Y") && need_update.equals("Y")) {
            go_on = false;
        }

        return go_on;
    }

    //구버전에 대한 업데이트 안내 팝업
    private void goAppUpdate() {
        //AppUpdate Checker
        new AlertDialog.Builder(IntroAtWeb.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("한빛 투자강좌 버전 업데이트")
                .setMessage("최신버전으로 재설치 후 이용 가능합니다.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        final String appPackageName = getPackageName();
                        try {
                            // Opens the store page for this package; if no app can handle market
                            // links, the exception is printed, and the process is killed either
                            // way.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining also ends the process, so an outdated version cannot continue.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).show();
    }

    /**
     * Shared by the site, network and init-error dialogs: it recycles the views and finishes the
     * intro.
     */
    DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            RecycleUtils.recursiveRecycle(getWindow().getDecorView());
            IntroAtWeb.this.finish();
        }
    };

    /**
     * Runs on the UI thread after the version check passes; the dbHelper created here is the one
     * the doLogin task later reads.
     */
    private void goLoginAndMain() {
        dbHelper = new DBManager(this);

        // The exit-popup list on the singleton is emptied before the login task fills the shared
        // lists again.
        SHVar.get().ExitPopUpList.clear();
        chk_ScreenSize();  // 타블렛 등판별
        // Must finish before the bLogin test below, because it decides whether a real login
        // replaced the guest.
        chk_AutoLogin();  // 아이디/비밀번호 저장되었으면 자동 로그인

        if (!SHVar.get().bLogin) // 로그인 상태가 아니면
        {
            // Only a guest session registers push info here, with type DI and an empty value;
            // onPostExecute then sends the consent flags.
            new asyncTask().execute("callSetRegPushApi", "DI", "");
        }

        DLog.i(DEBUG_TAG, "onCreate end ☆★☆★" + " : " + nowPlaySite);

        // Message 1 starts the doLogin task, which then sends message 0 to route onward.
        mainHandler.sendEmptyMessage(1); // 자동 로그인인가 시작
    }

    private void sendPushInfoToServer() {
        // RCV_PUSH is Y only when both push and marketing consent are stored as true; for example,
        // push true with marketing false sends N.
        if (SharedPref.getValue(this.getApplication(), this.getString(R.string.COMMON_VAL_SP_OK_PUSH), false) && SharedPref.getValue(this.getApplication(), this.getString(R.string.COMMON_VAL_SP_OK_MARKETING), false)) {
            SHPre.setPushDB(true, getApplicationContext());
            new asyncTask().execute("callRcvPushApi", "RCV_PUSH", "Y");
        } else {
            SHPre.setPushDB(false, getApplicationContext());
            new asyncTask().execute("callRcvPushApi", "RCV_PUSH", "N");
        }
    }

    /**
     * Shown when the doLogin task returns INIT_ERROR; its button finishes the activity.
     */
    private void initAppError() {
        new AlertDialog.Builder(IntroAtWeb.this)
                .setTitle("한빛 투자강좌")
                .setMessage("초기화에 실패했습니다. 다시 실행해 주세요.")
                .setPositiveButton("확인", alertClick).setCancelable(false)
                .show();
    }

    /**
     * Holds the last push consent dialog shown by pop_push.
     */
    DialogInterface push_PopupDlg = null;

    /**
     * Second consent step; it cannot be cancelled, and either button stores the choice and
     * continues to startLoading.
     */
    public void pop_push() {
        final AlertDialog.Builder popup = new AlertDialog.Builder(this);
        popup.setTitle("푸시알림 수신동의")
                .setMessage("알림 메시지로 정보를수신 하시겠습니까?")
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton("허용", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DLog.e("[setting]", "callSetPush : positive");
                        callSetPush(true);
                    }
                })
                .setNegativeButton("거절", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DLog.e("[setting]", "callSetPush : negative");
                        callSetPush(false);
                    }
                })
                .setCancelable(false);
        // 팝업창 보이기.
        push_PopupDlg = popup.show();
        DLog.i("API_CALL", " //// ==> pop push");
    }

    DialogInterface marketing_PopupDlg2 = null;
    /**
     * First consent step, shown only on first launch; either answer stores the choice and then
     * opens the push dialog.
     */
    public void pop_marketing() {
        DLog.e("error?", "error2");
        final View popupView = getLayoutInflater().inflate(R.layout.popup_push_marketing, null);

        final AlertDialog.Builder popup = new AlertDialog.Builder(this);
        popup.setPositiveButton("동의", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DLog.e("[setting]", "callSetMarketing : positive");
                callSetMarketing(true);
            }
        }).setNegativeButton("동의안함", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DLog.e("[setting]", "callSetMarketing : negative");
                callSetMarketing(false);
            }
        }).setCancelable(false)
        .setView(popupView);
        marketing_PopupDlg2 = popup.show();
        DLog.i("API_CALL", " //// ==> pop marketing");
    }

    public void callSetPush(boolean okPush) {
        SharedPref.put(this.getApplicationContext(), this.getString(R.string.COMMON_VAL_SP_OK_PUSH), okPush);
        // The value is read back under the literal key okpush, which is only the one just written
        // if that string resource has the same value.
        DLog.e("[setting]", "callSetPush : " + SharedPref.getValue(this.getApplicationContext(), "okpush", false));
        startLoading();
    }

    public void callSetMarketing(boolean marketing) {
        DLog.e("[setting]", "callSetMarketing : " + marketing);

        // Stored under a literal key, and the next step is always the push dialog, whatever the
        // answer.
        SharedPref.put(this.getApplicationContext(), "okmarketing", marketing);
        pop_push();
        DLog.i("API_CALL", " //// ==> push2 : " + SharedPref.getValue(this.getApplicationContext(), "okmarketing", false));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false never consumes a touch, so views keep their normal handling.
        return false;
    }

    /**
     * One task class for several jobs: params[0] names the job and is kept in whatApi so
     * onPostExecute knows how to handle the result. A new instance is needed for each run, because
     * an AsyncTask executes only once.
     */
    class asyncTask extends AsyncTask<String, String, String> {
        String whatApi = "";
        int pushResult = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // checkAppVersion expects the own number in params[1]; the push jobs expect a type and
            // value in params[1] and params[2]; doLogin takes nothing else.
            if (params.length > 0) {
                whatApi = params[0];
                if ("checkAppVersion".equals(whatApi)) {
                    if (checkAppVersion(params[1]))
                        return "NEED_NOT_UPDATE";
                    else   // 업데이트 필요
                        return "NEED_UPDATE";

                } else if ("doLogin".equals(whatApi)) {
                    try {
                        if ("X1".equals(nowPlaySite))
                            SHPro.getPopupAdInfo(getApplicationContext()); //팝업 공지사항

                        SHPro.getAirAllListNotBitmap();  //전체 방송 가져오기(이미지 없음)
                        SHPro.getVoiceServiceTipList();   //팁 목록 가져옴
                        SHPro.getExitPopUp();   //종료 팝업

                        // Saved favourite ids are looked up among the loaded broadcasts, and ids
                        // with no loaded broadcast are left out.
                        ArrayList<DBData> list = dbHelper.listSelectAll();   //저장된 관심 방송 목록
                        SHVar.get().AirFavor.clear();
                        for (int i = 0; i < list.size(); i++) {
                            BroadData data = SHVar.get().BroadList.get(list.get(i).id);
                            if (data != null)
                                SHVar.get().AirFavor.add(data);
                        }

                        // Routing is queued one second ahead; if any load above throws first, this
                        // line is skipped and INIT_ERROR is returned instead.
                        mainHandler.sendEmptyMessageDelayed(0, 1000); //메인으로 가기핸들러
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "INIT_ERROR";
                    }
                } else if ("callSetRegPushApi".equals(whatApi))
                    pushResult = SHPro.setRegPushInfo(getApplicationContext(), params[1], params[2]);
                else if ("callRcvPushApi".equals(whatApi)){
                    pushResult = SHPro.setRegPushInfo(getApplicationContext(), params[1], params[2]);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            if ("checkAppVersion".equals(whatApi)) {
                whatApi = "";
                // versionCheckFail was queued to the UI thread before this callback, so after a
                // failed check the activity is already finishing and nothing else starts.
                if (isFinishing())
                    return; // 버전 확인 실패로 종료됨
                if ("NEED_UPDATE".equals(result))
                    goAppUpdate();
                else if ("NEED_NOT_UPDATE".equals(result))
                    goLoginAndMain();
            } else if ("callSetRegPushApi".equals(whatApi)) {
                whatApi = "";
                // A failed registration resets both consent flags locally so they match the
                // server, and tells the user.
                if (pushResult == 0 || pushResult == 1)
                    sendPushInfoToServer();
                else {
                    SharedPref.put(getApplicationContext(), "okpush", false);
                    SharedPref.put(getApplicationContext(), "okmarketing", false);
                    Toast.makeText(getApplicationContext(), "토큰 등록에 실패했습니다.", Toast.LENGTH_LONG).show();
                }
            } else if ("callRcvPushApi".equals(whatApi)) {
                whatApi = "";
                // On failure both consent flags are reset and the user is told to change them
                // again in settings.
                if (pushResult != 0 && pushResult != 1) {
                    SharedPref.put(getApplicationContext(), "okpush", false);
                    SharedPref.put(getApplicationContext(), "okmarketing", false);
                    Toast.makeText(getApplicationContext(), "푸시 정보 변경에 실패했습니다. 설정화면에서 다시 변경해주세요.", Toast.LENGTH_LONG).show();
                }
            } else {
                whatApi = "";
                if ("INIT_ERROR".equals(result))
                    initAppError();
            }
        }
    }
    /**
     * Waits in the background until a push token exists, then picks the next startup step on the
     * UI thread.
     */
    class asyncTask2 extends AsyncTask<String, String, String> {
        Boolean gotToken = false;
        String token = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // 토큰을 받을 때까지 1초 간격으로 재시도
            while(!gotToken){
                try {
                    token = FirebaseInstanceId.getInstance().getToken();
                    DLog.i("API_CALL", " [checkToken] //// ==> token : " + token);

                    // Only a non-null, non-empty token ends the loop, and it is saved under the
                    // registration id key.
                    if(token!=null && !"".equals(token)){
                        gotToken = true;
                        SharedPref.put(IntroAtWeb.this.getApplication(), IntroAtWeb.this.getString(R.string.COMMON_VAL_SP_REG_ID), token);
                    }

                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String onPostResult) {
            DLog.i("API_CALL", " [checkToken2] //// ==> token : " + SharedPref.getValue(IntroAtWeb.this.getApplication(), IntroAtWeb.this.getString(R.string.COMMON_VAL_SP_REG_ID), ""));
           //token 있을때 실행.

            if(!SharedPref.getValue(IntroAtWeb.this.getApplicationContext(), "appInit", true))
                IntroAtWeb.this.startLoading();
            else
                IntroAtWeb.this.pop_marketing();
        }
    }
}
