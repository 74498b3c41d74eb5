/*
 * Shows a tabbed list of broadcasts filtered by service type and sends a chosen row to an expert
 * home screen, a live screen or an external video player. A background task fills the shared
 * SHVar.get().AirAll list and posts message 0 to mainHandler, which builds a fresh ListView and
 * AirAllAdapter. changeExpertList refills SHVar.get().ExpertListByService from AirAll, and that
 * filtered list is what row indexes point into. Messages 1 and 2 carry a row index in arg1, and
 * message 2 also carries a play type in arg2. Paid types wait for login through onActivityResult,
 * and live play runs a second task that posts 3 on success or 40 on failure.
 */
package com.drarenor.smarton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.drarenor.adapter.AirAllAdapter;
import com.drarenor.common.DLog;
import com.drarenor.common.RecycleUtils;
import com.drarenor.common.SHPre;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;
import com.drarenor.common.TabMenu;
import com.drarenor.data.BroadData;

public class AirAllActivity extends TabMenu{
	ListView listView;
	AirAllAdapter listAdapter;
	asyncTask task;
	/**
	 * Set in onCreate so the first onResume after creation skips the reload that onCreate has
	 * already started; later resumes reload and restore the saved tab.
	 */
	public static boolean is_create = false;
	/**
	 * Written by alertDlg and read by alertClick; 0 marks the exit confirmation.
	 */
	int alertType;
	/**
	 * Request code shared by the login screen and Popup1, so either returning RESULT_OK resumes a
	 * pending paid play.
	 */
	public final int REQ_LOGIN = 0;
	FrameLayout layout_listview;
	private ProgressDialog mProgressDialog;
	/**
	 * Index into ExpertListByService of the last tapped row; the show methods, playLive, playVod
	 * and the background live query all read it, so it must be set before makeLive runs.
	 */
	int analPos = 0;
	/**
	 * Play type from message arg2: 2 free live, 3 paid live, 4 free VOD, 5 paid VOD.
	 */
	int playType = 0;
	
	
	private Button	btn_L_list;
	private Button	btn_E_list;
	private Button	btn_F_list;
	private Button	btn_S_list;

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		is_create = true;
		setContentView(R.layout.airallactivity);
		
		SHVar.get().setConfigUrl(this);

		setTop(SHPre.getTabCnt());
		setTabMenu();
		
		// 전문가리스트
		btn_L_list = (Button) findViewById(R.id.btn_L_list);
		btn_E_list = (Button) findViewById(R.id.btn_E_list);
		btn_F_list = (Button) findViewById(R.id.btn_F_list);
		btn_S_list = (Button) findViewById(R.id.btn_S_list);

		btn_L_list.setOnClickListener(changeAnalList);
		btn_E_list.setOnClickListener(changeAnalList);
		btn_F_list.setOnClickListener(changeAnalList);
		btn_S_list.setOnClickListener(changeAnalList);

		// Highlights the L tab and filters the current AirAll contents; the list view itself
		// appears only once the background load posts message 0.
		changeExpertList(getResources().getString(R.string.EXPERT_SERVICE_TYPE_L));
		
		task = new asyncTask();
		// Argument 0 selects the list-loading branch of doInBackground.
		task.execute(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		DLog.d("air all", "onResume");
		// On later resumes the tab count is reset to 1, the list is reloaded and the tab stored
		// under "ExpertList" is restored, falling back to "L".
		if( !is_create ) {
			SHPre.setTabCnt(getApplicationContext(),1);
			setTop(SHPre.getTabCnt());
			setTabMenu();
			
			task = new asyncTask();
			task.execute(0);
			
			changeExpertList(SharedPref.getValue(this, "ExpertList", "L"));	
		} else {
			is_create = false;
		}
	}
	
