/*
 * Runs the sign-in screen, with two ways to log in: an id and password form, and Naver OAuth. A
 * form login is checked and RSA-encrypted on the UI thread, then sent to SHPro.Login by asyncTask.
 * A Naver login gets a token, fetches and parses the user's profile XML in RequestApiTask, and
 * passes the profile id to SHPro.naverLogin through asyncTask. Both paths post an integer status
 * to mainHandler, and Login(status) turns it into saved credentials and finishing with RESULT_OK,
 * a Popup1 screen, or an alert. The stored site code nowPlaySite decides which image is shown,
 * whether the Naver button is visible and whether the id is also encrypted.
 */
package com.drarenor.smarton;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.ui.view.OAuthLoginButton;
import com.drarenor.common.DLog;
import com.drarenor.common.RecycleUtils;
import com.drarenor.common.SHPre;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;
import com.drarenor.common.TopMenu;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 로그인 화면
 */
public class LoginActivity extends TopMenu {
    /**
     * Lookup table for bytesToHex: index 0 to 15 gives the uppercase hex digit for that 4-bit
     * value.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    EditText edit_pwd;
    ImageView img_autologin;
    /**
     * Id for the Activity managed-dialog calls: showDialog builds the dialog through
     * onCreateDialog, and dismissDialog hides it.
     */
    public final int DIALOG_LOGIN_PROGRESS = 0;
    private ProgressDialog mProgressDialog;
    
    private InputMethodManager mImm;
    EditText edit_id;

    String tokenType;
    String anal_id;
    private static String OAUTH_CLIENT_ID = "YOUR_NAVER_CLIENT_ID";
    private static String OAUTH_CLIENT_SECRET = "YOUR_NAVER_CLIENT_SECRET";
    private static String OAUTH_CLIENT_NAME = "주식온";
    /**
     * Static, so RequestApiTask, the OAuth handler and Login all use the one SDK instance. It is
     * assigned and initialised in onCreate, and mContext is set there too, so neither may be used
     * before onCreate has run.
     */
    private static OAuthLogin mOAuthLoginInstance;
    private static Context mContext;
    /**
     * Mirrors the auto-login checkbox. It is loaded from SHPre in createUI, flipped by the
     * checkbox, forced to false by the Naver path, and persisted by Login on status 0.
     */
    boolean bAutoLogin = true;
    private String id = "";
    private String pwd = "";
    String email = "";
    String nickname = "";
    String enc_id = "";
    String profile_image = "";
    String age = "";
    String gender = "";
    /**
     * Filled from the profile's id element. It is the single argument given to asyncTask, and one
     * argument is what selects the Naver login branch there.
     */
    String naver_id = "";
    String name = "";
    String birthday = "";
    String accessToken = "";
    private OAuthLoginButton mOAuthLoginButton;

    // 현재 플레이중인 사이트명
    private String nowPlaySite = "";

    /**
     * network call to GetProfileApi wrapper.
     **/

    private class RequestApiTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs off the UI thread: it reads the stored access token, requests the profile XML with
         * it, and parses the XML before returning, so the fields are filled before onPostExecute
         * runs.
         */
        @Override
        protected Void doInBackground(Void... params) {
            String url = "https://openapi.naver.com/v1/nid/getUserProfile.xml";
            String at = mOAuthLoginInstance.getAccessToken(mContext);
            String result = mOAuthLoginInstance.requestApi(mContext, at, url);

            parseProfileXml(result);
            return null;
        }

