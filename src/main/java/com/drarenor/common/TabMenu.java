/*
 * Activity holding the title bar, a horizontally scrolling six-button tab strip and an exit prompt
 * shared by the app's screens. setTop and setTabMenu find their views by id, so the content view
 * must already hold those ids before either is called. A tab click stores the new tab index
 * through SHPre and the strip's scroll offset in a static field, then starts the target screen and
 * finishes this one; setScroll on the new screen restores that offset. A phone-state listener
 * keeps SHVar.isCalling current so the speech button can refuse to start during a call.
 */
package com.drarenor.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.drarenor.service.FcmPushService;
import com.drarenor.smarton.AirAllActivity;
import com.drarenor.smarton.AirFavorActivity;
import com.drarenor.smarton.AirOpenActivity;
import com.drarenor.smarton.AirPushLogActivity;
import com.drarenor.smarton.AirSetActivity;
import com.drarenor.smarton.R;

import java.util.Random;

import org.json.JSONObject;

public class TabMenu extends Activity {
    private static final String LOG_TAG = "[TabMenu]";
    /**
     * Static so the offset survives the finish of one screen and the start of the next; written
     * just before a tab switch and read back by setScroll.
     */
    private static int horizontalScrollPosition = 0;
    public ImageView btnOpenlive, btnTotallive, btnFavorite, btnPushLog, btnSetting, btnRoboMarket;
    public HorizontalScrollView  scroll_menu;
    /**
     * Static and reassigned by each onCreate, so it points at the most recently created instance;
     * the speech button's toasts and speech start use it.
     */
    private static Context ctx;
    public TextView txtBadge;
    public ImageView btn_kiwoom, imgBadge,imgBadge_cast;
    public FrameLayout btnkiwoomheroes_frame;
    public ImageButton ib_stt;
    public TextView txtBadge_cast;

    public LinearLayout tabmenu_layout;

    /**
     * Holds the account-question dialog returned by show() in active_heroes; stays null until that
     * dialog has been shown once.
     */
    DialogInterface PopupDlg = null;    //키움팝업창

    public int point = 0;

    // 전화 상태 체크
    private TelephonyManager manager;
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            DLog.i(
                "TabMenu.java | onCallStateChanged",
                    "|state:"+state+"(ringing:1, offhook:2, idle:0)|number:"+incomingNumber+"|"
            );
            // Stores the raw state (0 idle, 1 ringing, 2 off-hook), so any non-zero value counts
            // as "in a call" for the speech button's check.
            SHVar.isCalling = state;