	@Override
	protected void onActivityResult(int req, int resp, Intent data) {
		// Only paid types 3 and 5 are resumed after a successful login; any other result leaves
		// the tap unanswered.
		if (req == REQ_LOGIN) {
			// 로그인 성공
			if (resp == RESULT_OK) {
				if (playType == 3) {
					makeLive();
				} else if (playType == 5) {
					playVod();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops any pending load and lets the adapter release what it holds before the activity
		// goes away.
		if (task != null)
			task.cancel(true);
		if (listAdapter != null) {
			listAdapter.close();
		}
		super.onDestroy();
	}

	public void onBackPressed() {
		pop_exit(findViewById(R.id.activity_frame));
	}

	/**
	 * 
	 * Comments : 생방송 리스트 생성(동적)
	 * 
	 */
	private void createList() {
		// Each call discards the previous views and binds a new adapter to mainHandler, so a tab
		// change or reload always starts from a fresh list.
		layout_listview = (FrameLayout) findViewById(R.id.layout_listview);
		layout_listview.removeAllViews();

		listView = new ListView(this);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		listView.setLayoutParams(params);

		// Transparent background, cache hint and selector with no divider let rows draw straight
		// over the layout behind them.
		listView.setBackgroundColor(Color.alpha(0));
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		listView.setSelector(R.color.transparent);
		listView.setDivider(null);

		listAdapter = new AirAllAdapter(this, mainHandler);
		listView.setAdapter(listAdapter);

		layout_listview.addView(listView);
		SHPre.setTabClicked(getApplicationContext(), false);
	}

	private void showActivityForResult(Class<?> activity) {
		// Results come back to onActivityResult under REQ_LOGIN.
		Intent intent = new Intent(AirAllActivity.this, activity);
		startActivityForResult(intent, REQ_LOGIN);
	}	

	private void showLiveActivity(Class<?> activity) {
		Intent intent = new Intent(AirAllActivity.this, activity);
		// The live screen receives "newstart" and the site_anal_id of the row at analPos.
		intent.putExtra("type", "newstart");
		intent.putExtra("anal_id", SHVar.get().ExpertListByService.get(analPos).site_anal_id);
		DLog.d("sssssssssss", "showLiveActivity : " + SHVar.get().ExpertListByService.get(analPos).site_anal_id);
		startActivity(intent);
	}

	private void showHomeActivity(Class<?> activity) {
		Intent intent = new Intent(AirAllActivity.this, activity);
		// The home screen receives the row's site_anal_id under the "broadid" key.
		intent.putExtra("broadid", SHVar.get().ExpertListByService.get(analPos).site_anal_id);
		DLog.d("sssssssssss", "showHomeActivity : " + SHVar.get().ExpertListByService.get(analPos).site_anal_id);
		startActivity(intent);
	}

	// 방송 정보를 백그라운드에서 조회한 뒤 playLive()로 이어짐
	private void makeLive() {
		// The spinner stays up until playLive or message 40 hides it.
		showLoading();
		task = new asyncTask();
		// Any non-zero argument selects the live-info query for the row at analPos.
		task.execute(1);
	}

	private void playLive() {
		hideLoading();
		// Plays only on Wi-Fi or when the 3G preference allows; otherwise Popup1 is shown.
		if (SHVar.chk_WIFI() || SHPre.get3G()) {
			// An empty anal_id in the shared liveData is treated as failed live info.
			if (SHVar.get().liveData.anal_id == null
					|| SHVar.get().liveData.anal_id.length() == 0) {
				showPopup(getResources().getString(R.string.fail_live_info));
			} else {

				// Only type 2 skips the charge check; type 3 must pass getChargedAnal.
				boolean isFree = (playType == 2) ? true : false;
				
				BroadData mData = SHVar.get().ExpertListByService.get(analPos);
				
				// Row values overwrite the shared liveData fields before AirOpenView opens, so the
				// live screen sees the tapped row's room, cost flag, id and nick.
				SHVar.get().liveData.roomnum = mData.room_num;
				SHVar.get().liveData.isCost = mData.is_cost;
				SHVar.get().liveData.anal_id = mData.anal_id;
				SHVar.get().liveData.anal_nick = mData.anal_nick;

				// 무료방은 그냥 재생.
				if( isFree) {
					showLiveActivity(AirOpenView.class);
				} else {
					// A paid room opens only when SHPre holds a charge record for this
					// site_anal_id and room_num; otherwise the no_member message shows.
					if( SHPre.getChargedAnal(this, mData.site_anal_id, mData.room_num) ) {
						showLiveActivity(AirOpenView.class);
					} else {
						showPopup(getResources().getString(R.string.no_member));
					}
					
				}
			}
		} else {
			showPopup();
		}
	}

	// ///////////////////////////////////////////////////
	//
	// VOD Play
	//
	private void playVod() {
		if (SHVar.chk_WIFI() || SHPre.get3G()) {		
			BroadData mData = SHVar.get().ExpertListByService.get(analPos);
			// room_num is read as one leading character, a middle part and a 14-character tail;
			// for the 18-character "Rabc12345678901234" the middle, substring(1, 4), is "abc" and
			// the tail, substring(4, 18), is "12345678901234".
			String roomnum_rear = mData.room_num.substring(
					mData.room_num.length() - 14, mData.room_num.length());

			// Builds an HLS playlist URL on port 1935 of vodServer with the middle part used
			// twice: once as a folder and once as the mp4 file name.
			String videomainUrl = SHVar.get().vodServer + ":1935/vod/_definst_/mp4:vod/live/" 
					+ mData.room_num.substring(1, mData.room_num.length() - 14) + "/" + roomnum_rear
					+ "/android/" + mData.room_num.substring(1, mData.room_num.length() - 14) 
					+ ".mp4/playlist.m3u8";

			Uri uri = Uri.parse(videomainUrl);
			
			boolean isFree = (playType == 4) ? true : false;
			
			// 무료방은 그냥 재생.
			if( isFree) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setDataAndType(uri, "video/*");
				startActivity(intent);
			} else {
				if( SHPre.getChargedAnal(this,mData.site_anal_id,mData.room_num ) ) {
					DLog.d("airall","check - "+mData.anal_id + " / " + mData.room_num+ " / "+uri);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setDataAndType(uri, "video/*");
					startActivity(intent);
				} else {
					showPopup(getResources().getString(R.string.no_member));
				}
				
			}
		} else {
			showPopup();
		}
	}

	private void showLoading() {
		// Any previous spinner is removed first so repeated requests never stack dialogs.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog.cancel();
			mProgressDialog = null;
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("방송정보 로딩 중..");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user cannot dismiss it while the query runs.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void hideLoading() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button of alert type 0 acts: it recycles the view tree and closes
			// the activity.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Positive Btn click!
				if (alertType == 0) {
					RecycleUtils.recursiveRecycle(getWindow().getDecorView());
					finish();
				}

			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				// Negative Btn click!
			}
		}
	};
	