        protected void onPostExecute(Void content) {
            // email becomes null only in the catch of parseProfileXml. A profile without an email
            // element leaves it as the empty string, so this toast signals a parse failure only.
            if (email == null) {
                Toast.makeText(LoginActivity.this, "로그인 실패하였습니다.  잠시후 다시 시도해 주세요!!", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Walks the pull-parser events once, copying the text of each recognised leaf element into
         * the matching field; any exception ends parsing and stops the login.
         */
        private void parseProfileXml(String xml) {

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xmlPullParser = factory.newPullParser();

                xmlPullParser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
                String inner_data = "";
                int eventType = xmlPullParser.getEventType();
                // True only between a leaf element's start tag and its first text event, so only
                // the text directly inside that element is captured.
                boolean bSet = false;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tagName = xmlPullParser.getName();
                            bSet = false;
                            // These wrapper and status elements clear bSet, so the whitespace text
                            // between them is not stored under any tag.
                            if (tagName.compareTo("xml") == 0) {
                                //nothing
                            } else if (tagName.compareTo("data") == 0) {
                                //nothing
                            } else if (tagName.compareTo("result") == 0) {
                                //nothing
                            } else if (tagName.compareTo("resultcode") == 0) {
                                //nothing
                            } else if (tagName.compareTo("message") == 0) {
                                //nothing
                            } else if (tagName.compareTo("response") == 0) {
                                //nothing
                            } else {
                                inner_data = tagName;
                                bSet = true;
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // Trace for <response><email>x</email>: response starts with bSet
                            // false, email sets inner_data to email and bSet true, the text x is
                            // stored in email, and bSet is cleared. The newline that follows is
                            // then skipped.
                            if (bSet == true) {
                                if (xmlPullParser.getText() == null) {
                                } else {
                                    String data = xmlPullParser.getText();
                                    switch (inner_data) {
                                        case "email":
                                            email = data;
                                            break;
                                        case "nickname":
                                            nickname = data;
                                            break;
                                        case "id":
                                            naver_id = data;
                                            break;

                                        case "enc_id":
                                            enc_id = data;
                                            break;

                                        case "profile_image":
                                            profile_image = data;
                                            break;

                                        case "age":
                                            age = data;
                                            break;

                                        case "gender":
                                            gender = data;
                                            break;

                                        case "name":
                                            name = data;
                                            break;

                                        case "birthday":
                                            birthday = data;
                                            break;

                                        default:
                                            break;

                                    }
                                    DLog.d("naverLogin", "tagName / val : " + inner_data + " / " + data);
                                }

                                // Cleared after the first text event, so a second text chunk
                                // inside the same element cannot overwrite the stored value.
                                bSet = false;
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            bSet = false;
                            break;

                    }           //end switch
                    eventType = xmlPullParser.next();
                }       //end while
            } catch (Exception e) {
                // Returning here skips the asyncTask call below, so a profile that fails to parse
                // never reaches SHPro.naverLogin.
                DLog.e("naverLogin", "Error in network call : " + e);
                email = null;   // onPostExecute에서 실패 안내
                return;
            }

            // Reached only when the whole document parsed without an exception. The login call
            // itself runs in asyncTask.
            new asyncTask().execute(naver_id);

        }

    }


    /**
     * Callback from the Naver login screen. On success it reads the token data and starts the
     * profile fetch; on failure it only shows a toast.
     */
    private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if (success) {
                accessToken = mOAuthLoginInstance.getAccessToken(mContext);
                String refreshToken = mOAuthLoginInstance.getRefreshToken(mContext);
                long expiresAt = mOAuthLoginInstance.getExpiresAt(mContext);
                tokenType = mOAuthLoginInstance.getTokenType(mContext);
                DLog.d("myLog", "String.valueOf(expiresAt)  " + String.valueOf(expiresAt));
                DLog.d("myLog", "tokenType  " + tokenType);
                DLog.d("myLog", "mOAuthLoginInstance.getState(mContext).toString()  " + mOAuthLoginInstance.getState(mContext).toString());
                // The profile request needs the access token just stored by the SDK, so it is made
                // only in the success branch.
                new RequestApiTask().execute();
            } else {
                // The SDK's error code and description are read but not shown; the user sees only
                // the generic cancel/fail toast.
                String errorCode = mOAuthLoginInstance.getLastErrorCode(mContext).getCode();
                String errorDesc = mOAuthLoginInstance.getLastErrorDesc(mContext);
                Toast.makeText(LoginActivity.this, "로그인이 취소/실패 하였습니다.!", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Runs the blocking login request. Two or more arguments mean id and encrypted password;
     * exactly one means a Naver id. The status comes back to the UI thread in arg1 of a
     * mainHandler message.
     */
    class asyncTask extends AsyncTask<String, String, String> {
        @Override     // 작업 전 미리 실행되는 onPreExecute() 메서드
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... data) {
            int edit_count = data.length;
            try {
                Message uiMsg = mainHandler.obtainMessage();
                // Form path: what 1 sends the result to Login without touching the Naver flag.
                if(edit_count >= 2) {
                    uiMsg.what = 1;
                    uiMsg.arg1 = SHPro.Login(data[0], data[1]);
                }
                else if(edit_count == 1) {

                    uiMsg.what = 2;
                    // Naver path: what 2 makes the handler show the progress dialog and mark the
                    // Naver login before calling Login.
                    uiMsg.arg1 = SHPro.naverLogin(data[0]);

                    //네이버 로그인은 자동로그인을 해지 시킨다.
                    bAutoLogin = false;
                }

                // mainHandler is bound to the main looper, so Login and the dialogs run on the UI
                // thread.
                mainHandler.sendMessage(uiMsg);
            }
            catch (Exception e) {
                // If the request throws, nothing is posted, so Login is not called for this
                // attempt.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override      //작업이 진행되는 중에 동기화를 유지시키는 onProgressUpdate() 메서드
        protected void onProgressUpdate(String... values) {
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loginactivity);
        // The application context is kept in the static field because the background tasks and
        // OAuth calls run outside the activity's lifecycle callbacks.
        mContext = getApplicationContext();

        ImageView txt_copy = (ImageView) findViewById(R.id.txt_login_under);

        // The site code read here is used again below for the Naver button and in chkLogin to
        // decide whether the id is encrypted. Any value other than J1 or M1 gets the default
        // image.
        nowPlaySite = SharedPref.getValue(this, getString(R.string.COMMON_VAL_SP_PLAY_SITE), "");
        if("J1".equals(nowPlaySite)) {
            txt_copy.setImageResource(R.drawable.txt_img_copy_j);
        }
        else if("M1".equals(nowPlaySite)) {
            txt_copy.setImageResource(R.drawable.txt_img_copy_m);
        }
        else {
            txt_copy.setImageResource(R.drawable.txt_img_copy);
        }

        setTop(10);

        createUI();

        mOAuthLoginInstance = OAuthLogin.getInstance();
        // init must run before the button's click can start the OAuth activity. It is repeated on
        // each onCreate.
        mOAuthLoginInstance.init(mContext, OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET, OAUTH_CLIENT_NAME);

        mOAuthLoginButton = (OAuthLoginButton)findViewById(R.id.buttonOAuthLoginImg);
        mOAuthLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOAuthLoginInstance.startOauthLoginActivity(LoginActivity.this, mOAuthLoginHandler);
            }
        });

        // The button stays visible only when the site code is X1 or YS.
        if( !"X1".equals(nowPlaySite) && !"YS".equals(nowPlaySite) ){
            // X1, YS 사이트에서만 네이버 로그인 사용
            mOAuthLoginButton.setVisibility(View.GONE);
        }
        

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Callers receive RESULT_CANCELED whether the user leaves by the system back key or by
        // btn_back, which uses handler case 101.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_LOGIN_PROGRESS:
                // The managed-dialog mechanism calls this only the first time the id is shown.
                // Later showDialog calls reuse the same dialog, and it cannot be cancelled by the
                // user, so only dismissDialog closes it.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("로그인 중..");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                return mProgressDialog;
        }
        return null;
    }


