/*
 * Drives a settings screen that shows who is logged in and lets the user toggle radio mode, push
 * and marketing notices, cellular data and voice recognition, and lists per-analyst FreeSMS
 * entries. onCreate builds the views through createUI and starts asyncTask with
 * "callGetFreeSMSApi". When that task finishes, it rebuilds the UI and posts message 0 so
 * setSMSlist attaches an AirSetAdapter bound to mainHandler. The adapter and the click listeners
 * talk back through mainHandler's message codes, which open popups for a result or start further
 * asyncTask calls. Their results come back through onActivityResult or onPostExecute, which update
 * SharedPref, SHPre and the check icons.
 */
package com.drarenor.smarton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.ui.view.OAuthLoginButton;
import com.drarenor.adapter.AirSetAdapter;
import com.drarenor.common.DBManager;
import com.drarenor.common.DLog;
import com.drarenor.common.RecycleUtils;
import com.drarenor.common.SHPre;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;
import com.drarenor.common.TabMenu;
import com.drarenor.data.BroadData;
import com.drarenor.data.FreeSMSData;
import com.drarenor.data.LoginData;

/**
 * 설정 화면
 * @brief
 * 로그인 정보, 알림/라디오모드/3G/음성인식 설정과 FreeSMS 리스트를 나타낸다.
 */
public class AirSetActivity extends TabMenu {
	ListView listView;
	AirSetAdapter listAdapter;
	TextView txt_nick;
	/**
	 * Static, so it is shared by every instance of the screen; onCreate fetches the singleton and
	 * calls init on it again each time the activity is created.
	 */
	private static OAuthLogin mOAuthLoginInstance;
	ImageButton btn_login;
	ImageButton btn_logout;
	ImageButton btn_free_join;
	private OAuthLoginButton mOAuthLogoutButton;
    private Context mContext;
	//
	ImageView imgPush;
	ImageView imgMarketing;
	private static String OAUTH_CLIENT_ID = "YOUR_NAVER_CLIENT_ID";
	private static String OAUTH_CLIENT_SECRET = "YOUR_NAVER_CLIENT_SECRET";
	private static String OAUTH_CLIENT_NAME = "예시앱";
	
	//
	ImageView imgRadio;
	ImageView imgVoiceRecognition;									// 음성인식
	ImageView img3G;
	// 메시지 핸들러
	public final int REQ_LOGIN = 0;
	/**
	 * These codes serve two roles: they are sent as mainHandler message codes and reused as
	 * startActivityForResult request codes, so onActivityResult can tell which popup returned.
	 */
	public final int PUSH_ACCEPT = 4;
	public final int PUSH_REJECT = 5;
	public final int MARKETING_ACCEPT = 6;
	public final int MARKETING_REJECT = 7;
	public final int VOICE_RECOGNITION_ALLOWED = 8;
	public final int CELLULAR_DATA_ALLOWED = 9;
	// AlertDlg
	
	int alertType = 0;
	/**
	 * Holds only the tasks started from onCreate and the login result, so onDestroy can cancel
	 * them; the push and FreeSMS-change tasks are started without being stored here.
	 */
	asyncTask task;

	