	// 비용부과방안내 안내 팝업
	private void showPopup() {
		Intent intent = new Intent(this, Popup1.class);
		startActivityForResult(intent, REQ_LOGIN );
	}

	// 메시지 팝업
	private void showPopup(String msg) {
		Intent intent = new Intent(this, Popup2.class);
		intent.putExtra("msg", msg);
		startActivity(intent);		
	}
	
	/**
	 * Type 0 builds a two-button exit question (mode 2) and type 3 a one-button notice (mode 3);
	 * any other type keeps mode 0, whose dialog gets a null message and button label.
	 */
	private void alertDlg(int type) {
		int alertMode = 0;
		String POS_Btn = null;
		String NEG_Btn = null;
		String msgText = null;

		alertType = type;

		if (alertType == 0) {
			POS_Btn = "확인";
			NEG_Btn = "취소";
			msgText = "종료 하시겠습니까?";
			alertMode = 2;
		} else if (alertType == 3) {
			POS_Btn = "확인";
			NEG_Btn = "취소";
			msgText = "관리자에 의해 전문가방송 입장이 불가능합니다."
					+ "\n" + "문의사항: 0000-0000";
			alertMode = 3;
		}

		// 다이얼로그 타이틀 null, 버튼 한개일때.
		if (alertMode == 0) {
			new AlertDialog.Builder(this).setTitle(null).setMessage(msgText)
					.setPositiveButton(POS_Btn, null).show();
		} else if (alertMode == 1) {
			// 다이얼로그 타이틀 없음, 메시지 있음, 버튼 한개일때 (나중에 리스너 적용)
			new AlertDialog.Builder(this).setTitle(null).setMessage(msgText)
					.setPositiveButton(POS_Btn, alertClick).setCancelable(false)
					.show();
		} else if (alertMode == 2) {
			// 다이얼로그 타이틀 없음, 메시지 있음, 버튼 두개일때 (나중에 리스너 적용)
			new AlertDialog.Builder(this).setTitle(null).setMessage(msgText)
					.setPositiveButton(POS_Btn, alertClick)
					.setNegativeButton(NEG_Btn, alertClick).show();
		} else if (alertMode == 3) {
			new AlertDialog.Builder(this).setTitle(null).setMessage(msgText)
					.setPositiveButton(POS_Btn, null).show();
		}
	}