    /**
     * Binds the views and the button listeners. Login and back are sent through mainHandler
     * instead of being handled inline.
     */
    private void createUI() {

        ImageButton imgBtn;

        imgBtn = (ImageButton) findViewById(R.id.btn_back);
        imgBtn.setVisibility(View.VISIBLE);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainHandler.sendEmptyMessage(101);
            }
        });

        edit_id = (EditText) findViewById(R.id.edit_id);
        edit_pwd = (EditText) findViewById(R.id.edit_pwd);

        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        SHPre.getID();
        // Clears any stored password each time the screen is built. It is written again only by
        // Login on success with auto-login on.
        SHPre.setPWD(null);

        imgBtn = (ImageButton) findViewById(R.id.btn_login);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainHandler.sendEmptyMessage(0);
            }
        });

        bAutoLogin = SHPre.getAutoLogin();

        img_autologin = (ImageView) findViewById(R.id.img_autologin);
        img_autologin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the flag and swaps the checkbox image. Nothing is saved until a login
                // succeeds.
                bAutoLogin = (bAutoLogin == false) ? true:false;
                if(bAutoLogin == true)
                    img_autologin.setImageResource(R.drawable.btn_check_select);
                else
                    img_autologin.setImageResource(R.drawable.btn_check);
            }
        });
        if(bAutoLogin == true)
            img_autologin.setImageResource(R.drawable.btn_check_select);
        else
            img_autologin.setImageResource(R.drawable.btn_check);


        imgBtn = (ImageButton) findViewById(R.id.btn_free_join);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.VIEW");
                // The join, find-id and find-password buttons each open a URL from SHVar in
                // whatever app handles ACTION_VIEW.
                intent.setData(Uri.parse(SHVar.get().joinUrl)); //회원가입
                startActivity(intent);
            }
        });

        imgBtn = (ImageButton) findViewById(R.id.btn_idlook);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(SHVar.get().findIdInfoUrl)); //아이디찾기
                startActivity(intent);
            }
        });

        imgBtn = (ImageButton) findViewById(R.id.btn_pwlook);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(SHVar.get().findPwInfoUrl)); //비밀번호 찾기
                startActivity(intent);
            }
        });
    }

    /**
     * Skipped when edit_id was never bound, because its window token is needed to hide the soft
     * keyboard.
     */
    private void hideKeybord() {
        if(edit_id != null) {
            mImm.hideSoftInputFromWindow(edit_id.getWindowToken(), 0);
        }
    }

    /**
     * Message codes: 0 validate input, 1 form result, 2 Naver result, 100 finish after success,
     * 101 cancel and finish. Each one runs on the main thread.
     */
    private final Handler mainHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: //로그인 입력 확인
                    chkLogin();
                    break;
                case 1: //로그인 결과 처리
                    Login(msg.arg1);
                    break;

                case 2://네이버 로그인 후처리
                    // Login calls dismissDialog, which throws if the dialog id was never shown, so
                    // the Naver path shows the dialog first, just as chkLogin does for the form
                    // path.
                    showDialog(DIALOG_LOGIN_PROGRESS);
                    SHPre.setNaverLogin(true);
                    Login(msg.arg1);
                    break;

                case 100: //로그인 성공
                {
                    //로그인정보 저장
                    save_loginInfo();
                    setResult(RESULT_OK);

                    // Image resources in the view tree are freed before finish, both on success
                    // and on back.
                    RecycleUtils.recursiveRecycle(getWindow().getDecorView());

                    finish();
                    break;
                }
                case 101: //뒤로가기
                    setResult(RESULT_CANCELED);
                    RecycleUtils.recursiveRecycle(getWindow().getDecorView());
                    finish();
                    break;
            }
        }
    };

    /**
     * Checks the input, fetches the server's RSA public key, encrypts the password (and the id for
     * site J1), and hands both to asyncTask. Any exception dismisses the progress dialog and shows
     * a failure alert.
     */
    private void chkLogin()
    {
        hideKeybord();

        id = edit_id.getText().toString().trim();
        pwd = edit_pwd.getText().toString().trim();

        // Both values are trimmed first, so input made only of spaces counts as empty and no
        // request is sent.
        if(id == null || id.length() == 0) {
            new AlertDialog.Builder(this).setTitle("알림").setMessage("아이디를 입력해 주세요.").setPositiveButton("확인", null).show();
            return;
        }

        if(pwd == null || pwd.length() == 0) {
            new AlertDialog.Builder(this).setTitle("알림").setMessage("비밀번호를 입력해 주세요.").setPositiveButton("확인", null).show();
            return;
        }

        // Shown before the key request, so the dialog also covers the wait for the public key.
        showDialog(DIALOG_LOGIN_PROGRESS);

        try {
            //public key 호출
            DLog.i("RSA", "퍼블릭키 요청");
            JSONObject publick_json = SHPro.getPublicKey();
            String publicKeyModulus = publick_json.getString("publicKeyModulus");
            // Both key parts arrive as hex text and are parsed with radix 16; for example an
            // exponent of "010001" becomes 65537.
            String publicKeyExponent = publick_json.getString("publicKeyExponent");
            DLog.i("RSA", "퍼블릭키 수신 완료");

            //암호화
            Cipher      cipher          = Cipher.getInstance("RSA/NONE/PKCS1Padding"); // Initialize Cipher
            BigInteger  publicModulus   = new BigInteger(publicKeyModulus,  16);
            BigInteger  publicExponent  = new BigInteger(publicKeyExponent, 16);
            RSAPublicKeySpec  publicSpec     = new RSAPublicKeySpec(publicModulus, publicExponent);
            KeyFactory        keyFactory     = KeyFactory.getInstance("RSA");    // Initialize Key Factory
            PublicKey         publicKey      = keyFactory.generatePublic(publicSpec); // Get Public Key
            // The same initialised cipher encrypts the id and then the password. Each doFinal call
            // is a separate PKCS#1 block.
            cipher.init( Cipher.ENCRYPT_MODE, publicKey);       // Get ready to encrypt
            DLog.i("RSA", "암호화 준비 완료");

            // 국내주식(J1)은 아이디도 암호화
            if ("J1".equals(nowPlaySite)) {
                // The id is encrypted only for site J1. Other sites send it as plain text.
                id = bytesToHex(cipher.doFinal(id.getBytes()));
            }
            // PKCS#1 v1.5 padding limits the input to the modulus size minus 11 bytes, 245 for a
            // 2048-bit key. Longer input throws and ends in the failure alert. The output is as
            // long as the modulus, so 256 bytes become 512 hex characters.
            pwd = bytesToHex(cipher.doFinal(pwd.getBytes()));
            DLog.i("RSA", "암호화 성공 : " + pwd);

            // Two arguments select the form login branch in asyncTask.
            new asyncTask().execute(id, pwd);
        } catch (Exception e) {
            DLog.e("RSA", "암호화 실패 : " + e.toString());
            // The dialog was shown above, so dismissing it here cannot hit an unshown id.
            dismissDialog(DIALOG_LOGIN_PROGRESS);

            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle("로그인 안내")
                    .setMessage("로그인에 실패했습니다.")
                    .setPositiveButton("확인", null)
                    .show();
            return;
        }

    }

    //byte형식 -> 16진수로 형식 변환 알고리즘
    public static String bytesToHex(byte[] bytes) {
        // Two characters per byte; each byte is split into its high and low 4 bits. For example
        // 0x1A gives '1' then 'A', and three bytes give six characters.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The mask turns signed bytes into 0 to 255, so (byte)-1 becomes 255 and gives "FF"
            // instead of a negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public void save_loginInfo() {

        DLog.i("LoginActivity", "save_loginInfo");

        // Nothing is written unless SHVar reports a logged-in state.
        if(SHVar.get().bLogin == false)
            return;

        SHPre.set_login_info(LoginActivity.this);
    }

    /**
     * Maps the server status to an outcome: 0 saves the id, auto-login flag and password, then
     * finishes through case 100; 1 and 2 open Popup1; -400 logs out of Naver; anything else shows
     * a generic failure.
     */
    private void Login(int status)
    {
        DLog.d("[login act]", "blogin : " + SHVar.get().bLogin);
        // Precondition: DIALOG_LOGIN_PROGRESS must already be shown. chkLogin and handler case 2
        // both ensure it.
        dismissDialog(DIALOG_LOGIN_PROGRESS);

        switch (status) {
            case 0:
            {
                //로그인정보 저장
                SHPre.setID(SHVar.get().myData.user_id);

                // After a Naver login bAutoLogin is false here, so the auto-login flag is saved
                // off and the password is cleared.
                SHPre.setAutoLogin(bAutoLogin);

                // The stored password is the field's raw text, untrimmed and unencrypted, not the
                // encrypted pwd that was sent.
                if(bAutoLogin == true)
                    SHPre.setPWD(edit_pwd.getText().toString());
                else
                    SHPre.setPWD(null);

                mainHandler.sendEmptyMessage(100);
                break;
            }
            // Both statuses open the same Popup1 screen; only the request code (2 or 3) differs.
            case 1:
                showActivityForResult(Popup1.class, 2);
                break;
            case 2:
                showActivityForResult(Popup1.class, 3);
                break;
            // Logging out of the SDK means the next Naver button press starts a fresh OAuth login
            // instead of reusing this token.
            case -400 ://네이버 로그인 가입 회원이 아닌 경우: 네이버 로그아웃 후 안내
                mOAuthLoginInstance.logout(mContext);
                new AlertDialog.Builder(this)
                    .setTitle("로그인 실패")
                    .setMessage("엑스원 홈페이지에서 네이버 로그인을 통해 가입 후 진행해 주세요.")
                    .setPositiveButton("확인", null)
                    .show();
                break;
            // Every other status, including any code not listed, gets the same id/password alert.
            default :
                new AlertDialog.Builder(this)
                        .setTitle("로그인 실패")
                        .setMessage("아이디와 비밀번호를 확인해 주세요.")
                        .setPositiveButton("확인", null)
                        .show();
                break;
        }

    }

    /**
     * Sends the request code twice: as the activity request code and as the "recode" extra that
     * the started screen can read.
     */
    private void showActivityForResult(Class<?> cls, int requestCode) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("recode", requestCode);
        startActivityForResult(intent, requestCode);
    }

}