	/** 현재 엑티비티 라이프사이클 이벤트 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.airsetactivity);
        mContext = this;

        TextView title_logininfo = (TextView) findViewById(R.id.txt_title_logininfo);

        // Picks the login-info title from the stored play-site code: "M1" and "YS" each get their
        // own text, and any other value, including the "" default, gets the third.
        if("M1".equals(SharedPref.getValue(this, getString(R.string.COMMON_VAL_SP_PLAY_SITE),""))) {
            title_logininfo.setText("하늘투자 로그인 정보");
        } else if("YS".equals(SharedPref.getValue(this, getString(R.string.COMMON_VAL_SP_PLAY_SITE),""))) {
            title_logininfo.setText("새봄 투자교실 로그인 정보");
        } else {
            title_logininfo.setText("누리증권 로그인 정보");
        }

		// 개발시 login 정보 확인 출력
		DBManager db = new DBManager(this);
		// Columns are read by position: 0 is the id, 1 the corp code and 2 the reg id; the values
		// are only logged, and only when the cursor has a row.
		Cursor cursor = db.select_loginInfo();
		DLog.i("airset login","setTopic db.select_loginInfo");
		if(cursor.moveToFirst()) {
			String id = cursor.getString(0);
			String corp_cd = cursor.getString(1);
			String reg_id = cursor.getString(2);
			DLog.i("airset login","id : " + id);
			DLog.i("airset login","corp_cd : " + corp_cd);
			DLog.i("airset login","reg_id : " + reg_id);
		}
		DLog.i("airset login","accnt_id : " + SHVar.get().myData.accnt_id);
		cursor.close();
		db.close();

		setTop(SHPre.getTabCnt());
		setTabMenu();

		mOAuthLoginInstance = OAuthLogin.getInstance();
		// Must run before createUI, because the logout button listener in createUI calls logout on
		// this instance.
		mOAuthLoginInstance.init(mContext, OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET, OAUTH_CLIENT_NAME);

		createUI();

		// The task's onPostExecute calls createUI a second time and then posts message 0, so the
		// list is only attached after the FreeSMS data is ready.
		task = new asyncTask();
		task.execute(new String[] { "callGetFreeSMSApi" });
	}

	@Override
	protected void onDestroy() {
		DLog.i("airset","onDestroy : ");
		// Cancels the stored task with interruption; onPostExecute sets the field back to null
		// once a task completes, so a finished task is not cancelled.
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		View view = findViewById(R.id.activity_frame);
		pop_exit(view);
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// 로그인 화면에서 리턴되어 온 경우
		if (reqCode == REQ_LOGIN) {
			// Only a successful login reloads the FreeSMS data; a cancelled login leaves the
			// screen unchanged.
			if (resultCode == RESULT_OK) {
				DLog.i("airset","onActivityResult createUI : " + reqCode + " / " + resultCode);
				task = new asyncTask();
				task.execute(new String[] { "callGetFreeSMSApi" });
			}
		}
		else if(reqCode == VOICE_RECOGNITION_ALLOWED) {
			SHPre.getVoiceRecognition();
		}
		else if(reqCode == PUSH_ACCEPT) {
			if (resultCode == RESULT_OK) {
				// Push and marketing depend on each other: when marketing is already on, accepting
				// push goes to the server and the flag changes only after onPostExecute sees
				// success. When marketing is off, the push flag and icon change only on the
				// device.
				if(SharedPref.getValue(AirSetActivity.this, getString(R.string.COMMON_VAL_SP_OK_MARKETING),false)) {
					new asyncTask().execute(new String[]{"callSetRegPushApi", "RCV_PUSH", "Y", "touchPushY"});
				}
				else {
					SharedPref.put(AirSetActivity.this, getString(R.string.COMMON_VAL_SP_OK_PUSH), true);
					imgPush.setImageResource(R.drawable.btn_check_select);
				}
			}
		}
		else if(reqCode == PUSH_REJECT) {
			if (resultCode == RESULT_OK) {
				if(SharedPref.getValue(AirSetActivity.this, getString(R.string.COMMON_VAL_SP_OK_MARKETING),false)) {
					new asyncTask().execute(new String[]{"callSetRegPushApi", "RCV_PUSH", "N", "touchPushN"});
				}
				else {
					SharedPref.put(AirSetActivity.this, getString(R.string.COMMON_VAL_SP_OK_PUSH), false);
					imgPush.setImageResource(R.drawable.btn_check);
				}
			}
		}
		else if(reqCode == MARKETING_ACCEPT) {
			if (resultCode == RESULT_OK) {
				// Mirror of the push branches: the server is called only when push is already
				// enabled. The key sent is still "RCV_PUSH", and the touch tag tells onPostExecute
				// which flag and icon to update.
				if(SharedPref.getValue(AirSetActivity.this, getString(R.string.COMMON_VAL_SP_OK_PUSH),false)) {
					new asyncTask().execute(new String[]{"callSetRegPushApi", "RCV_PUSH", "Y", "touchMarketingY"});
				}
				else {
					SharedPref.put(AirSetActivity.this, getString(R.string.COMMON_VAL_SP_OK_MARKETING), true);
					imgMarketing.setImageResource(R.drawable.btn_check_select);
				}
			}
		}
		else if(reqCode == MARKETING_REJECT) {
			if (resultCode == RESULT_OK) {
				if(SharedPref.getValue(AirSetActivity.this, getString(R.string.COMMON_VAL_SP_OK_PUSH),false)) {
					new asyncTask().execute(new String[]{"callSetRegPushApi", "RCV_PUSH", "N", "touchMarketingN"});
				}
				else {
					SharedPref.put(AirSetActivity.this, getString(R.string.COMMON_VAL_SP_OK_MARKETING), false);
					imgMarketing.setImageResource(R.drawable.btn_check);
				}
			}
		}
	}

	/** FreeSMS 조회 및 리스트화면 설정 */
	private void createSMS() {
		// When logged in, the fetch result is ignored here; when logged out, the list is rebuilt
		// on the device with every entry marked as not registered.
		if (SHVar.get().bLogin) {
			SHPro.getFreeSMS(SHVar.get().myData.accnt_id);
		} else {

			// 현재 리스트에 있는값만 테이블에 넣음
			SHVar.get().FreeSMSList.clear();
			// Entries are keyed by site_anal_id, so two broadcasts with the same analyst leave one
			// entry, and the later one wins; null entries in AirAll are skipped.
			for (int i = 0; i < SHVar.get().AirAll.size(); i++) {
				BroadData airData = SHVar.get().AirAll.get(i);
				if (airData != null) {
					FreeSMSData freeSMSData = new FreeSMSData();
					freeSMSData.anal_id = airData.site_anal_id;
					freeSMSData.anal_nick = airData.anal_nick;
					freeSMSData.isReg = "N";
					SHVar.get().FreeSMSList.put(freeSMSData.anal_id, freeSMSData);
				}
			}
		}
		// Message 0 makes the handler call setSMSlist, which builds a new adapter over the list
		// just filled.
		mainHandler.sendEmptyMessage(0);
	}
	