	/**
	 * Runs on the thread that created the activity, so the background task posts here to touch
	 * views: 0 builds the list, 1 opens the home screen, 2 starts play, 3 finishes live play and
	 * 40 reports failed live info.
	 */
	public Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// A failure while building the list is printed and dropped, leaving whatever views
				// were there.
				try {
					createList();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
			{
				analPos = msg.arg1;
				showHomeActivity(AnalHomeView.class);
			}
				break;
			case 2:
			{
				analPos = msg.arg1;
				// Free types play at once; paid types 3 and 5 go to LoginActivity first when
				// SHVar.get().bLogin is false.
				playType = msg.arg2;
				// 생방송(무료)
				if (playType == 2) {
					makeLive();
				}
				// 생방송(유료)
				else if (playType == 3) {
					if (SHVar.get().bLogin) {
						makeLive();
					} else {
						showActivityForResult(LoginActivity.class);
					}

				}
				// VOD(무료)
				else if (playType == 4) {
					playVod();
				}
				// VOD(유료)
				else if (playType == 5) {
					if (SHVar.get().bLogin) {
						playVod();
					} else {
						showActivityForResult(LoginActivity.class);
					}
				}

			}
				break;
			case 3:
				playLive();
				break;
			case 40:
				hideLoading();
				showPopup(getResources()
						.getString(R.string.fail_live_info));
				break;
			}
		}
	};

	// 0: 방송 목록 조회, 그 외: 선택한 방송의 생방송 정보 조회
	class asyncTask extends AsyncTask<Integer, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... index) {
			// An empty argument list does nothing and returns null.
			if( index.length > 0) {
				if( index[0].intValue() == 0) {
					SHPro.getAirAllListNotBitmap();	
					mainHandler.sendEmptyMessage(0);	
				} else {
					BroadData mData = SHVar.get().ExpertListByService.get(analPos);
					
					// Passes the room_num middle part, the nick, the first room_num character, the
					// full room_num and the user's account id and nickname; a return of 0 posts
					// message 3, and any other value posts 40.
					if( SHPro.getLiveTotalApi(mData.room_num.substring(1, mData.room_num.length()-14), mData.anal_nick, mData.room_num.substring(0,1), mData.room_num, SHVar.get().myData.accnt_id, SHVar.get().myData.nickname) == 0) {
						mainHandler.sendEmptyMessage(3);
					} else {
						mainHandler.sendEmptyMessage(40);
					}
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String a) {
			// Clears the field so onDestroy has nothing left to cancel.
			task = null;		
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}
	}
	
	View.OnClickListener changeAnalList = new View.OnClickListener()
	{

		public void onClick(View cView)
		{
			switch (cView.getId())
			{
			case R.id.btn_L_list:
				changeExpertList(getResources().getString(R.string.EXPERT_SERVICE_TYPE_L));
				break;
			case R.id.btn_E_list:
				changeExpertList(getResources().getString(R.string.EXPERT_SERVICE_TYPE_E));
				break;
			case R.id.btn_F_list:
				changeExpertList(getResources().getString(R.string.EXPERT_SERVICE_TYPE_F));
				break;
			case R.id.btn_S_list:
				changeExpertList(getResources().getString(R.string.EXPERT_SERVICE_TYPE_S));
				break;
			default:
				break;
			}
			
			// The list is rebuilt after every tab click so the adapter picks up the new
			// ExpertListByService.
			createList();
		}
	};

	/**
	 * Resets all four tab buttons, highlights the one whose type string matches s ignoring case
	 * and saves its letter; a value matching no tab highlights and saves nothing but still
	 * filters.
	 */
	private void changeExpertList(String s)
	{
		btn_L_list.setTextColor(getResources().getColor(R.color.black));
		btn_E_list.setTextColor(getResources().getColor(R.color.black));
		btn_F_list.setTextColor(getResources().getColor(R.color.black));
		btn_S_list.setTextColor(getResources().getColor(R.color.black));
		btn_L_list.setBackgroundResource(R.drawable.tab_expert_list_unselected);
		btn_E_list.setBackgroundResource(R.drawable.tab_expert_list_unselected);
		btn_F_list.setBackgroundResource(R.drawable.tab_expert_list_unselected);
		btn_S_list.setBackgroundResource(R.drawable.tab_expert_list_unselected);

		
		if (s.equalsIgnoreCase(getResources().getString(R.string.EXPERT_SERVICE_TYPE_L)))
		{
			btn_L_list.setTextColor(getResources().getColor(R.color.concept_pink));
			btn_L_list.setBackgroundResource(R.drawable.tab_expert_list_selected);
			SharedPref.put(this,"ExpertList", "L");
		}
		else if (s.equalsIgnoreCase(getResources().getString(R.string.EXPERT_SERVICE_TYPE_E)))
		{
			btn_E_list.setTextColor(getResources().getColor(R.color.concept_pink));
			btn_E_list.setBackgroundResource(R.drawable.tab_expert_list_selected);
			SharedPref.put(this,"ExpertList", "E");
		}
		else if (s.equalsIgnoreCase(getResources().getString(R.string.EXPERT_SERVICE_TYPE_F)))
		{
			btn_F_list.setTextColor(getResources().getColor(R.color.concept_pink));
			btn_F_list.setBackgroundResource(R.drawable.tab_expert_list_selected);
			SharedPref.put(this,"ExpertList", "F");
		}
		else if (s.equalsIgnoreCase(getResources().getString(R.string.EXPERT_SERVICE_TYPE_S)))
		{
			btn_S_list.setTextColor(getResources().getColor(R.color.concept_pink));
			btn_S_list.setBackgroundResource(R.drawable.tab_expert_list_selected);
			SharedPref.put(this,"ExpertList", "S");
		}
		
		if (SHVar.get().ExpertListByService != null)
		{
			SHVar.get().ExpertListByService.clear();
		}
		
		// Keeps AirAll entries whose service_type matches s plus those with a null or empty type,
		// which appear under every tab; for types [L, "", E] and s of L the first two are kept.
		for (int j=0; j < SHVar.get().AirAll.size(); j++) {
			if (SHVar.get().AirAll.get(j).service_type == null || "".equalsIgnoreCase(SHVar.get().AirAll.get(j).service_type))
			{
				SHVar.get().ExpertListByService.add(SHVar.get().AirAll.get(j));
			}
			else if (s.equalsIgnoreCase(SHVar.get().AirAll.get(j).service_type))
			{
				SHVar.get().ExpertListByService.add(SHVar.get().AirAll.get(j));
			}
		}
		
	}
}
