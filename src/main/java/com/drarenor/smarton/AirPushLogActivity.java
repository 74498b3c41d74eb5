/*
 * Shows the user's received push messages as a paged list held in the shared SHVar PushList. A
 * background asyncTask fetches a page through SHPro.getPushList and posts a code to mainHandler.
 * On the main thread, that handler either rebuilds the whole list view (code 3, relayed to code 0)
 * or refreshes it after a further page (code 2). The list and the pushPage counter are shared by
 * the fetch task and the UI code, so onCreate and the refresh button reset the list before
 * fetching page 1. Messages 1 and 4 carry a row index in arg1 and open a channel screen or a
 * detail screen.
 */
package com.drarenor.smarton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarenor.adapter.AirPushLogAdapter;
import com.drarenor.common.DLog;
import com.drarenor.common.RecycleUtils;
import com.drarenor.common.SHPre;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.common.TabMenu;
import com.drarenor.mqtt.MQTT_RichPush_IMAGE;
import com.drarenor.mqtt.MQTT_RichPush_MOVIE;
import com.drarenor.mqtt.MQTT_RichPush_VIEW;
import com.drarenor.mqtt.MQTT_RichPush_WEB;
import com.drarenor.service.FcmPushService;

public class AirPushLogActivity extends TabMenu {

    /**
     * Footer row created only when a list build finds at least 30 entries; addPushList removes it
     * once a later page comes back short.
     */
    View pushListfooter = null;

    ListView listView;
    TextView txtEmpty;

    LayoutInflater mInflater = null;

    FrameLayout layout_listview;

    /**
     * One-based page number last requested; the footer's task increments it on the background
     * thread before fetching.
     */
    int pushPage = 1;
    /**
     * Row index copied from arg1 of message 1 before showHomeActivity reads PushList at it.
     */
    int analPos = 0;
    /**
     * Row index copied from arg1 of message 4 before showPushActivity reads PushList at it.
     */
    int listPosition = 0;
    /**
     * Most recently started fetch; onDestroy cancels it and onPostExecute clears it.
     */
    asyncTask task = null;
    AirPushLogAdapter listAdapter;

    private ProgressDialog mProgressDialog;
    /**
     * Set by alertDlg and read later by alertClick to decide what the positive button does.
     */
    int alertType = 0;
    ImageButton btn_refresh_pushList;