	/** 다른액티비티로 이동 */
	private void showActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("fromIntro",  "no");
		startActivity(intent);
		
		// Recycles the current view tree before finish, then passes zero animations so the switch
		// to the next screen has no transition.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		finish();
		overridePendingTransition(0, 0);
	}

	/** 화면 구성 및 버튼 이벤트 설정 */
	private void createUI() {
		//////////////////////////////////////////////////////////////////
		txt_nick = (TextView) findViewById(R.id.txt_nick);
		btn_login = (ImageButton) findViewById(R.id.btn_login);
		btn_logout = (ImageButton) findViewById(R.id.btn_logout);
		btn_free_join = (ImageButton) findViewById(R.id.btn_free_join);
		mOAuthLogoutButton = (OAuthLoginButton) findViewById(R.id.buttonOAuthLogoutImg);
		
		// Three display states: a normal login shows the plain logout button, an OAuth login shows
		// only the OAuth logout button with its small image, and logged out shows login and join
		// with the guest nickname.
		DLog.d("airset", "createUI blogin & naver : " + SHVar.get().bLogin + " / " + SHPre.getNaverLogin());
		// 로그인 상태
		if (SHVar.get().bLogin && !SHPre.getNaverLogin()) {
			txt_nick.setText(SHVar.get().myData.nickname);
			btn_login.setVisibility(View.INVISIBLE);
			btn_logout.setVisibility(View.VISIBLE);
			btn_free_join.setVisibility(View.INVISIBLE);
			mOAuthLogoutButton.setVisibility(View.INVISIBLE);
		} else if (SHVar.get().bLogin && SHPre.getNaverLogin())
		{
			txt_nick.setText(SHVar.get().myData.nickname);

			btn_login.setVisibility(View.INVISIBLE);
			btn_logout.setVisibility(View.INVISIBLE);
			btn_free_join.setVisibility(View.INVISIBLE);
			mOAuthLogoutButton.setVisibility(View.VISIBLE);
			mOAuthLogoutButton.setBgResourceId(R.drawable.naver_logout_green_small);

		}
		else {
		// 로그아웃 상태일때
			txt_nick.setText("손님");
			btn_login.setVisibility(View.VISIBLE);
			btn_logout.setVisibility(View.INVISIBLE);
			btn_free_join.setVisibility(View.VISIBLE);
			mOAuthLogoutButton.setVisibility(View.INVISIBLE);
		}
		
		//회원가입
		btn_free_join.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses request code 1 and passes it in the "recode" extra.
				showActivityForResult(webview.class, 1);
			}
		});
		
		// 로그인 버튼 이벤트
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Login goes through the handler as message 1, which opens LoginActivity with
			    // REQ_LOGIN so its result reloads the FreeSMS list.
			    mainHandler.sendEmptyMessage(1);
			}
		});
		

		// 로그아웃 버튼 이벤트
		btn_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 리스트 초기화
				if(listAdapter != null)
					listAdapter.clear();
				// Order matters: the stored login row and in-memory user data are cleared before
				// createSMS, which checks bLogin to decide whether to fetch from the server or
				// build the logged-out list.
				clearLoginInfo();
				SHPre.initMyInfoData();
				txt_nick.setText("손님");
				btn_logout.setVisibility(View.INVISIBLE);
				btn_login.setVisibility(View.VISIBLE);
				btn_free_join.setVisibility(View.VISIBLE);
				mOAuthLogoutButton.setVisibility(View.INVISIBLE);
				
				createSMS(); 
			}
		});
		mOAuthLogoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The OAuth session is logged out first; the remaining steps repeat the plain
				// logout path exactly.
				mOAuthLoginInstance.logout(mContext);
				if(listAdapter != null)
					listAdapter.clear();
				clearLoginInfo();
				SHPre.initMyInfoData();
				txt_nick.setText("손님");
				btn_logout.setVisibility(View.INVISIBLE);
				btn_login.setVisibility(View.VISIBLE);
				btn_free_join.setVisibility(View.VISIBLE);
				mOAuthLogoutButton.setVisibility(View.INVISIBLE);

				createSMS();
			}
		});
		//////////////////////////////////////////////////////////////////
		// radio
		imgRadio = (ImageView) findViewById(R.id.img_Radio);
		if (SHPre.getRadioMode()) {
			imgRadio.setImageResource(R.drawable.btn_check_select);
		} else
			imgRadio.setImageResource(R.drawable.btn_check);
		imgRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// radio
				if (SHPre.getRadioMode()) {
					// Radio mode flips right away; the dialog only informs the user and its button
					// has no listener, so the change cannot be cancelled.
					new AlertDialog.Builder(mContext).setTitle("라디오모드 설정 해제").setMessage("방송시청 중 홈버튼을 누를경우\n방송재생이 중지됩니다.")
							.setPositiveButton("확인", null).setCancelable(false).show();
					SHPre.setRadioMode(false);
					imgRadio.setImageResource(R.drawable.btn_check);
				} else {
					new AlertDialog.Builder(mContext).setTitle("라디오모드 설정").setMessage("방송시청 중 홈버튼을 누를경우\n방송재생이 계속됩니다."
							+ "\n(*주의:무선인터넷(wifi)환경이 아닐경우 데이터가 소진됨에 따라 통신요금이 부과될 수 있습니다.)").setPositiveButton("확인", null)
							.setCancelable(false).show();
					SHPre.setRadioMode(true);
					imgRadio.setImageResource(R.drawable.btn_check_select);
				}
			}
		});
		//////////////////////////////////////////////////////////////////
		// push
		imgPush = (ImageView) findViewById(R.id.img_push);
		if (SharedPref.getValue(getApplicationContext(), getString(R.string.COMMON_VAL_SP_OK_PUSH),false)) {
			imgPush.setImageResource(R.drawable.btn_check_select);
		} else {
			imgPush.setImageResource(R.drawable.btn_check);
		}
		
		imgPush.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click does not change the flag itself; it asks the handler to open Popup3
				// with the matching request code, and the actual change happens in
				// onActivityResult.
				if (SharedPref.getValue(getApplicationContext(), getString(R.string.COMMON_VAL_SP_OK_PUSH),false)) {
					mainHandler.sendEmptyMessage(PUSH_REJECT);
				} else {
					mainHandler.sendEmptyMessage(PUSH_ACCEPT);
				}
			}
		});

		imgMarketing = (ImageView) findViewById(R.id.img_marketing);
		if (SharedPref.getValue(getApplicationContext(), getString(R.string.COMMON_VAL_SP_OK_MARKETING),false)) {
			imgMarketing.setImageResource(R.drawable.btn_check_select);
		} else {
			imgMarketing.setImageResource(R.drawable.btn_check);
		}

		imgMarketing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SharedPref.getValue(getApplication(), getString(R.string.COMMON_VAL_SP_OK_MARKETING),false)) {
					mainHandler.sendEmptyMessage(MARKETING_REJECT);
				} else {
					mainHandler.sendEmptyMessage(MARKETING_ACCEPT);
				}
			}
		});
		//////////////////////////////////////////////////////////////////
		// 3G
		img3G = (ImageView) findViewById(R.id.img_3g);
		if (SHPre.get3G()) {
			img3G.setImageResource(R.drawable.btn_check_select);
		} else
			img3G.setImageResource(R.drawable.btn_check);
		img3G.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes the inverted stored value, then sets SHVar.is3G to the negation of the
				// value just stored; the icon is chosen from the new stored value.
				SHPre.set3G(getApplicationContext(), !SHPre.get3G());
				SHVar.get().is3G = !SHPre.get3G();
				if (SHPre.get3G()) {
					img3G.setImageResource(R.drawable.btn_check_select);
					// Enabling cellular data also opens Popup2 with this request code; turning it
					// off only updates the icon.
					mainHandler.sendEmptyMessage(CELLULAR_DATA_ALLOWED);
				} else {
					img3G.setImageResource(R.drawable.btn_check);

				}
			}
		});
		//////////////////////////////////////////////////////////////////
		// 음성인식
		imgVoiceRecognition = (ImageView) findViewById(R.id.img_voice_recognition);
		if (SHPre.getVoiceRecognition()) {
			imgVoiceRecognition.setImageResource(R.drawable.btn_check_select);
		} else
			imgVoiceRecognition.setImageResource(R.drawable.btn_check);
		imgVoiceRecognition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggled through SHPre with no popup or server call; the icon follows the stored
				// value read back after the write.
				SHPre.setVoiceRecognition(!SHPre.getVoiceRecognition());
				if (SHPre.getVoiceRecognition()) {
					imgVoiceRecognition.setImageResource(R.drawable.btn_check_select);
				} else {
					imgVoiceRecognition.setImageResource(R.drawable.btn_check);
				}
			}
		});
		//////////////////////////////////////////////////////////////////
		// descript
		TextView txtCellular = (TextView) findViewById(R.id.txt_3g);
		txtCellular.setText("3G로 접속할 경우 가입하신 요금제에 따라 데이터 요금이 발생할 수 있습니다."
				+ "\n(통신상태가 좋지 않을 경우 음성만 출력됩니다.)");
		//////////////////////////////////////////////////////////////////
		// listview

		listView = (ListView) findViewById(R.id.listview);
		// Transparent background, cache hint and selector keep the screen background visible while
		// the list scrolls and when rows are touched.
		listView.setBackgroundColor(Color.alpha(0));
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		listView.setSelector(R.color.transparent);
		//////////////////////////////////////////////////////////////////
	}
	
	private void clearLoginInfo() {
		DBManager db = new DBManager(this);
		// Runs the DBManager onCreate on the writable database before deleting the login row; the
		// LoginData object built after it is not passed anywhere.
		db.onCreate(db.getWritableDatabase());

		db.delete_login_info();
		LoginData login = new LoginData();
		login.corp = "";
		login.id = "";
		login.reg_id = "";
		db.close();
	}
	
	/** FreeSMS 리스트 화면 설정 */
	private void setSMSlist() {
		DLog.d("airset","setSMSlist : ");
		listView.setVisibility(View.VISIBLE);
		// A new adapter is made on each call and is given mainHandler, which is how row actions
		// reach message 10 with the row index.
		listAdapter = new AirSetAdapter(this, mainHandler);
        listView.setAdapter(listAdapter);

		SHPre.setTabClicked(getApplicationContext(),false);
	}

	/** FreeSMS 요청 */
	private void putFreeSMS(int idx) {
		// idx indexes AirAll, and the matching FreeSMS entry is found by that row's site_anal_id;
		// the current isReg value is sent so the server can switch it.
		BroadData broadData = SHVar.get().AirAll.get(idx);
		FreeSMSData freeSMSData = SHVar.get().FreeSMSList.get(broadData.site_anal_id);
		if (freeSMSData != null) {
			new asyncTask()
					.execute(new String[] { "callChangeFreeSMSApi", freeSMSData.anal_id, freeSMSData.isReg, String.valueOf(idx) });
		}
		else {
			DLog.e("putFreeSMS", "freeSMSData is null");
		}
	}

	private void showActivityForResult(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("fromIntro", "no");
		// Always uses REQ_LOGIN, so any screen opened this way is treated as a login when it
		// returns.
		startActivityForResult(intent, REQ_LOGIN);
	}
	private void showActivityForResult(Class<?> cls, int requestCode) {
		Intent intent = new Intent(this, cls);
		// The request code is also passed as the "recode" extra, so the opened popup can read
		// which case started it.
		intent.putExtra("recode", requestCode);
		startActivityForResult(intent, requestCode);
	}
	private void showPopup(String popupMsg){
		Intent intent = new Intent(this, Popup2.class);
		intent.putExtra("msg", popupMsg);
		startActivity(intent);
	}

	/** Handler */
	private Handler mainHandler = new Handler() {
		// Created with no explicit Looper, so it binds to the thread that builds the activity;
		// messages posted from doInBackground are therefore handled on that thread, where views
		// may be touched.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					DLog.d("airset","mainHandler : msg 0");
					setSMSlist();
					break;
				}
				case PUSH_REJECT:
					showActivityForResult(Popup3.class, PUSH_REJECT);
					break;
				case PUSH_ACCEPT:
					showActivityForResult(Popup3.class, PUSH_ACCEPT);
					break;
				case MARKETING_REJECT:
					showActivityForResult(Popup3.class, MARKETING_REJECT);
					break;
				case MARKETING_ACCEPT:
					showActivityForResult(Popup3.class, MARKETING_ACCEPT);
					break;
				case CELLULAR_DATA_ALLOWED: {
					showActivityForResult(Popup2.class, CELLULAR_DATA_ALLOWED);
					break;
				}
				case 1: {
					// 로그인 화면 호출
					showActivityForResult(LoginActivity.class);
					break;
				}
				case 10: // 전체알림 요청
				{
					// arg1 carries the AirAll row index from the adapter; putFreeSMS turns it into
					// a "callChangeFreeSMSApi" task.
					putFreeSMS(msg.arg1);
					break;
				}
				case 11: // 전체 알림 응답
				{
					String retApi = (String) msg.obj;
					String message;
						// Only the exact result "1" counts as success. Any other string, for
						// example "0", marks the row at arg1 as failed through setSMSFail and
						// shows the once-a-day limit message.
						if (retApi.compareTo("1") == 0) {
							message = "서비스변경 완료";
							showPopup(message);
						} else {
							listAdapter.setSMSFail(msg.arg1);
							message = "변경은 하루 1회로 제한됩니다. 내일 다시 시도해 주십시오.";
							showPopup(message);
						}
						break;
				}
				default:
					break;
			}
		}
	};

	/** API 비동기 호출 */
	class asyncTask extends AsyncTask<String, String, Integer> {
		/**
		 * Set from params[0] in doInBackground and read in onPostExecute to choose the follow-up,
		 * so each instance handles one API call.
		 */
		String whatApi = "";
		String whatTouch = ""; // 설정 성공 후 처리할 터치 종류

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Returned unchanged by the logged-out FreeSMS path and by the change path, and
			// onPostExecute does not check it for either of those.
			int ret = -404;

			if (params.length > 0) {
				whatApi = params[0];

				// Parameter layout for this call: [1] the setting key, [2] "Y" or "N", [3] the
				// touch tag kept for onPostExecute.
				if("callSetRegPushApi".equals(whatApi)) {
					whatTouch = params[3];
					return SHPro.setRegPushInfo(getApplicationContext(), params[1] , params[2]);
				}
				else if ("callGetFreeSMSApi".equals(whatApi)) {
					// 로그인 아닐때 테이블 만들어야 함
					if (!SHVar.get().bLogin) {
						// 현재 리스트에 있는값만 테이블에 넣음
						SHVar.get().FreeSMSList.clear();
						// Same on-device rebuild as createSMS, done here on the background thread
						// before onPostExecute rebuilds the UI.
						for (int i = 0; i < SHVar.get().AirAll.size(); i++) {
							BroadData airData = SHVar.get().AirAll.get(i);
							if (airData != null) {
								FreeSMSData freeSMSData = new FreeSMSData();
								freeSMSData.anal_id = airData.site_anal_id;
								freeSMSData.anal_nick = airData.anal_nick;
								freeSMSData.isReg = "N";
								SHVar.get().FreeSMSList.put(freeSMSData.anal_id, freeSMSData);
							}
						}
					}
					//로그인 일때
					else {
						DLog.d("airset","doInBackground : getFreeSMS");
						return SHPro.getFreeSMS(SHVar.get().myData.accnt_id);
					}

				}
				else if ("callChangeFreeSMSApi".equals(whatApi)) {
					// params[1] is the analyst id, params[2] the current isReg and params[3] the
					// row index as text; Integer.valueOf throws if it is not numeric.
					String result = SHPro.putFreeSMS(SHVar.get().myData.accnt_id, params[1], params[2]);
					Message msg = mainHandler.obtainMessage();
					msg.what = 11;
					// The result goes back through the handler as message 11, with the row index
					// in arg1 so a failure can mark the right row.
					msg.arg1 = Integer.valueOf(params[3]);
					msg.obj = result;
					mainHandler.sendMessage(msg);
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer ret) {
			super.onPostExecute(ret);

			// Example: with marketing on, tapping push and confirming sends RCV_PUSH=Y with
			// "touchPushY". A result of 1 sets OK_PUSH true, checks the icon and calls
			// setPushDB(true). A result of, say, -1 only shows the failure toast.
			if("callSetRegPushApi".equals(whatApi)) {
				if(ret == 0 || ret == 1) { //설정 성공
					// A tag that matches no case changes nothing, even when the result counts as
					// success.
					switch(whatTouch) {
						case "touchPushY" :
							SharedPref.put(AirSetActivity.this, getString(R.string.COMMON_VAL_SP_OK_PUSH), true);
							imgPush.setImageResource(R.drawable.btn_check_select);
							SHPre.setPushDB(true, AirSetActivity.this);
							break;
						case "touchPushN" :
							SharedPref.put(AirSetActivity.this, getString(R.string.COMMON_VAL_SP_OK_PUSH), false);
							imgPush.setImageResource(R.drawable.btn_check);
							SHPre.setPushDB(false, AirSetActivity.this);
							break;
						case "touchMarketingY" :
							SharedPref.put(AirSetActivity.this, getString(R.string.COMMON_VAL_SP_OK_MARKETING), true);
							imgMarketing.setImageResource(R.drawable.btn_check_select);
							SHPre.setPushDB(true, AirSetActivity.this);
                          	break;
						case "touchMarketingN" :
							SharedPref.put(AirSetActivity.this, getString(R.string.COMMON_VAL_SP_OK_MARKETING), false);
							imgMarketing.setImageResource(R.drawable.btn_check);
							SHPre.setPushDB(false, AirSetActivity.this);
							break;
					}
				} else {
						Toast.makeText(mContext, "변경에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
				}
			}
			else if ("callGetFreeSMSApi".equals(whatApi)) {
				// After either FreeSMS call, the header and toggles are redrawn and message 0
				// rebuilds the list, so registration changes appear on screen.
				createUI();
				mainHandler.sendEmptyMessage(0);
			}
			else if ("callChangeFreeSMSApi".equals(whatApi)) {
				createUI();
				mainHandler.sendEmptyMessage(0);
			}
            DLog.d("airset","onPostExecute : unused : " + ret);
			// Clears the shared field even when this instance was not the one stored in it.
			task = null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}
	}

	/** AlertDlg */
	DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts, and only for alert type 0, where it recycles the view
			// tree and closes the screen; the negative button just dismisses the dialog.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (alertType == 0) {
					RecycleUtils.recursiveRecycle(getWindow().getDecorView());
					finish();
				}
			}
		}
	};

	private void alertDlg(int type) {
		alertType = type;
		String title = null;
		String msg = null;
		String strPositive = null;
		String strNegative = null;
		String strButton = null;

		// Type 0 is the only type given text; it asks to quit and needs two buttons, marked by
		// strButton "2".
		if (alertType == 0) {
			msg = "종료 하시겠습니까?";
			strPositive = "확인";
			strNegative = "취소";
			strButton = "2";
		}

		// Any other type leaves strButton null, so it falls back to "0": a positive button only,
		// with no listener, and null title and message.
		if (strButton == null)
			strButton = "0";

		if (strButton.compareTo("0") == 0) {
			new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton(strPositive, null).show();
		} else if (strButton.compareTo("1") == 0) {
			new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton(strPositive, alertClick)
					.setCancelable(false).show();
		} else {
			// Reached for "2" and for any value other than "0" or "1"; both buttons route to
			// alertClick, which reads alertType to decide whether to finish.
			new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton(strPositive, alertClick)
					.setNegativeButton(strNegative, alertClick).show();
		}

	}
}
