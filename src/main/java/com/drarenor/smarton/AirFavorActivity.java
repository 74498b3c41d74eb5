/*
 * Lists the user's favorite broadcasts and starts their live or recorded streams. A background
 * task reads the saved favorite ids through DBManager and looks each one up in SHVar's BroadList.
 * It posts the matches to mainHandler, which fills SHVar's AirFavor on the UI thread and builds
 * the list. The adapter sends row actions back to the same handler as messages. A live play needs
 * a second background fetch whose result message decides whether AirOpenView opens, and analPos
 * and playType carry the chosen row and play kind through a login round trip.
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drarenor.adapter.AirFavorAdapter;
import com.drarenor.common.DBManager;
import com.drarenor.common.RecycleUtils;
import com.drarenor.common.SHPre;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.common.TabMenu;
import com.drarenor.data.BroadData;
import com.drarenor.data.DBData;

import java.util.ArrayList;

public class AirFavorActivity extends TabMenu {
	
	/**
	 * Popup1 is also started with request code 0, so onActivityResult receives its results under
	 * this code too.
	 */
	public final int REQ_LOGIN = 0;
	
	private final String LOG_TAG = "[AirFavorActivity]";
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Static flag set in onCreate so that the onResume right after creation skips the reload that
	 * onCreate already started; each later resume reloads.
	 */
	public static boolean is_create;
	
	/**
	 * Selects both the dialog content in alertDlg and the action in alertClick; 0 is the only type
	 * with content.
	 */
	int alertType;
	
	FrameLayout layout_listview;
	
	ListView listView;
	AirFavorAdapter listAdapter;
	
	ImageButton btn_favorite_edit;
	ImageButton btn_favorite_comp;
	
	
	ProgressBar loading;
	
	
	/**
	 * analPos indexes SHVar AirFavor for the row last acted on. playType is the kind from
	 * msg.arg2: 2 and 4 play without a charge check, while 3 and 5 first require login.
	 */
	int analPos = 0;
	int playType = 0;
	
	private DBManager dbHelper;
	
	/**
	 * Holds the latest task; onPostExecute clears it and onDestroy cancels it.
	 */
	asyncTask task = null;
	
	/**
	 * Set in playLive and passed to the live screen as the "anal_id" extra.
	 */
	String site_anal_id = "";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate( savedInstanceState );
	    is_create = true;
	    setContentView( R.layout.airfavoractivity );
	    
	    setTop(SHPre.getTabCnt());
	    
	    //탭별 액티비티 붙이기
    	setTabMenu();
    	
    	// Must exist before the task runs, because makeList reads it on the background thread.
    	dbHelper = new DBManager(this);
    	//데이터셋팅
        task = new asyncTask();
        // "0" selects the favorites-loading branch of doInBackground.
        task.execute( "0" );
        	
	}
	
	
	
	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
		
		if(!is_create){
			
			setTop(SHPre.getTabCnt());
		    
			setTabMenu();
			
			dbHelper = new DBManager(this);
	    	//데이터셋팅
	        task = new asyncTask();
	        task.execute( "0" );
	        

		}else{
			is_create = false;
		}
	}
	
	@Override
	protected void onDestroy(){
		
		// Cancels any pending fetch; what it still posts to the handler after the adapter and DB
		// are closed is dropped there.
		if(task!=null)      
			task.cancel(true);
		
		if(listAdapter != null){
			listAdapter.close();
		}
		
		if(dbHelper != null){
			dbHelper.close();
		}
		
		super.onDestroy();
	}

	
	@Override
	public void onBackPressed(){
		
		View v = findViewById(R.id.activity_frame);
		
		pop_exit(v);
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login-gated kinds 3 and 5 appear here, so a successful login resumes the play
		// that was waiting; for example, playType 3 leads to makeLive.
		if(requestCode == REQ_LOGIN){
			if ( resultCode == RESULT_OK ) {
				switch (playType) {
					case 3:
						makeLive();
						break;
					case 5:
						playVod();
						break;
				}
			}
		}
	}

	
	/**
	 * Runs on every list rebuild, so both buttons start over in non-edit mode with the edit button
	 * shown and the done button hidden.
	 */
	private void createUI(){
		
		loading   = (ProgressBar)findViewById( R.id.loading );
		
		//내 즐겨찾기 편집
		btn_favorite_edit = (ImageButton)findViewById(R.id.btn_favorite_edit);
		btn_favorite_edit.setVisibility(View.VISIBLE);
		btn_favorite_edit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				setEdit(true);
			}
		});
		
		//편집완료
		btn_favorite_comp = (ImageButton)findViewById(R.id.btn_favorite_comp);
		btn_favorite_comp.setVisibility(View.GONE);
		btn_favorite_comp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				setEdit(false);
			}
		});
		
	}
	
	/**
	 * 분석아나운서 즐겨찾기 리스트 출력
	 */
	private void createList(){
		
		// Drops any previous list view and adds a fresh one. A missing layout_listview causes
		// addView to throw, which ends in the retry toast, and the tab-clicked flag is reset
		// either way.
		try{
			//리스트 출력
			layout_listview   = (FrameLayout)findViewById( R.id.layout_listview );
			if(layout_listview != null) layout_listview.removeAllViews();
			
			listView = new ListView(this);
			FrameLayout.LayoutParams paramsA = new FrameLayout.LayoutParams( 
			    ViewGroup.LayoutParams.MATCH_PARENT, 
			    ViewGroup.LayoutParams.MATCH_PARENT );
			listView.setLayoutParams(paramsA);
			listView.setBackgroundColor(Color.alpha(0));
			listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
			listView.setSelector(R.color.transparent);
			listView.setDivider(null);
			
			listAdapter = new AirFavorAdapter( this, mainHandler );
			listView.setAdapter( listAdapter );
			
			layout_listview.addView(listView);
			
			createUI();
			
		}catch(Exception e){
			Toast.makeText(this, "다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
		}
		
		SHPre.setTabClicked(getApplicationContext(), false);
			
	}
	
	/**
	 * 분석아나운서 즐겨찾기 리스트 만들기
	 * DB의 즐겨찾기 목록 id로 BroadList에서 방송정보를 찾아 AirFavor에 담는다
	 */
	private void makeList(){
		
		// Runs before the lookup below, which reads SHVar BroadList.
		SHPro.getAirAllListNotBitmap();
		
		ArrayList<DBData> favor_list = dbHelper.listSelectAll();
		
		ArrayList<BroadData> list = new ArrayList<BroadData>();
		
		// Favorites with no BroadList entry are skipped, so rows follow DB order and can be fewer:
		// with 3 saved ids and one missing, 2 rows remain.
		for(int i=0; i<favor_list.size(); i++){
			
			BroadData d = SHVar.get().BroadList.get(favor_list.get(i).id);
			
			if (d != null) list.add(d);
			
		}
		
		// This runs on the background thread, so filling AirFavor, which the shown list's adapter
		// reads, and building the view are handed back to the UI thread.
		mainHandler.obtainMessage(0, list).sendToTarget();
		
	}

	/**
	 * Built without an explicit Looper, so it handles messages on the thread that created the
	 * activity. Messages: 0 list loaded, 1 open home for row arg1, 2 play row arg1 with kind arg2,
	 * 3 live info ready, 10 delete row arg1, 40 live info failed.
	 */
	private Handler mainHandler = new Handler()
	{
		@Override
		public void handleMessage( android.os.Message msg )
		{
			// A fetch that ends after the screen is gone builds and starts nothing.
			if( isDestroyed() )
				return;
			
			switch( msg.what )
			{
				case 0:
					// AirFavor is replaced before createList builds the adapter that reads it.
					SHVar.get().AirFavor.clear();
					SHVar.get().AirFavor.addAll( (ArrayList<BroadData>) msg.obj );
					createList();
					break;
				case 1:
					analPos = msg.arg1;
					showHomeActivity(AnalHomeView.class);
					break;
				case 2:
					analPos = msg.arg1;
					playType = msg.arg2;
					switch (playType) {
						case 2:
							makeLive();
							break;
						case 3:
							if (SHVar.get().bLogin) {
								makeLive();
					        } else{
					        	showActivityForResult(LoginActivity.class);
					        }
							break;
						case 4:
							playVod();
							break;
						case 5:
							if (SHVar.get().bLogin) {
								playVod();
					        } else{
					        	showActivityForResult(LoginActivity.class);
					        }
							break;
					}
					break;
				case 3:
					playLive();
					break;
				case 10:
					// Deletes from the DB by the row's site_anal_id before removing the row from
					// AirFavor, since the id is read from that row, then notifies the adapter.
					deleteFavor(msg.arg1);
					break;
				case 40:
					hideLoading();
					showPopup(getResources().getString(R.string.fail_live_info));
					break;
			}
		};
	};
	
	/**
	 * Uses REQ_LOGIN so onActivityResult can resume the pending play.
	 */
	private void showActivityForResult(Class<?> cls) {
		Intent i = new Intent(this, cls);
		startActivityForResult(i, REQ_LOGIN);
	}
	
	private void showLiveActivity(Class<?> cls) {

		Intent intent = new Intent(this, cls);
		intent.putExtra("type", "newstart");
		intent.putExtra("anal_id", site_anal_id);
		startActivity(intent);
	}
	
	private void showHomeActivity(Class<?> cls) {

		Intent i = new Intent(this, cls);
		// analPos must be a valid AirFavor index from the adapter message.
		i.putExtra( "broadid", SHVar.get().AirFavor.get(analPos).site_anal_id );
		startActivity(i);
	}
	
	/**
	 * The spinner stays up until playLive (message 3) or message 40 hides it.
	 */
	private void makeLive(){
		
		showLoading();
		
		task = new asyncTask();
        task.execute( "1" );
    
	}
	
	private void playLive() {
	
		// The spinner is hidden first so every early return below leaves it closed.
		hideLoading();
		
		//네트워크 검사
		if(SHVar.chk_WIFI()==false && SHPre.get3G()==false){//3g유무
			showPopup();
			return;
		}
		
		// A null or empty anal_id in liveData is reported as failed live info; when it is present,
		// it is overwritten from the row below.
		if (SHVar.get().liveData.anal_id==null || SHVar.get().liveData.anal_id.length()==0) {
				
			showPopup(getResources().getString(R.string.fail_live_info));
				
			return;
		}
	
		// Kind 2 skips the charge check; any other kind needs getChargedAnal to be true for the
		// row's site id and room.
		boolean freeAnal = false;
		if( playType == 2 )
			freeAnal = true;
		
		BroadData broadData = SHVar.get().AirFavor.get(analPos);
		SHVar.get().liveData.roomnum = broadData.room_num;
		SHVar.get().liveData.isCost  = broadData.is_cost;
		
		SHVar.get().liveData.anal_id   = broadData.anal_id;
		SHVar.get().liveData.anal_nick = broadData.anal_nick;
		
		site_anal_id = SHVar.get().AirFavor.get(analPos).site_anal_id;
		
		if( freeAnal )
		{
			showLiveActivity(AirOpenView.class);
		}else{
			if( SHPre.getChargedAnal( AirFavorActivity.this, broadData.site_anal_id, broadData.room_num ) )
			{
				showLiveActivity(AirOpenView.class);
				
			}else{
				showPopup(getResources().getString(R.string.no_member));
			}
		}
		
       	
	}
	
	private void playVod(){

		//네트워크 검사
		if(SHVar.chk_WIFI()==false && SHPre.get3G()==false){//3g유무
			showPopup();
			return;
		}

		// room_num is read as a first-letter prefix, a middle part, and a final 14-character part,
		// so it needs at least 15 characters or substring throws.
		BroadData d = SHVar.get().AirFavor.get(analPos);
		
		// room_num의 마지막 14자리
		int start = d.room_num.length()-14;
		int end   = d.room_num.length();
		String dt = d.room_num.substring(start, end);
		
		String divA = "live";
		// Prefix "J" selects live_j1, "M" selects live_m1, and any other prefix selects live.
		if( d.room_num.substring(0, 1).equals("J") ){
			divA = "live_j1";
		}else if( d.room_num.substring(0, 1).equals("M") ){
			divA = "live_m1";
		}
		
		String url = SHVar.get().vodServer+":1935/vod/_definst_/mp4:vod/"+divA+"/"+d.room_num.substring(1, d.room_num.length()-14)+"/"+dt+"/android"+ "/" +
						d.room_num.substring(1, d.room_num.length()-14)+".mp4/playlist.m3u8";
		
		boolean freeAnal = false;
		// Kind 4 plays without the charge check, mirroring kind 2 for live.
		if( playType == 4)
			freeAnal = true;
	
		if( freeAnal ){
			Intent i = new Intent( android.content.Intent.ACTION_VIEW );
	        Uri    u = Uri.parse(url);
			i.setDataAndType(u, "video/*");
	        startActivity(i);
	        
		}else{
			
			if( SHPre.getChargedAnal( AirFavorActivity.this, d.site_anal_id, d.room_num ) )
			{
				Intent i = new Intent( android.content.Intent.ACTION_VIEW );
		        Uri    u = Uri.parse(url);
				i.setDataAndType(u, "video/*");
		        startActivity(i);
			}else{
				showPopup(getResources().getString(R.string.no_member));
			}
		}
		
	}
	
	/**
	 * Argument "0" loads favorites and "1" fetches live info for row analPos; Integer.valueOf
	 * would throw on anything non-numeric.
	 */
	class asyncTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override 
		protected String doInBackground(String... args) {
			
			if( args.length>0 )
			{
			int num = Integer.valueOf(args[0]);
				
				switch ( num ) {
					case 0: // 내 즐겨찾기 정보가져오기
						makeList();
						break;
					case 1: // 라이브 정보가져오기
						// The room number is split the same way as in playVod: middle part, prefix
						// letter, then the full value, together with the user's account id and
						// nickname.
						BroadData d = SHVar.get().AirFavor.get(analPos);
						int end = d.room_num.length();
						int liveResult = SHPro.getLiveTotalApi( 
								d.room_num.substring(1, end-14), 
								d.anal_nick, 
								d.room_num.substring(0, 1), 
								d.room_num, 
								SHVar.get().myData.accnt_id, 
								SHVar.get().myData.nickname 
								);
						
						// A result of 0 counts as success; playLive then runs on the UI thread
						// through message 3, and any other value goes to message 40.
						if(liveResult==0){
							mainHandler.sendEmptyMessage(3);
						}else{
							mainHandler.sendEmptyMessage(40);
						}
						break;
				}
			}
			
			return null;
		}
		@Override
		protected void onProgressUpdate( String... values ) {
		}
		@Override
		protected void onPostExecute( String result ) {
			// Runs on the UI thread, so clearing task here lets onDestroy skip a finished task.
			task = null;
		}
	}
	
	/**
	 * 방송정보 로딩 화면 보이기
	 */
	private void showLoading(){
		
		// Dismisses any earlier dialog so only one spinner is shown; it is not cancelable, so the
		// user waits for message 3 or 40.
		if (mProgressDialog != null) { 
		       mProgressDialog.dismiss(); 
		       mProgressDialog.cancel(); 
		       mProgressDialog = null; 
		} 
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("방송정보 로딩 중.." );
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
		
	}
	
	/**
	 * 방송정보 로딩 화면 감추기
	 */
	private void hideLoading(){
		
		if( mProgressDialog != null ){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
	}

	/**
	 * 메시지 안내 팝업창
	 */
	private void showPopup(String msg){
		
		// Popup2 receives the text in the "msg" extra.
		Intent i = new Intent(this, Popup2.class);
		i.putExtra("msg", msg );
		startActivity(i);
		
	}
	
	/**
	 * 편집 선택시,  편집모드 , 편집완료로 보이기 설정
	 * @param isEdit
	 */
	private void setEdit( boolean isEdit ){
		
		// Only the buttons from createUI call this, and createUI runs after listAdapter is set.
		if( isEdit ){
			btn_favorite_edit.setVisibility(View.GONE);
			btn_favorite_comp.setVisibility(View.VISIBLE);
		}else{
			btn_favorite_edit.setVisibility(View.VISIBLE);
			btn_favorite_comp.setVisibility(View.GONE);
		}
		
		listAdapter.setEdit(isEdit);
		
	}
	
	/**
	 * 즐겨찾기 삭제 - DB, 멤버변수 , 화면 삭제
	 * @param pos
	 */
	private void deleteFavor(int pos){
		
		//DB 삭제
		dbHelper.clearAt(SHVar.get().AirFavor.get(pos).site_anal_id);
		//멤버변수 삭제
		SHVar.get().AirFavor.remove(pos);
		//화면 삭제
		listAdapter.notifyDataSetChanged();
		
		
	}
	
	/**
	 * ButtonClickListener 
	 */
	DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener() {
		// Positive with type 0 recycles the window's view tree and then finishes the activity;
		// negative does nothing.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (alertType == 0) {
					RecycleUtils.recursiveRecycle(getWindow().getDecorView());
					finish();
				}
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				if (alertType == 0) {
				}
			}
		}
	};
	
	/**
	 * Alert Dialog 생성
	 */
	private void alertDlg(int Atype) {

		// The button count picks the builder: 0 gives a single button with no listener, 1 a
		// non-cancelable single button, and 2 a positive and a negative button. Only type 0 sets
		// content, with a two-button exit question.
		alertType = Atype;

		int btn = 0;
		String title = null;
		String msg = null;
		String posBtnName = null;
		String negBtnName = null;
		if (alertType == 0) {
			btn = 2;
			msg = "종료 하시겠습니까?";
			posBtnName = "확인";
			negBtnName = "취소";
		}

		if (btn == 0) {
			new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
					.setPositiveButton(posBtnName, null).show();
		} else if (btn == 1) {
			new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
					.setPositiveButton(posBtnName, alertClick)
					.setCancelable(false).show();
		} else if (btn == 2) {
			new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
					.setPositiveButton(posBtnName, alertClick)
					.setNegativeButton(negBtnName, alertClick).show();
		}
	}
	
	/**
	 * [와이파이 없음] 안내 팝업창
	 */
	private void showPopup(){
		
		// Started with request code 0, which equals REQ_LOGIN.
		Intent i = new Intent(this, Popup1.class);
		startActivityForResult(i, 0);
		
	}
	
}