    /**
     * Runs on the main thread, so the background fetch posts codes here instead of touching views
     * itself; the same handler is passed to AirPushLogAdapter.
     */
    private Handler mainHandler = new Handler() {
        public void handleMessage(Message msg) {
            // A fetch that ends after the screen is gone builds and shows nothing.
            if (isDestroyed())
                return;

            switch (msg.what) {
                case 0: // 리스트 생성
                    createList();
                    break;

                case 1:
                    analPos = msg.arg1;
                    showHomeActivity(AnalHomeView.class);
                    break;

                case 2: //라인리플래시
                    addPushList();
                    break;

                case 3: //푸시메시지 수신
                    // Code 3, posted after a page-1 fetch, is re-posted as code 0, so the list is
                    // built on a later pass of the message queue.
                    mainHandler.sendEmptyMessage(0);
                    break;

                case 4: //상세 화면
                    DLog.i("AirPushLogActivity", "receive msg : "+msg.arg1);
                    listPosition = msg.arg1;
                    showPushActivity();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_push_log);

        setTop(SHPre.getTabCnt());
        setTabMenu();

        // Zeroes FcmPushService's static badge counter before badgeClear is called.
        FcmPushService.badge_num = 0;
        badgeClear();
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //서버에서 정보 받아오기
        DLog.d("AirPushLogActivity", "onCreate : getPushList()");
        // Starts from an empty shared list so the page-1 fetch begins it afresh, matching
        // pushPage's initial value of 1.
        SHVar.get().PushList.clear();

        {
            DLog.d("AirPushLogActivity", "task.execute(0)");
            // Kept in the task field, so onDestroy cancels it.
            task = new asyncTask();
            task.execute("0");
        }
    }

    protected void onDestroy() {
        if (task != null)
            task.cancel(true);
        if (listAdapter != null)
            listAdapter.close();
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();

        setTop(SHPre.getTabCnt());
        setTabMenu();

        // This is the only assignment of txtEmpty, and createList uses it without looking it up.
        txtEmpty = (TextView) findViewById(R.id.txt_empty);
    }

    //푸시 리스트 화면 구성
    private void createList() {

        // The spinner is non-cancelable and stays up until hideLoading at the end of the build.
        showLoading();

        btn_refresh_pushList = (ImageButton) findViewById(R.id.btn_refresh_pushlist);
        btn_refresh_pushList.setVisibility(View.VISIBLE);
        btn_refresh_pushList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "푸시 알림내역을 새로고침 하였습니다.", Toast.LENGTH_SHORT).show();
                // Each refresh resets pushPage and the shared list and starts a new page-1 fetch
                // whose code 3 leads back here, so the list view and adapter are built again from
                // scratch.
                pushPage = 1;

                SHVar.get().PushList.clear();

                {
                    DLog.d("AirPushLogActivity", "task.execute(0)");
                    task = new asyncTask();
                    task.execute("0");
                }
            }
        });


        //FrameLayout 선언
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        DLog.d("AirPush_CreateUI", "createList()");

        layout_listview = (FrameLayout) findViewById(R.id.layout_pushList);
        if (layout_listview != null) {
            // Drops the list view of a previous build so repeated refreshes do not stack list
            // views.
            layout_listview.removeAllViews();
        }

        listView = new ListView(this);
        listView.setLayoutParams(params);
        listView.setBackgroundColor(Color.alpha(0));
        listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
        listView.setSelector(R.color.transparent);
        listView.setDivider(null);

        //리스트 아답터 관리
        listAdapter = new AirPushLogAdapter(this, mainHandler);

        //푸시 메시지 갯수 많을 경우
        if (SHVar.get().PushList.size() >= 30) {
            // Reached with 30 or more entries, such as a full first page: the empty-list text is
            // hidden and a footer for loading more is added.
            txtEmpty.setVisibility(View.INVISIBLE);

            // footer View 준비.
            pushListfooter = getLayoutInflater().inflate(R.layout.footer, null);

            // "더 보기" 버튼 클릭시 수행 코드.
            pushListfooter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    ImageView img_plus = (ImageView) pushListfooter.findViewById(R.id.img_plus);
                    TextView txt_5 = (TextView) pushListfooter.findViewById(R.id.txt_5);
                    ProgressBar bar_1 = (ProgressBar) pushListfooter.findViewById(R.id.bar_1);

                    // Swaps the plus icon and label for a spinner while the next page loads;
                    // addPushList restores them or removes the footer.
                    img_plus.setVisibility(View.GONE);
                    txt_5.setVisibility(View.GONE);
                    bar_1.setVisibility(View.VISIBLE);


                    DLog.d("AirPushLogActivity", "createList : asyncTask.execute(1)");
                    // Type "1" increments pushPage before fetching, so the first click asks for
                    // page 2 and ends in code 2.
                    task = new asyncTask();
                    task.execute("1");
                }
            });

            listView.addFooterView(pushListfooter);
        } else {
            // With 1 to 29 entries the empty text is hidden and there is no footer; with 0 entries
            // it is shown.
            txtEmpty.setVisibility(SHVar.get().PushList.size() > 0 ? View.INVISIBLE : View.VISIBLE);
        }

        listView.setAdapter(listAdapter);
        layout_listview.addView(listView);

        SHPre.setTabClicked(getApplicationContext(), false);

        hideLoading();
    }

    // 리스트 등록
    private void addPushList() {

        if (pushListfooter != null) {
            // Example: after page 2, 60 or more entries restore the footer for another page; 59 or
            // fewer mean the last page was short, so the footer is removed.
            if (SHVar.get().PushList.size() >= pushPage * 30) {
                ImageView img_plus = (ImageView) pushListfooter.findViewById(R.id.img_plus);
                TextView txt_5 = (TextView) pushListfooter.findViewById(R.id.txt_5);
                ProgressBar bar_1 = (ProgressBar) pushListfooter.findViewById(R.id.bar_1);
                img_plus.setVisibility(View.VISIBLE);
                txt_5.setVisibility(View.VISIBLE);
                bar_1.setVisibility(View.GONE);
            } else {
                listView.removeFooterView(pushListfooter);
            }
        }

        // The existing adapter is notified rather than replaced, unlike the full rebuild in
        // createList.
        listAdapter.notifyDataSetChanged();

    }

    // 푸시 메세지 상세 화면 연결
    private void showPushActivity() {

        //푸시 메세지 데이터 얻기
        String type = SHVar.get().PushList.get(listPosition).type;
        String noti_msg = SHVar.get().PushList.get(listPosition).noti_msg;
        String pic_url = SHVar.get().PushList.get(listPosition).anal_pic_url;
        String rich_url = SHVar.get().PushList.get(listPosition).rich_url;
        String sender_nick = SHVar.get().PushList.get(listPosition).sender_nick;
        String anal_id = SHVar.get().PushList.get(listPosition).anal_id;
        String rcv_date = SHVar.get().PushList.get(listPosition).rcv_date;

        //메세지 담기
        Bundle bundle = new Bundle();
        // Every target screen receives the same extras, with from_list set to Y.
        bundle.putString("notiMessage", noti_msg);
        bundle.putString("pic_url", pic_url);
        bundle.putString("rich_url", rich_url);
        bundle.putString("type", type);
        bundle.putString("sender_nick", sender_nick);
        bundle.putString("anal_id", anal_id);
        bundle.putString("rcv_date", rcv_date);
        bundle.putString("from_list", "Y");

        // TEXT, an empty type and AUDIO all open MQTT_RichPush_VIEW; IMAGE, MOVIE and WEB each
        // open their own screen; any other type, null included, opens nothing.
        DLog.i("AirPushLogActivity", "start showPushActivity : " + type + " / " + noti_msg + " / " + pic_url + " / " + rich_url);
        //메세지 타입 별로 다른 화면 띄워주기
        if ("TEXT".equals(type) || "".equals(type)) {
            DLog.i("AirPushLogActivity", "start showPushActivity : show " + type);
            Intent intent = new Intent(this, MQTT_RichPush_VIEW.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if ("AUDIO".equals(type)) {
            DLog.i("AirPushLogActivity", "start showPushActivity : show " + type);
            Intent intent = new Intent(this, MQTT_RichPush_VIEW.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if ("IMAGE".equals(type)) {
            DLog.i("AirPushLogActivity", "start showPushActivity : show " + type);
            Intent intent = new Intent(this, MQTT_RichPush_IMAGE.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if ("MOVIE".equals(type)) {
            DLog.i("AirPushLogActivity", "start showPushActivity : show " + type);
            Intent intent = new Intent(this, MQTT_RichPush_MOVIE.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if ("WEB".equals(type)) {
            DLog.i("AirPushLogActivity", "start showPushActivity : show " + type);
            Intent intent = new Intent(this, MQTT_RichPush_WEB.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void showHomeActivity(Class<?> c) {

        String anal_id = SHVar.get().PushList.get(analPos).anal_id;

        // The channel screen receives anal_id as broadid and opens only when anal_id is longer
        // than two characters; otherwise the tap does nothing.
        if (anal_id != "1" && anal_id.length() > 2) {
            // 채널 정보 보기
            Intent intent = new Intent(this, c);
            intent.putExtra("broadid", SHVar.get().PushList.get(analPos).anal_id);
            startActivity(intent);
        }
    }

    private void showLiveActivity(Class<?> c) {
        Intent intent = new Intent(this, c);
        startActivity(intent);
    }

    public void onBackPressed() {
        pop_exit(findViewById(R.id.activity_frame));
    }

    /**
     * Type 0 gives a two-button exit prompt wired to alertClick; any other type leaves the text
     * and buttons null and shows the single-button form with no listener.
     */
    private void alertDlg(int type) {
        alertType = type;

        String msgTitle = null;
        String msg = null;
        String btnPositive = null;
        String btnNegative = null;
        int btnNum = 0;

        if (alertType == 0) {
            msg = "종료 하시겠습니까?";
            btnPositive = "확인";
            btnNegative = "취소";
            btnNum = 2;
        }

        if (btnNum == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(msgTitle)
                    .setMessage(msg)
                    .setPositiveButton(btnPositive, null)
                    .show();
        } else if (btnNum == 1) {
            new AlertDialog.Builder(this)
                    .setTitle(msgTitle)
                    .setMessage(msg)
                    .setPositiveButton(btnPositive, alertClick)
                    .setCancelable(false)
                    .show();
        } else if (btnNum == 2) {
            new AlertDialog.Builder(this)
                    .setTitle(msgTitle)
                    .setMessage(msg)
                    .setPositiveButton(btnPositive, alertClick)
                    .setNegativeButton(btnNegative, alertClick)
                    .show();
        }
    }

    private void showLoading() {
        // Dismisses and drops an earlier dialog first, so two builds in a row leave a single
        // spinner.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("방송정보 로딩 중..");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideLoading() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Only the positive button with alertType 0 acts: it recycles the window's views through
     * RecycleUtils and then finishes; the negative button just closes the dialog.
     */
    DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {

                if (alertType == 0) {
                    RecycleUtils.recursiveRecycle(getWindow().getDecorView());
                    finish();
                }
            }

        }
    };

    /**
     * Fetches one page off the main thread: "0" loads the current page and ends in code 3 (full
     * rebuild), "1" loads the next page and ends in code 2 (append). The result is always null.
     */
    class asyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... type) {

            if (type.length > 0) {
                // Integer.valueOf throws on a non-numeric argument; numbers other than 0 and 1
                // fetch nothing and post no message.
                switch (Integer.valueOf(type[0])) {
                    case 0: {
                        SHPro.getPushList(pushPage);
                        mainHandler.sendEmptyMessage(3);
                        break;
                    }

                    case 1: {
                        pushPage++;
                        DLog.d("AirPushLogActivity", "createList : getPushList()");
                        SHPro.getPushList(pushPage);
                        mainHandler.sendEmptyMessage(2);
                        break;
                    }

                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(String data) {
            // Clearing the field allows onDestroy to skip cancelling a task that has already
            // finished; a later task kept in the field stays there.
            if (task == this)
                task = null;
        }
    }
}
