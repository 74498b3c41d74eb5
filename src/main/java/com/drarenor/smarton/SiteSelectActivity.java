/*
 * Lets the user choose which site the app opens by touching a tile, and runs the first-launch
 * consent flow for marketing and push notifications. Touches only show a short wait toast until
 * flag_ok is true. flag_ok starts true only when the intent carries fromIntro "no"; otherwise a
 * background wait for a device id sets it, and that wait runs only when no play site is saved yet.
 * After the wait a marketing dialog appears, and its answer opens the push dialog, with both
 * answers written to SharedPref. Picking a tile saves the site, shows a confirmation popup and may
 * send push consent to the server through the same AsyncTask. onPause dismisses any open dialogs
 * and finishes.
 */
package com.drarenor.smarton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.drarenor.common.DLog;
import com.drarenor.common.RecycleUtils;
import com.drarenor.common.SHPre;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;

public class SiteSelectActivity extends Activity {
    String DEBUG_TAG = "SiteSelectActivity";
    /**
     * Handles of the shown dialogs, kept so that onPause and showActivity can dismiss them.
     */
    DialogInterface push_PopupDlg = null;
    DialogInterface marketing_PopupDlg2 = null;
    String reg_id = null;
    /**
     * Gate for tile touches; asyncTask's onPreExecute clears it, and the waitFCMRegId result sets
     * it again.
     */
    boolean flag_ok = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_select_activity);
        ((LinearLayout)findViewById(R.id.rect1)).setOnTouchListener(touchEvent);
        ((LinearLayout)findViewById(R.id.rect3)).setOnTouchListener(touchEvent);

        // Read once here; the touch handler compares against this value, not against the site just
        // picked.
        nowPlaySite = SharedPref.getValue(this, getString(R.string.COMMON_VAL_SP_PLAY_SITE), "");

        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            String fromIntro = extras.getString("fromIntro");
            if("no".equals(fromIntro)) {
                flag_ok = true;
            }
        }

        // The current FCM token is stored under the reg-id key right away and may be null if
        // Firebase has none yet.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        DLog.d("[SiteSelectActivity]", "token 1 : " + refreshedToken);
        SharedPref.put(this, getString(R.string.COMMON_VAL_SP_REG_ID), refreshedToken);
        reg_id = refreshedToken;

        DLog.e("error?","error1");
        SHVar.get().AppRunning = true;

        // Only a run with no saved site waits for the device id and then shows the consent
        // dialogs.
        if (nowPlaySite == null || "".equals(nowPlaySite)) {
            new asyncTask().execute("waitFCMRegId");
        }
    }


    public void pop_push() {
        AlertDialog.Builder dlg2 = new AlertDialog.Builder(SiteSelectActivity.this);
        // The dialog cannot be cancelled, so it closes only through allow or deny, and each choice
        // is stored by callSetPush.
        dlg2.setTitle("푸시알림 수신동의").setMessage("알림 메시지로 정보를수신 하시겠습니까?").setIcon(R.drawable.ic_launcher).setPositiveButton("허용", new DialogInterface.OnClickListener() {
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
        push_PopupDlg = dlg2.show();

        DLog.i("API_CALL", " //// ==> pop push");
    }

    public void pop_marketing() {
        DLog.e("error?","error2");
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.popup_push_marketing, null);
        AlertDialog.Builder dlg2 = new AlertDialog.Builder(SiteSelectActivity.this);
        // Either answer is stored and then leads into the push dialog through callSetMarketing.
        dlg2.setPositiveButton("동의", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DLog.e("[setting]", "callSetMarketing : positive");
                    callSetMarketing(true);
                }
            })
            .setNegativeButton("동의안함", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DLog.e("[setting]", "callSetMarketing : negative");
                    callSetMarketing(false);
                }
            })
            .setCancelable(false)
            .setView(layout);
        marketing_PopupDlg2 = dlg2.show();

        DLog.i("API_CALL", " //// ==> pop marketing");
    }

    private String nowPlaySite = "";
    private View.OnTouchListener touchEvent = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            // Alpha 25 on white gives a faint translucent highlight; getColor returns that ARGB
            // value, alpha included.
            paint.setAlpha(25);
            int action = event.getAction();
            LinearLayout tile = (LinearLayout)v;

            // While touches are blocked, each touch shows a toast that a handler cancels after one
            // second.
            if (!flag_ok) {
                final Toast t = Toast.makeText(getApplicationContext(), "잠시만 기다려 주세요.", Toast.LENGTH_SHORT);
                t.show();

                new Handler().postDelayed(
                        new Runnable(){
                            @Override
                            public void run() {
                                t.cancel();
                            }
                        }, 1000);
            } else {
                if (action == MotionEvent.ACTION_DOWN) {
                    tile.setBackgroundColor(paint.getColor());
                }
                if (action == MotionEvent.ACTION_UP) {
                    // The tile's tag picks the site code saved by SHPre. If the tag matches none
                    // of the three, no site is saved, but login info and registration still run.
                    if (tile.getTag().toString().equals("rect1")) {
                        showPopup("앞으로 [엑스원]으로만 열립니다. 사이트 변경을 원하시면 설정화면에서 변경가능합니다");
                        SHPre.setPlaySite("X1");
                    } else if (tile.getTag().toString().equals("rect2")) {
                        showPopup("앞으로 [주식원]으로만 열립니다. 사이트 변경을 원하시면 설정화면에서 변경가능합니다");
                        SHPre.setPlaySite("J1");
                    } else if (tile.getTag().toString().equals("rect3")) {
                        showPopup("앞으로 [머니원]으로만 열립니다. 사이트 변경을 원하시면 설정화면에서 변경가능합니다");
                        SHPre.setPlaySite("M1");
                    }

                    SHPre.set_login_info(getApplicationContext());

                    // Registration needs a non-empty stored reg id and a play site that existed
                    // when the screen opened. On a first-time choice nowPlaySite is still empty,
                    // so only the local choice and login info are saved.
                    if (!"".equals(SharedPref.getValue(getApplicationContext(), getString(R.string.COMMON_VAL_SP_REG_ID), ""))
                            && !"".equals(nowPlaySite)) {
                        SHVar.get().setConfigUrl(getApplicationContext());
                        callRegPushInfo();
                    }
                }
            }
            // Returning true consumes every event, so ACTION_UP reaches this listener after
            // ACTION_DOWN.
            return true;
        }
    };

    /**
     * Runs either the push-registration call or the device-id wait, chosen by the first argument;
     * onPostExecute reads that choice back from whatApi.
     */
    class asyncTask extends AsyncTask<String, String, Integer> {
        String whatApi = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks tile touches for both jobs.
            flag_ok = false;
        }

        @Override
        protected Integer doInBackground(String... arg) {
            if (arg.length > 0) {
                whatApi = arg[0];

                if ("callSetRegPushApi".equals(whatApi)) {
                    // arg[1] and arg[2] are the option name and the Y/N value built by
                    // callRegPushInfo.
                    return SHPro.setRegPushInfo(getApplicationContext(), arg[1], arg[2]);
                } else if ("waitFCMRegId".equals(whatApi)) {
                    // FCM 토큰 등록될때까지 잠시 대기
                        for (int i = 0; i < 10; i++) {
                            // Polls the stored device id up to ten times with 500 ms sleeps, about
                            // five seconds at most, and stops early once the id is non-empty.
                            reg_id = SharedPref.getValue(getApplicationContext(), getString(R.string.COMMON_VAL_SP_REG_DEVICE), "");
                            if (reg_id == null || "".equals(reg_id)) {
                                try {
                                    DLog.e("Thread", "Thread : " + i);
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    ;
                                }
                            } else {
                                break;
                            }
                        }
                }
            }
            // The wait and unknown names return -1; only the registration branch returns the
            // server result instead.
            return -1;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            if ("callSetRegPushApi".equals(whatApi)) {
                DLog.i("API_CALL", " //// ==> result_number : " + result);
                // Results 0 and 1 count as success, and push is then stored as on only when both
                // push and marketing consent are on. Any other result, including -1, turns push
                // and marketing off and asks the user to change them in settings.
                if (result == 0 || result == 1) {
                    if (SHPre.getPush() && SHPre.getMarketing()) {
                        callSetPush(true);
                    } else {
                        callSetPush(false);
                    }
                } else {
                    callSetPush(false);
                    SHPre.setMarketing(false);

                    Toast.makeText(getApplicationContext(), "변경에 실패했습니다. 설정에서 다시 변경해주세요.", Toast.LENGTH_LONG).show();
                }
            } else if ("waitFCMRegId".equals(whatApi)) {
                // Touches are re-enabled after the wait, whether or not a device id appeared. The
                // marketing dialog follows one second later, unless the screen was left by then.
                flag_ok = true;

                new Handler().postDelayed(
                        new Runnable(){
                            @Override
                            public void run() {
                                if (!isFinishing()) pop_marketing();}}, 1000);
            }
        }
    }

    /**
     * Stores the push consent flag in SharedPref under the resource key.
     */
    public void callSetPush(boolean needReceivePush) {
        SharedPref.put(getApplicationContext(), getString(R.string.COMMON_VAL_SP_OK_PUSH), needReceivePush);
        DLog.e("[setting]", "callSetPush : " + SharedPref.getValue(getApplicationContext(), "okpush", false));
    }

    public void callRegPushInfo(){
        // Refreshes reg_id from storage before registering.
        reg_id = SharedPref.getValue(this, getString(R.string.COMMON_VAL_SP_REG_ID), "");

        // The server gets Y only when both push and marketing consent are on; the local push DB
        // flag is set to match first.
        if(SHPre.getPush() && SHPre.getMarketing()){
            // 푸시수신동의가 된 경우 등록
            SHPre.setPushDB(true, getApplicationContext());
            new asyncTask().execute("callSetRegPushApi", "RCV_PUSH", "Y");
        }else{
            SHPre.setPushDB(false, getApplicationContext());
            new asyncTask().execute("callSetRegPushApi", "RCV_PUSH", "N");
        }
    }

    /**
     * Writes the marketing answer under "okmarketing" and then chains to the push dialog, so the
     * consent dialogs appear in marketing-then-push order.
     */
    public void callSetMarketing(boolean needMarketing) {
        if(needMarketing){
            DLog.e("[setting]", "callSetMarketing : true");
            SharedPref.put(getApplicationContext(), "okmarketing", true);
        }else{
            DLog.e("[setting]", "callSetMarketing : false");
            SharedPref.put(getApplicationContext(), "okmarketing", false);
        }
        pop_push();
        DLog.i("API_CALL", " //// ==> push : "+SHPre.getPush());
        DLog.i("API_CALL", " //// ==> marketing : "+SHPre.getMarketing());
        DLog.i("API_CALL", " //// ==> push2 : "+SharedPref.getValue(getApplicationContext(), "okpush", false));
        DLog.i("API_CALL", " //// ==> push2 : "+SharedPref.getValue(getApplicationContext(), "okmarketing", false));
    }

    /**
     * Empty, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AppRunning goes false here, paired with the true set in onCreate.
        SHVar.get().AppRunning = false;
        if(push_PopupDlg != null) push_PopupDlg.dismiss();
        if(marketing_PopupDlg2 != null) marketing_PopupDlg2.dismiss();
        // Finishing on pause means this screen does not resume; returning to it needs a new start.
        finish();
    }

    private void showPopup(String content) {
        // Popup2 receives recode 0 and the message text.
        Intent intent = new Intent(this, Popup2.class);

        intent.putExtra("recode",0);
        intent.putExtra("msg",content);

        startActivity(intent);
    }

    /**
     * Starts the next screen with fromIntro "ok", recycles this window's views 100 ms later,
     * dismisses the dialogs and finishes with no transition animation.
     */
    private void showActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("fromIntro", "ok");

        startActivity(intent);

        new Handler().postDelayed( new Runnable() {   
            public void run() {   
                RecycleUtils.recursiveRecycle(getWindow().getDecorView());
            }   
        }, 100);
        if(push_PopupDlg != null) push_PopupDlg.dismiss();
        if(marketing_PopupDlg2 != null) marketing_PopupDlg2.dismiss();
        finish();
        overridePendingTransition (0, 0);
    }
}