            SHPre.getVoiceRecognition();

        }
    };

    JSONObject exitPopUpObj;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.d(LOG_TAG,  "setScroll : ");
        ctx = this;

        // 통화상태 체크 객체 등록
        manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Registered here and again in onResume; kept while paused (isCalling still gates speech
        // on the screens over it) and unregistered in onDestroy.
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    protected void onResume() {
        // Calling listen again with the same listener replaces its registration rather than adding
        // a second one.
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // LISTEN_NONE removes this listener; after this SHVar.isCalling keeps its last value.
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * Sets the title from the screen index and decides whether the speech button shows. The button
     * is hidden first, then shown only by cases 0-4 and 6, so case 5 and any index outside 0-6
     * leave it hidden and leave the title as the layout has it.
     */
    public void setTop(int num){
        DLog.d(LOG_TAG,  "setTop : "+num);
        TextView txt_title = (TextView)findViewById(R.id.txt_title);
        btn_kiwoom = (ImageView)findViewById(R.id.btnkiwoomheroes);
        btnkiwoomheroes_frame = (FrameLayout)findViewById(R.id.btnkiwoomheroes_frame);
        scroll_menu = (HorizontalScrollView)findViewById(R.id.scroll_menu);
        ib_stt = (ImageButton)findViewById(R.id.ib_stt);
        ib_stt.setVisibility(View.GONE);

        ib_stt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.d("ib_stt","ib_stt");
                // Any non-zero call state (ringing or off-hook) blocks speech input with a toast;
                // only when idle does the voice-recognition setting get checked.
                if(SHVar.isCalling != 0){
                    Toast.makeText(ctx, "통화중에는 사용하실 수 없습니다.", Toast.LENGTH_SHORT).show();
                }else{
                    // 설정(음성인식 기능 체크 유무 확인)
                    if (SHPre.getVoiceRecognition()){
                        VoiceUtil.startGoogleSTT(ctx);
                    }else{
                        Toast.makeText(ctx, "설정에서 '음성인식 기능'을 체크해주세요.", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        String site_name = "";
        // getPlaySite() must not return null here because equals is called on it; each code other
        // than J1, M1 and YS, including an empty string, falls through to the final default name.
        if(SHPre.getPlaySite().equals("J1")){ // 주식원
            site_name = "주식원";
        }else if(SHPre.getPlaySite().equals("M1")){ // 머니원
            site_name = "머니원";
        }else if(SHPre.getPlaySite().equals("YS")){ // 윤선생주식교실
            site_name = "윤선생 주식교실";
        }else{
            site_name = "엑스원";
        }

        switch (num) {
            case 0: //공개방송
                // Only this screen resets the saved offset, so arriving here starts the tab strip
                // at its left edge while other screens keep the previous offset.
                horizontalScrollPosition = 0;
                txt_title.setText(site_name + " 공개방송");
                ib_stt.setVisibility(View.VISIBLE);
                break;
            case 1: //전체방송
                txt_title.setText(site_name + " 전체방송");
                ib_stt.setVisibility(View.VISIBLE);
                break;
            case 2: //즐겨찾기
                txt_title.setText("즐겨찾기");
                ib_stt.setVisibility(View.VISIBLE);
                break;
            case 3: //알림
                txt_title.setText("알 림");
                ib_stt.setVisibility(View.VISIBLE);
                break;
            case 4: //설정
                txt_title.setText("설 정");
                ib_stt.setVisibility(View.VISIBLE);
                break;
            case 5: //문자방송
                txt_title.setText("문자공개방송");
                break;
            case 6: //로보마켓
                txt_title.setText("로보마켓");
                ib_stt.setVisibility(View.VISIBLE);
                btn_kiwoom.setVisibility(View.GONE);
                // The cast means scroll_menu's parent must be a LinearLayout; zeroing the margins
                // lets the strip take the space the hidden button used.
                LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) scroll_menu.getLayoutParams();
                param1.setMargins(0, 0, 0, 0);
                scroll_menu.setLayoutParams(param1);
                break;
        }
    }

    /**
     * Resets the notification badge to "0" and hides it. txtBadge and imgBadge are only assigned
     * in setTabMenu, so that must run first.
     */
    public void badgeClear(){
        txtBadge.setText("0");
        imgBadge.setVisibility(View.INVISIBLE);
        txtBadge.setVisibility(View.INVISIBLE);
    }
    /**
     * Same reset for the cast badge; txtBadge_cast and imgBadge_cast must be assigned before this
     * is called.
     */
    public void badgeCastClear(){
        txtBadge_cast.setText("0");
        imgBadge_cast.setVisibility(View.INVISIBLE);
        txtBadge_cast.setVisibility(View.INVISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setScroll(){
        DLog.d(LOG_TAG, "setScroll : "+horizontalScrollPosition);

        final Runnable r = new Runnable() {

            @Override
            public void run() {
                scroll_menu.scrollTo(horizontalScrollPosition, 0);
            }
        };
        // Posting to the view's queue 10 ms later runs the scroll after the current pass instead
        // of immediately; the offset read is whatever horizontalScrollPosition holds at run time.
        scroll_menu.postDelayed(r, 10);

    }

    public void setTabMenu(){
        btnOpenlive = (ImageView)findViewById(R.id.btnOpenlive);
        btnTotallive = (ImageView)findViewById(R.id.btnTotallive);
        btnFavorite = (ImageView)findViewById(R.id.btnFavorite);
        btnPushLog = (ImageView)findViewById(R.id.btnPushLog);
        btnSetting = (ImageView)findViewById(R.id.btnSetting);
        btnRoboMarket = (ImageView)findViewById(R.id.btnRoboMarket);
        btn_kiwoom = (ImageView)findViewById(R.id.btnkiwoomheroes);
        imgBadge = (ImageView)findViewById(R.id.imgBadge);
        txtBadge = (TextView)findViewById(R.id.txtBadge);
        scroll_menu = (HorizontalScrollView)findViewById(R.id.scroll_menu);

        // 탭 버튼 너비 설정
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Each tab is a fifth of the screen width and four fifths of that tall, e.g. 1080 px wide
        // gives w = 216 and h = 216 - 43 = 173. Six tabs at that width total 6/5 of the screen.
        int w = metrics.widthPixels/5;
        int h =  w - w/5;

        btnOpenlive.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        btnTotallive.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        btnFavorite.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        // Unlike the others this button gets FrameLayout params; the params type has to match the
        // type of the view's parent.
        btnPushLog.setLayoutParams(new FrameLayout.LayoutParams(w, h));
        btnSetting.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        btnRoboMarket.setLayoutParams(new LinearLayout.LayoutParams(w, h));

        //  badge 생성
        if (FcmPushService.badge_num > 0)
        {
            imgBadge.setVisibility(View.VISIBLE);
            txtBadge.setVisibility(View.VISIBLE);
            txtBadge.setText(FcmPushService.badge_num + "");
        }

        DLog.i("setTabMenu", "pushcast_badge_num : " + FcmPushService.pushcast_badge_num);
        //  badge cast 생성
        if (FcmPushService.pushcast_badge_num > 0)
        {
            imgBadge_cast.setVisibility(View.VISIBLE);
            txtBadge_cast.setVisibility(View.VISIBLE);
            txtBadge_cast.setText(FcmPushService.pushcast_badge_num + "");
        }

        setScroll();
        //On
        switch (SHPre.getTabCnt()) {
            case 0: // 공개방송
                btnOpenlive.setImageDrawable(getResources().getDrawable(R.drawable.tab_openlive_on));
                break;
            case 1: // 전체방송
                btnTotallive.setImageDrawable(getResources().getDrawable(R.drawable.tab_totallive_on));
                break;
            case 2: // 즐겨찾기
                btnFavorite.setImageDrawable(getResources().getDrawable(R.drawable.tab_favorite_on));
                break;
            case 3: // 알림
                btnPushLog.setImageDrawable(getResources().getDrawable(R.drawable.tab_sms_on));
                break;
            case 4: // 설정
                btnSetting.setImageDrawable(getResources().getDrawable(R.drawable.tab_setting_on));
                break;
            case 6:   // 로보마켓
                btnRoboMarket.setImageDrawable(getResources().getDrawable(R.drawable.tab_robo_on));
                break;
        }
        // 공개방송
        btnOpenlive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the tab already shown does nothing. When the tab-clicked flag is already
                // set, the tap is ignored as well, so a second tap cannot start another screen
                // while the flag stays set. The index is saved before showActivity so the next
                // screen highlights this tab.
                if (SHPre.getTabCnt() == 0) {
                    return;
                }
                if(SHPre.getTabClicked()) return;

                SHPre.setTabClicked(getApplicationContext(), true);
                SHPre.setTabCnt(getApplicationContext(), 0);
                // Saves the strip's current scroll position so the new screen's setScroll can put
                // it back where the user left it.
                horizontalScrollPosition = scroll_menu.getScrollX();
                showActivity(AirOpenActivity.class);
            }
        });
        // 전체방송
        btnTotallive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SHPre.getTabCnt() == 1) {
                    return;
                }

                if(SHPre.getTabClicked()) return;

                SHPre.setTabClicked(getApplicationContext(), true);
                SHPre.setTabCnt(getApplicationContext(), 1);
                horizontalScrollPosition = scroll_menu.getScrollX();
                showActivity(AirAllActivity.class);
            }
        });
        // 즐겨찾기
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SHPre.getTabCnt() == 2) {
                    return;
                }
                if (SHPre.getTabClicked()) {
                    return;
                }

                SHPre.setTabClicked(getApplicationContext(), true);
                SHPre.setTabCnt(getApplicationContext(), 2);
                horizontalScrollPosition = scroll_menu.getScrollX();
                showActivity(AirFavorActivity.class);
            }
        });
        // 알림
        btnPushLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SHPre.getTabCnt() == 3) {

                    return;
                }
                if(SHPre.getTabClicked()) return;

                SHPre.setTabClicked(getApplicationContext(), true);
                SHPre.setTabCnt(getApplicationContext(), 3);
                horizontalScrollPosition = scroll_menu.getScrollX();
                showActivity(AirPushLogActivity.class);
            }
        });
        // 설정
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SHPre.getTabCnt() == 4) {
                    return;
                }
                if(SHPre.getTabClicked()) return;

                SHPre.setTabClicked(getApplicationContext(), true);
                SHPre.setTabCnt(getApplicationContext(), 4);
                horizontalScrollPosition = scroll_menu.getScrollX();
                showActivity(AirSetActivity.class);
            }
        });
        // 로보마켓
        btnRoboMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                return;
            }
        });
        // Passes fixed menu and code values to active_heroes.
        btn_kiwoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                active_heroes("jusikon1", "039490");

            }
        });
    }

    //각 액티비티 호출
    private void showActivity(Class<?> activity) {
        // Finishing right after starting the next screen keeps one tab screen on the back stack;
        // overridePendingTransition(0, 0) must follow startActivity/finish to drop the switch
        // animation.
        startActivity(new Intent(this, activity));
        finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Reports the tap through SHPro.Send_countup with the menu value, then opens the target app
     * through a deep link carrying code if getAvailableTargetApp finds it installed. Otherwise it
     * asks whether the user has an account: "yes" offers the app's store page in a second dialog,
     * "no" opens a web page in the browser.
     */
    private void active_heroes(String menu, String code) {

        SHPro.Send_countup(menu);
        DLog.e("chat", "active_heroes button : " + menu);
        DLog.e("chat", "active_heroes code : " + code);


        //키움 설치 체크
        if (SHPre.getAvailableTargetApp("com.linkzen.app", TabMenu.this)) {

            DLog.e("chat", "active_heroes start");

            Uri uri = Uri.parse("kiwoomheros://kiwoomheroshost?menu=0002&code="+code+"&from=jusikon");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK starts the external app in its own task; SINGLE_TOP reuses its activity
            // when it is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } else {
            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(TabMenu.this);
            alert_confirm.setTitle("안녕하세요 고객님.\n키움증권 계좌가 있으신가요?").setIcon(R.drawable.ic_launcher)
                    .setPositiveButton("계좌 보유", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AlertDialog.Builder(TabMenu.this)
                                    .setTitle("키움증권 영웅문S를 설치하시겠습니까?")
                                    .setIcon(R.drawable.ic_launcher)
                                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Uri uri = Uri.parse("market://details?id=com.linkzen.app");
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).show();

                        }
                    }).setNegativeButton("계좌 미보유", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("https://m.kiwoom.com/jsp/nkm/mobile/guidance/GuidAcctInitGuid.jsp?mlogac=APP_jusikon");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });

            // Only this first dialog is kept in PopupDlg; the nested install dialog is not stored.
            PopupDlg = alert_confirm.show();
        }
        DLog.e("chat", "active_heroes end");
    }

    // 종료 팝업창
    public void pop_exit(final View view)
    {
        // Builds the exit prompt. When ExitPopUpList has entries, a full-screen focusable popup
        // from popup4 is shown 100 ms later with a randomly picked image and link. When the list
        // is empty, a plain confirmation dialog handled by alertClick is used instead.
        final PopupWindow popup = new PopupWindow();
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popup_layout = inflater.inflate(R.layout.popup4, null);

        popup.setContentView(popup_layout);
        popup.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        popup.setTouchable(true);
        popup.setOutsideTouchable(false);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());

        Button btnClosePopupWindow = (Button) popup_layout.findViewById(R.id.btn_ok);
        Button btnCancle = (Button) popup_layout.findViewById(R.id.btn_cancel);
        ImageView iv_popup4_img = (ImageView) popup_layout.findViewById(R.id.iv_popup4_img);
        btnClosePopupWindow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                popup.dismiss();
                // Clearing AppRunning before recycling the view tree and finishing is the only
                // difference from the dialog path in alertClick, which does not touch this flag.
                SHVar.get().AppRunning = false;

                RecycleUtils.recursiveRecycle(getWindow().getDecorView());
                finish();
            }
        });
        btnCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                popup.dismiss();
            }
        });
        // 이미지 선정하여 노출
        if(SHVar.get().ExitPopUpList.size() > 0){
            try {
                // 광고 배너 리스트 중 이미지 선정
                Random rd = new Random();
                // nextInt(size) returns 0 to size-1, e.g. a list of 3 yields index 0, 1 or 2, so
                // the get below stays in range; the size check above keeps nextInt from receiving
                // 0.
                int position = rd.nextInt(SHVar.get().ExitPopUpList.size()); // 배너 인덱스 중 선정
                exitPopUpObj = SHVar.get().ExitPopUpList.get(position);
                // getString throws when a key is missing; the catch below then skips the image and
                // its click handler, but the popup is still shown with its buttons.
                String popup_url = exitPopUpObj.getString("popup_url");
                final String popup_link = exitPopUpObj.getString("popup_link");
                if (!"".equals(popup_url) && popup_url != null) {
                    // Caches the image on disk but skips the memory cache, and dontAnimate shows
                    // it without a fade.
                    Glide.with(this).load(popup_url)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)
                            .dontAnimate().into(iv_popup4_img);
                }
                // 팝업 클릭시 광고 링크로 이동
                iv_popup4_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // An empty link makes a tap on the image do nothing; a link no app can
                            // open throws, which is caught here so the popup stays up.
                            if (!"".equals(popup_link) && popup_link != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(popup_link));
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The Handler is bound to the calling thread's looper, so the popup appears on that
            // thread 100 ms after this method returns; view is only the anchor for centering.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run()
                {
                    popup.showAtLocation(view, Gravity.CENTER, 0, 0);
                }
            }, 100L);


        }else{
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage("종료 하시겠습니까?")
                    .setPositiveButton("확인", alertClick)
                    .setNegativeButton("취소", alertClick)
                    .show();
        }
    }

    /**
     * Shared by both buttons of the fallback exit dialog, so it has to tell them apart by which.
     */
    DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Only "확인" finishes; "취소" just closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                // Recycling the whole view tree before finish releases its drawables; nothing on
                // this screen may be used afterwards.
                RecycleUtils.recursiveRecycle(getWindow().getDecorView());
                finish();
            }
        }
    };

}
