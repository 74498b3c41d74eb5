/*
 * A splash activity that takes the app from launch to its main screen through a chain of
 * callbacks. On API 23 and up it first gets four runtime permissions, then startApp sets up shared
 * state, Firebase and Crashlytics, checks the network, reads the own number from the local DB and
 * starts asyncTask2 to wait for an FCM token. After the token arrives, a first run goes through
 * the marketing and push consent dialogs, while later runs go through checkSite; both paths end in
 * startLoading. startLoading writes the login row and runs the version check in asyncTask, which
 * leads either to the update dialog or to goLoginAndMain. goLoginAndMain tries auto login and
 * posts message 1 to mainHandler, which loads the initial data ("doLogin") and then uses message 0
 * to open AirOpenActivity. The fields go_on, own_num, nowPlaySite and dbHelper carry state between
 * these asynchronous steps.
 */
package com.drarenor.smarton;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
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

import io.fabric.sdk.android.Fabric;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The touch listener consumes nothing, because onTouch always returns false.
 */
public class Intro extends Activity implements View.OnTouchListener {
	public static String DEBUG_TAG = "Intro_Activity";	
	ImageView introback = null;
	/**
	 * Starts true and only checkAppVersion sets it false, when the server has a newer version and
	 * marks the update as required; mainHandler message 0 opens the main screen only while it is
	 * true.
	 */
	boolean go_on = true;
	boolean call_siteSelectActivity = false;
	/**
	 * Set at the top of startApp, so onRestart re-runs the permission check only while startup has
	 * not begun, for example after the user returns from the settings screen.
	 */
	boolean app_started = false;
	private TextView app_version;
	private DBManager dbHelper;
	private String regId = "";        
	/**
	 * Read from the local DB in startApp and passed to the version check, which fetches a new one
	 * from the server when it is empty.
	 */
	private String own_num = "";
	private String jsonForVersion = "";
    public FirebaseAnalytics mFirebaseAnalytics;
    private Activity m_Intro;
   
	/**
	 * Read from shared preferences in startApp, defaulting to "YS"; it picks the site code in
	 * checkAppVersion and decides whether checkSite shows the site popup.
	 */
	private String nowPlaySite = "";
	private String local_appversion = "";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    
    /**
     * Request code for the single combined request of all four permissions;
     * onRequestPermissionsResult matches on it.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;  
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		m_Intro = Intro.this;
	            
		// Runtime permission requests apply from API 23; older devices grant them at install time,
		// so startup begins right away.
		if (Build.VERSION.SDK_INT >= 23) {
			// code for >= 23
			checkPermission();
        } else {
        	// code for < 23
        	startApp();
        }
	}
	
	/**
	 * Startup after permissions: either restart straight into AirOpenView, or initialize
	 * everything and start polling for the token; with no network it stops at a dialog whose
	 * button finishes the activity.
	 */
	public void startApp() {
		app_started = true;
		// SeeLive 상태이면 AirOpenView로 재시작
		if (SHPre.getSeeLive()) {
			Intent i = new Intent(Intro.this, AirOpenView.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing AirOpenView to the front instead of
			// stacking a new one.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("type","restart");
			startActivity(i);
			finish();
			return;
		} else {
			app_version = (TextView) findViewById(R.id.app_version);
			
			// The application context is handed to the shared singleton before its initialization
			// runs, and AppRunning is then marked true.
			SHVar.get().setContext(getApplicationContext());
			
			SHVar.get().initialization();
			SHVar.get().AppRunning = true;
	
			// Firebase Instance, Crashlytics 초기화
			FirebaseApp.initializeApp(this);
			// Firebase is initialized first, so analytics, Crashlytics and the "ALL" topic
			// subscription below run after it.
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			Fabric.with(this, new Crashlytics());  
			// Firebase ALL Topic 구독 등록
	        FirebaseMessaging.getInstance().subscribeToTopic("ALL");
	        
			try {
				// The versionName is both shown on screen and sent to the server in
				// checkAppVersion; if the lookup fails it stays "".
				local_appversion = Intro.this.getPackageManager().getPackageInfo(Intro.this.getPackageName(),  0).versionName;
				app_version.setText("Version " + local_appversion);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
		    nowPlaySite = SharedPref.getValue(Intro.this, this.getString(R.string.COMMON_VAL_SP_PLAY_SITE), "YS");
		    // With no mobile or Wi-Fi connection, a non-cancelable dialog is shown whose confirm
		    // button (alertClick) finishes the activity.
		    if (chkInternet()) {
		    	// FCM 토큰 조회 후 저장
	        	String token = FirebaseInstanceId.getInstance().getToken();
	        	// getToken may still be null at this point; asyncTask2 polls until a non-empty
	        	// token exists and stores it again.
	        	DLog.d("[Intro]", "token 1 : " + token);
	        	SharedPref.put(Intro.this, this.getString(R.string.COMMON_VAL_SP_REG_ID), token);
	        	DLog.i(DEBUG_TAG, "device : " + SharedPref.getValue(Intro.this, this.getString(R.string.COMMON_VAL_SP_REG_ID), FirebaseInstanceId.getInstance().getToken()));
		        
		        // DB INIT
		        dbHelper = new DBManager(Intro.this);
			    // The helper's onCreate is called directly with the writable database before the
			    // own number is read, and the helper is closed right after.
			    dbHelper.onCreate(dbHelper.getWritableDatabase());
			    
			    own_num = dbHelper.select_ownNum();
			    dbHelper.close();
		        // The token poll's onPostExecute drives the next step, either the consent dialogs
		        // or checkSite.
		        new asyncTask2().execute(new String[] {});
		        
		    } else {
		    	new AlertDialog.Builder(this)
				.setTitle("새싹 투자학당")
				.setMessage("인터넷 연결 확인 후 다시 실행하시기 바랍니다.")
				.setPositiveButton("확인", alertClick)
				.setCancelable(false)
				.show();
			}
		}
	    DLog.i(DEBUG_TAG, "onCreate end ☆★☆★");
	}
	
    /**
     * If all four permissions are already granted, startApp runs; otherwise all four are requested
     * at once and the answer comes to onRequestPermissionsResult.
     */
    public void checkPermission() {
        DLog.e("[Intro] check", "check permission");
        if (ContextCompat.checkSelfPermission(m_Intro, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
        		ContextCompat.checkSelfPermission(m_Intro, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
        		ContextCompat.checkSelfPermission(m_Intro, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
        		ContextCompat.checkSelfPermission(m_Intro, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

        	DLog.e("[Intro] check", "모든 권한 허용 상태");
        	startApp();
        	
        } else {
            DLog.e("[Intro] check", "check permission deny");
        	ActivityCompat.requestPermissions(m_Intro, new String[]{
    		 		Manifest.permission.READ_PHONE_STATE, 
    		 		Manifest.permission.CALL_PHONE,
    		 		Manifest.permission.GET_ACCOUNTS,
    		 		Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
            // If request is cancelled, the result arrays are empty. 
            if (grantResults.length > 0) {   

            	// 하나라도 거부한다면.. 
                for (int i = 0; i < grantResults.length; i++) {
                	if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        DLog.e("[Intro] check", "거부된 권한이 있음");
                        Toast.makeText(m_Intro, "권한을 허용해주세요", Toast.LENGTH_LONG).show();
                        
                        showSettingsDialog();
                        
                        return;
                    }
                }
                
                startApp();
            }
            return;
        }
        }
    }
    
    
    /**
     * "권한설정" opens this app's details screen; when the user comes back, onRestart checks the
     * permissions again because app_started is still false. "취소" finishes the activity.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
 
    // navigating user to app settings
    private void openSettings() {
        // Uses a "package" URI for this app; request code 101 only leads to a log line and a toast
        // in onActivityResult when the result is RESULT_OK.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }
	    
	    
    /* 로그인 정보 저장 후 앱 버전 확인 */
  	public void startLoading() {
  		// This writes only the stored preference; the nowPlaySite field read in startApp keeps its
  		// value for checkAppVersion and mainHandler.
  		SharedPref.put(Intro.this, this.getString(R.string.COMMON_VAL_SP_PLAY_SITE), "YS");
  		
  		// [LOGIN] ----------------------------------------------------------------
  		DBManager mDbHelper = new DBManager(this.getApplicationContext());
  		Cursor mCursor01 = null;
  		String id = "";
  		try {
  			// Intro시 DB쿼리하여 로그인 정보가 기존에 있는지 확인
  			mCursor01 = mDbHelper.select_loginInfo();
  			// Only the first column of the first row is read; an empty cursor leaves id as "",
  			// which leads to the placeholder insert below.
  			if (mCursor01.moveToFirst())
  				id = mCursor01.getString(0);
  			
  			mCursor01.close();
  			
  			if (id.equals("") || id.equals(null)) { // 기존 로그인정보가 없으면
  				DLog.i(DEBUG_TAG, "insert_loginInfo");
  				// With no existing row, a placeholder row of "tmp" values is inserted.
  				mDbHelper.insert_loginInfo("tmp", "Y", "tmp");
  				
  			} else { // 기존 로그인 정보가 있으면
  				DLog.i(DEBUG_TAG, "update_loginInfo");
  		
  		        // update_loginInfo returns a row count, and any count above zero counts as
  		        // success; the token stored earlier is written with the account id.
  		        if (mDbHelper.update_loginInfo(SHVar.get().myData.accnt_id, "Y", SharedPref.getValue(Intro.this, this.getString(R.string.COMMON_VAL_SP_REG_ID), "")) > 0 ) {
  					DLog.i(DEBUG_TAG, "update_loginInfo success");
						
				} else {
					DLog.i(DEBUG_TAG, "update_loginInfo fail");
				}
  			}
  			 
  			// Any exception in this block is only logged, and loading continues to the version
  			// check.
  			mDbHelper.close();
  			
  		} catch(Exception e) { DLog.e(DEBUG_TAG, e.toString()); }
  		
  		// [login end] --------------------------------------------------------------
  		
  		new LoginData().corpName = "y";
		SHVar.get().setConfigUrl(this);
		
  		DLog.i("DEBUG_TAG", "OnCreate Intro!!!!");

		// Clearing appInit makes asyncTask2 go to checkSite instead of the marketing popup on
		// later launches.
		SharedPref.put(getApplication(), "appInit", false);
		
		// 앱 버전 확인
		new asyncTask().execute(new String[] { "checkAppVersion", own_num });
	}
	

	// 버전 확인 실패 안내 후 종료 (UI 스레드에서 실행)
	Runnable versionCheckFail = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "버전 확인에 실패했습니다.", Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	/**
	 * Runs on the asyncTask worker thread and returns go_on: it maps the site ("M1" to "M", "YS"
	 * to "Y", anything else to "X"), gets an own number if none is known, asks the server for the
	 * current version, and compares the two versions part by part.
	 */
	private boolean checkAppVersion(String own_num) {
		int version_arr_cnt = 0;
	  	String version = local_appversion;
	  	String cur_version = "";
	  	String version_arr_cnt_is_new = "N";
	  	String need_update = "";
	  	String siteId;
	  	
	  	if("M1".equals(nowPlaySite)) {
	  		siteId = "M";
	  	} else if("YS".equals(nowPlaySite)) {
	  		siteId = "Y";
	  	} else {
	  		// X1
	  		siteId = "X";
	  	}
	  	
	  	// The own number is fetched again when the DB no longer holds one; the fetched value is
	  	// assigned to this parameter, which the version URL below uses, and it is also inserted
	  	// into the DB.
	  	if(own_num == null || "".equals(own_num)) {
			// DB가 삭제된 상태이면 own_num을 다시 조회
			dbHelper = new DBManager(Intro.this);
			dbHelper.onCreate(dbHelper.getWritableDatabase());
			if(own_num != null && !own_num.equals("")){
			} else {
				
				SHPre.setRadioMode(false);
				String ownNumUrl = String.format("http://live5.example/x1/api/reqOwnNum.do"); 
		        
		        // If the response is not valid JSON or has no "own_num", the exception is printed
		        // and own_num stays empty.
		        String result = SHPro.getHttpDataString(ownNumUrl);
		        try {
		        	JSONObject get_json_result = new JSONObject(result);
		 	  		own_num = get_json_result.getString("own_num");
		 	  		
		 	  		// 여기서 own_num 앱정보 insert
		 	  		dbHelper.insert_ownNum(own_num);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			dbHelper.close();
		}
	  	
	  	// The query carries the own number, the local versionName, the fixed OS "Android" and the
	  	// site code.
	  	String checkUrl = String.format("%s/x1/api/chk_AppVersion.do?own_num=%s&app_ver=%s&os=%s&corp_cd=%s", 
					"http://live5.example", own_num, local_appversion, "Android", siteId);  			
		
    	JSONObject get_json_result = SHPro.getAppVersionInfo(checkUrl);

    	try {
    		// The response counts as valid only when action is "getAppVersionInfo" and code is
    		// "0000"; otherwise cur_version stays "" and the failure runnable is posted.
    		if("getAppVersionInfo".equals(get_json_result.getString("action")) && "0000".equals(get_json_result.getString("code"))) {
    			cur_version = get_json_result.getString("android_ys_version");
    			need_update = get_json_result.getString("android_ys_need_update");
    		} else {
    			runOnUiThread(versionCheckFail);
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    		runOnUiThread(versionCheckFail);
    	}
    	
        String[] version_arr = version.split("\\.");
        // Splitting "" would give a one-element array, so an empty server version becomes a
        // zero-length array instead; the loop then does not run and no update is flagged.
        String[] cur_version_arr = "".equals(cur_version) ? new String[0] : cur_version.split("\\.");

    	DLog.i(DEBUG_TAG, "<version> : "+version);
    	DLog.i(DEBUG_TAG, "<cur_version> : "+cur_version);
    	DLog.i(DEBUG_TAG, "<need_update> : "+need_update);
    	
    	DLog.i(DEBUG_TAG, "version_arr.length : "+version_arr.length);
    	
    	// Parts are compared as integers up to the shorter length, and the first part that differs
    	// decides: local 1.2.3 against server 1.3.0 sets "Y" at index 1; 1.10 against 1.9 sets "N"
    	// because 10 > 9; 1.2 against 1.2.1 stays "N" because the extra part is never compared.
    	for(version_arr_cnt=0; version_arr_cnt < version_arr.length && version_arr_cnt < cur_version_arr.length; version_arr_cnt++){
    		DLog.i(DEBUG_TAG, "<version check> : "+version_arr[version_arr_cnt]+",  "+cur_version_arr[version_arr_cnt]);
    		if(Integer.parseInt(version_arr[version_arr_cnt]) == Integer.parseInt(cur_version_arr[version_arr_cnt])) {
    			
    		} else{
    			if(Integer.parseInt(version_arr[version_arr_cnt]) < Integer.parseInt(cur_version_arr[version_arr_cnt])) {
    				DLog.i(DEBUG_TAG, "<version check> 업데이트가 필요합니다. ");
    				version_arr_cnt_is_new = "Y";
    				break;
    			} else {
    				DLog.i(DEBUG_TAG, "<version check> 업데이트 불필요 ");
    				version_arr_cnt_is_new = "N";
    				break;
    			}
    		}		
    	}
    	
    	DLog.i(DEBUG_TAG, "<version check is_new> : "+version_arr_cnt_is_new);
    	
    	// Blocking needs both a newer server version and need_update "Y"; a newer but optional
    	// version lets startup continue.
    	if(version_arr_cnt_is_new.equals("Y") && need_update.equals("Y")) {
			go_on = false;
    	}
   
    	return go_on;
	}
	

  	// AppUpdate 
    private void goAppUpdate() {
     	new AlertDialog.Builder(this)
 		.setIcon(android.R.drawable.ic_dialog_alert)
 		.setTitle("새싹 투자학당 버전 업데이트")
 		.setMessage("최신버전으로 재설치 후 이용 가능합니다.")
 		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 				String packageName = getPackageName();
 				Intent intent = new Intent(Intent.ACTION_VIEW);
 				intent.setData(Uri.parse("market://details?id="+packageName));
 				try {
 					startActivity(intent);
 				} catch (ActivityNotFoundException e) {
 					e.printStackTrace();
 				}
 				android.os.Process.killProcess(android.os.Process.myPid());
 			}
 		})
 		.setNegativeButton("No", new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 				android.os.Process.killProcess(android.os.Process.myPid());
 			}
 		})
 		.show();
    }
    
  	// Main으로 이동, 앱초기화 로그인
  	private void goLoginAndMain() {
  		
  		// Stored in the field because the doLogin task reads favorites through it (listSelectAll);
  		// onDestroy closes it.
  		dbHelper = new DBManager(Intro.this);

  		// 종료 시점 문맥 리스트 지우기
		SHVar.get().ExitPopUpList.clear();
		
		// ScreenSize 확인    
        chk_ScreenSize();
		
        // 로그인 정보 가져오기(SH Preference)
        chk_AutoLogin();
        
        if (!SHVar.get().bLogin) {
	        // Push registration with "DI" runs when not logged in; on success its onPostExecute
	        // goes on to sendPushInfoToServer.
	        new asyncTask().execute(new String[] { "callSetRegPushApi", "DI", "" }); 
        }
        
        DLog.i(DEBUG_TAG, "onCreate end ☆★☆★ : "+nowPlaySite);

        // Message 1 starts the "doLogin" data load, which later posts message 0 to open the main
        // screen.
        mainHandler.sendEmptyMessage(1);
  	}
  	
	
	/**
	 * Shared by the no-network and init-error dialogs: it recycles bitmaps in the whole view tree
	 * and then finishes.
	 */
	DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			// Bitmap 메모리 해제
			RecycleUtils.recursiveRecycle(getWindow().getDecorView());
			
			finish();
		}
	};	


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	
	/** AsncTask Check Firebase Token */
	class asyncTask2 extends AsyncTask<String, String, String> {
		Boolean gotToken = false;
		String token = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// The loop ends only once a token has been obtained; exceptions are printed and
			// polling goes on.
			while(!gotToken){
				try {
					token = FirebaseInstanceId.getInstance().getToken();
					
					DLog.i("API_CALL", " [checkToken] //// ==> token : " + token);
					if(token != null && !"".equals(token)) {
						gotToken = true;
						SharedPref.put(Intro.this.getApplication(), Intro.this.getString(R.string.COMMON_VAL_SP_REG_ID), token);
					}
					Thread.sleep(1000);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}
		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String result) {
			DLog.i("API_CALL", " [checkToken2] //// ==> token : "+SharedPref.getValue(Intro.this.getApplication(), Intro.this.getString(R.string.COMMON_VAL_SP_REG_ID), ""));
        	// "appInit" defaults to true, so a first run (before startLoading has stored false)
        	// goes through pop_marketing, then pop_push, then startLoading.
        	if (SharedPref.getValue(Intro.this.getApplicationContext(), "appInit", true)) {		// 첫 실행이면
        		pop_marketing();
        	} else {			
        		checkSite(); 	// 전송 사이트 체크
        	}
		}
	}
	

	/** AsncTask 처리 
	 *  각 Method 종류마다 json 값을 처리 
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
	    	if (params.length > 0) {
	    		whatApi = params[0]; 
	    	
		        if("checkAppVersion".equals(whatApi)) {
		        	// A true result means go_on is still set, so startup continues.
		        	boolean ret =  checkAppVersion(params[1]);
		        	if(ret) {
		        		return "NEED_NOT_UPDATE";
		        	} else {
		        		return "NEED_UPDATE";
		        	}
		        	
	    	    } else if("doLogin".equals(whatApi)) {
		    		// DB 즐겨찾기와 BroadData를 동기화
					try {
						
						// Air Voice List read
						SHPro.getAirAllListNotBitmap();
						
						// VoiceService Tip List read
				       	SHPro.getVoiceServiceTipList();
				    	
				       	// ExitPopUp Data Set;
				    	SHPro.getExitPopUp();
				    	
						// Favorites stored in the local DB are mapped by id to BroadData entries;
						// ids with no entry in BroadList are dropped.
						ArrayList<DBData> Favors = dbHelper.listSelectAll();
						
						//즐겨찾기 채널 리스트 초기화
						SHVar.get().AirFavor.clear();

						for(int i=0; i<Favors.size(); i++) {
							BroadData curBroad = SHVar.get().BroadList.get(Favors.get(i).id);
							if (curBroad != null) {
								SHVar.get().AirFavor.add(curBroad);
							}
						}
				       	// Message 0 is posted with a one-second delay; the handler was created
				       	// with the activity, so it runs on the UI thread.
				       	mainHandler.sendEmptyMessageDelayed(0, 1000);
				       	
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure while loading makes onPostExecute reach the final else
						// branch, which shows the init error dialog.
						return "INIT_ERROR";
					}
		    	} else if("callSetRegPushApi".equals(whatApi)) {
		    		// Results 0 and 1 count as success in onPostExecute; any other value clears
		    		// the push and marketing flags.
		    		pushResult = SHPro.setRegPushInfo(getApplicationContext(), params[1], params[2]);
		    	} else if("callRcvPushApi".equals(whatApi)) {
		    		pushResult = SHPro.setRegPushInfo(getApplicationContext(), params[1], params[2]);
		    	}
	    	}
	        return null;
	    }
	    
	    protected void onProgressUpdate(String... progress) {
	    }
	 
	    @Override
	    protected void onPostExecute(String result) {
	        if("checkAppVersion".equals(whatApi)) {
	        	whatApi = "";
	        	// isFinishing is true here only if versionCheckFail has already run, so nothing
	        	// else is started.
	        	if(isFinishing()) {
	        		// 버전 확인 실패로 종료됨
	        	} else if("NEED_UPDATE".equals(result)) {
	        		goAppUpdate();
	        	} else if("NEED_NOT_UPDATE".equals(result)) {
	        		goLoginAndMain();
	        	}
	        } else if("callSetRegPushApi".equals(whatApi)) {
	        	whatApi = "";
	        	// A successful registration goes on to report the push and marketing consent; a
	        	// failure clears both consent flags and shows a toast.
	        	if(pushResult == 0 || pushResult == 1) {
	        		sendPushInfoToServer();
	        	} else {
	        		SharedPref.put(getApplicationContext(), "okpush", false);
	        		SharedPref.put(getApplicationContext(), "okmarketing", false);
	        		Toast.makeText(getApplicationContext(), "토큰 등록에 실패했습니다.", Toast.LENGTH_LONG).show();
	        	}
	        } else if("callRcvPushApi".equals(whatApi)) {
	        	whatApi = "";
	        	if(pushResult == 0 || pushResult == 1) {
	        	} else {
	        		SharedPref.put(getApplicationContext(), "okpush", false);
	        		SharedPref.put(getApplicationContext(), "okmarketing", false);
	        		Toast.makeText(getApplicationContext(), "푸시 정보 변경에 실패했습니다. 설정화면에서 다시 변경해주세요.", Toast.LENGTH_LONG).show();
	        	}
	        } else {
	        	whatApi = "";
	        	if("INIT_ERROR".equals(result)) {
	        		initAppError();
	        	}
	        }
	    }
	}

	/**
	 * Message 0 opens the main screen while go_on holds; messages 1 and 2 both start the "doLogin"
	 * load; other values are ignored.
	 */
	private Handler mainHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		DLog.i(DEBUG_TAG, "<Message.what> : "+ msg);
    		switch (msg.what) {
			case 0: // 진행 가능하면 메인으로 이동
				if (go_on) {
					
					// Bitmap 메모리 해제
					removeImage();
					
					// Both branches open AirOpenActivity; for X1 and YS, one PopupAD per
					// AdDataList entry is also started, with its index as "cnt", and each
					// showActivity call finishes this activity again.
					if ("X1".equals(nowPlaySite.toUpperCase()) || "YS".equals(nowPlaySite.toUpperCase())) {
						showActivity(AirOpenActivity.class);
						
						if(SHVar.get().AdDataList.size() > 0 ) {
							for(int i = 0; i < SHVar.get().AdDataList.size(); i++) {
								DLog.d("AdDataList", "AdDataList : " + SHVar.get().AdDataList.size());
								showActivity(PopupAD.class, i);
							}
						}
						
					} else {
						showActivity(AirOpenActivity.class);
					}
				}
				break;
			case 1: // 초기 데이터 로드
				new asyncTask().execute(new String[] { "doLogin" });
				break;
			case 2: // 초기 데이터 로드
				new asyncTask().execute(new String[] { "doLogin" });
				break;	
			default:
				break;
			}
    	}
    };
    
    /**
     * Marks the target as opened from the intro, recycles the view tree's bitmaps, finishes, and
     * turns off the transition animation.
     */
    private void showActivity(Class<?> className) {
		Intent i = new Intent(Intro.this, className);
		i.putExtra("fromIntro", "ok");
		startActivity(i);
		
		// Bitmap 메모리 해제
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		finish();
		overridePendingTransition(0,0);
	}
    
    /**
     * Same as above but passes an index in "cnt" and keeps the default transition.
     */
    private void showActivity(Class<?> className, int cnt) {
		Intent i = new Intent(Intro.this, className);
		i.putExtra("cnt", cnt);
		startActivity(i);
		
		// Bitmap 메모리 해제
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		finish();
	}
    
    private void removeImage() {
		introback = (ImageView)findViewById(R.id.imgback);
		if (introback!=null)
		{
			// Clearing the background drawable releases the intro image before the next screen
			// opens.
			introback.setImageDrawable(null);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back on the intro ends the whole process.
		System.exit(0);
		super.onBackPressed();
	}
	
	
	
	/** device interner 접속 유무 확인*/
	public boolean chkInternet() {
		DLog.i(DEBUG_TAG, "인터넷 연결상태 확인");
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		
		boolean _3g = false;
		boolean wifi = false;
		//ConnectivityManager 클래스는 네트워크에 대한 상태 및 제어를 담당한다.
		
		NetworkInfo info = null;
		
		try {
			info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            _3g = info.isConnectedOrConnecting();
		} catch(Exception ex) {
			DLog.i(DEBUG_TAG, "3g 연결상태 확인불가");
		} 

		try {
			info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			wifi = info.isConnectedOrConnecting();
		} catch(Exception ex) {
			DLog.i(DEBUG_TAG, "wifi 연결상태 확인불가");
		}
		
		if (_3g || wifi) {
			DLog.i(DEBUG_TAG, "인터넷 연결 가능! - 3g : " + _3g + " / wifi : " + wifi);
			return true;
		} else {
			DLog.i(DEBUG_TAG, "인터넷 연결 불가능!");
			return false;
		}
	}
	
    
    /**
     * Saves the login info through SHPre only when auto login succeeded.
     */
    public void save_loginInfo() {
		DLog.i("Intro", "save_loginInfo");

		// 로그인된 경우 로그인 정보 저장
		if(SHVar.get().bLogin) {
			SHPre.set_login_info(this.getApplicationContext());
		}
	}
	
    
	
    /** 자동 로그인 */
	private void chk_AutoLogin() {
        
        long cur_time = System.currentTimeMillis();
        SHVar.get().FreeID 		= "guest_android_" + cur_time;
        SHVar.get().FreeNICK 	= "손님(Android)";
        SHVar.get().FreeROUTE = "FG";
        
        SHVar.get().myData.accnt_id = SHVar.get().FreeID;
        SHVar.get().myData.nickname = SHVar.get().FreeNICK;
        SHVar.get().myData.corp_cd	= SHVar.get().FreeROUTE;
        
		// 자동로그인
		if(SHPre.getPWD() != null){
			if(SHPre.getAutoLogin()){
				SHVar.get().bLogin = false;
				String log ="Auto Login >> id : "+SHPre.getID();
				DLog.i(DEBUG_TAG, log);
				int result = -1;
				
				String pwd = SHPre.getPWD().trim();
                String id = SHPre.getID().trim();
                
                try {
                	DLog.i("RSA", "퍼블릭키 요청");
                	
					// Modulus and exponent arrive as hex strings, so both are parsed with radix 16
					// into the RSA public key.
					JSONObject key_obj = SHPro.getPublicKey();
					String modulus = key_obj.getString("publicKeyModulus");
				    String exponent = key_obj.getString("publicKeyExponent");
				    DLog.i("RSA", "퍼블릭키 수신 완료");
	                
					Cipher cipher;
					cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
					
					BigInteger bigModulus = new BigInteger(modulus, 16);
				    BigInteger bigExponent = new BigInteger(exponent, 16);
				    
				    RSAPublicKeySpec keySpec = new RSAPublicKeySpec(bigModulus, bigExponent);
				    KeyFactory factory = KeyFactory.getInstance("RSA");
				    PublicKey publickey = factory.generatePublic(keySpec);
				    
				    cipher.init(Cipher.ENCRYPT_MODE, publickey);
				    DLog.i("RSA", "암호화 준비 완료");
				    
				    // getBytes uses the platform default charset, and the ciphertext is sent as
				    // uppercase hex.
				    byte[] encryptedBytes = cipher.doFinal(pwd.getBytes());
				    
				    String encPwd = bytesToHex(encryptedBytes);
					DLog.i("RSA", "암호화 성공 : " + encPwd);
					
					//-------------------------------------------//
					
					result = SHPro.Login(id, encPwd);
					
				} catch (Exception e) {
					// Any failure in getting the key, encrypting or calling Login becomes -1,
					// which shows the generic failure dialog.
					result = -1;
					DLog.e("RSA", "암호화 실패 : "+e.toString());
				}
				
				switch (result) {
				case 0:
					save_loginInfo();
					
					SHVar.get().bLogin = true;
					break;
					
				case 1:
					new AlertDialog.Builder(this)
					.setTitle("로그인 안내")
					.setMessage("해당 사이트의 ID로 다시 로그인 해주세요.")
					.setPositiveButton("확인",null)
					.show();
					break;
					
				case 2:
					new AlertDialog.Builder(this)
					.setTitle("로그인 안내")
					.setMessage("해당 사이트의 ID로 다시 로그인 해주세요.")
					.setPositiveButton("확인",null)
					.show();
					break;
				default:
					new AlertDialog.Builder(this)
					.setTitle("로그인 안내")
					.setMessage("로그인에 실패했습니다.")
					.setPositiveButton("확인",null)
					.show();
					break;
				}
					
				//error...
				if(result != 0) {
					SHPre.setAutoLogin(false);
					SHPre.setID(null);
					SHPre.setPWD(null);
				}
			}

		} else {
			// With no stored password, the login row is reset to "tmp" with the current user
			// route, and auto login is switched on.
			DBManager mDbHelper = new DBManager(this.getApplicationContext());
			mDbHelper.update_loginInfo("tmp", SHVar.get().userRoute, "tmp");
			mDbHelper.close();
			SHPre.setAutoLogin(true);
		}
	}
	
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first, so the result is twice the
	 * input length: byte -1 becomes "FF", 10 becomes "0A", and an empty array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
    	char[] hexChars = new char[bytes.length * 2];
    	
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking with 0xFF turns the signed byte into 0..255, so v >>> 4 and v & 0x0F each
			// index 0..15.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
	
		return new String(hexChars);
	}
	

	private void chk_ScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        float width = metrics.widthPixels;
        
        // Screens wider than 600 pixels set isScreenBig; nothing here sets it back to false.
        if(width > 600F){
        	SHVar.get().isScreenBig = true;
        }
    }
	
	/**
	 * json 이 null 일때 예외처리
	 */
    private void checkNotNull(Object value, String msg) {
        // Throws with the error_config string formatted with msg.
        if (value == null) {
            throw new NullPointerException(getString(R.string.error_config, msg));
        }
    }
    
    @Override
	protected void onDestroy() {
		// dbHelper is null if neither startApp nor goLoginAndMain created it.
		if(dbHelper!=null)
			dbHelper.close();
		super.onDestroy();
		DLog.e("[Intro] check", "★★★★★onDestroy");

		
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	DLog.e("[Intro] check", "★★★★★onPause");
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	DLog.e("[Intro] check", "★★★★★onStop");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	DLog.e("[Intro] check", "★★★★★onResume");
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();	
    	DLog.e("[Intro] check", "★★★★★onRestart");
    	
    	DLog.e("[Intro] check", "설정에 다녀오고 다시 권한 검사");
    	// Only checks again if startup has not begun, which covers the case where the user comes
    	// back from the permission settings screen.
    	if (!app_started) {
    		checkPermission();
    	}
    }   
    
    /** 푸시 알림 수신 동의 팝업 */
	public void pop_push() {
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle("푸시알림 수신동의")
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

        push_PopupDlg = builder.show();
		
		DLog.i("API_CALL", " //// ==> pop push");
		
    }
    
    /**
     * A non-cancelable dialog with a custom layout; either answer goes to callSetMarketing, which
     * stores the choice and opens the push dialog.
     */
    public void pop_marketing() {
		DLog.e("error?", "error2");
    	View view = getLayoutInflater().inflate(R.layout.popup_push_marketing, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
      
        
        builder.setPositiveButton("동의", new DialogInterface.OnClickListener() {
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
        .setCancelable(false)	//back키 dismiss 금지
        .setView(view);
       
        marketing_PopupDlg2 = builder.show();
		
		DLog.i("API_CALL", " //// ==> pop marketing");
		
    }
    
    
	DialogInterface push_PopupDlg = null;
	DialogInterface marketing_PopupDlg2 = null;
	
	
	public void callSetPush(boolean b) {
		// Stores the choice under the resource key, and startLoading then continues the startup
		// chain.
		SharedPref.put(getApplicationContext(), this.getString(R.string.COMMON_VAL_SP_OK_PUSH), b);
		
		DLog.e("[setting]", "callSetPush : " + SharedPref.getValue(getApplicationContext(), "okpush", false));
		startLoading();
    }
    
    public void callSetMarketing(boolean b) {
		DLog.e("[setting]", "callSetMarketing : " + b);
		
		SharedPref.put(getApplicationContext(), "okmarketing", b);
		
		pop_push();
		
		DLog.i("API_CALL", " //// ==> push2 : "+SharedPref.getValue(getApplicationContext(), "okmarketing", false));
    }
    
    private void checkSite() {
    	// A saved site other than X1 or YS saves the login info and opens Popup1 with request code
    	// 4, and onActivityResult resumes with startLoading; an empty, X1 or YS site goes straight
    	// to startLoading.
    	if (nowPlaySite != null && !"".equals(nowPlaySite) && !"X1".equals(nowPlaySite.toUpperCase()) && !"YS".equals(nowPlaySite.toUpperCase())) {
    		SHPre.set_login_info(getApplicationContext());
        	showActivityForResult(Popup1.class, 4);	
    	} else {
    		startLoading();
    	}
    }
    
    /** 푸시 수신 여부 서버 전송 */
    private void sendPushInfoToServer() {
    	// "Y" is sent only when both push and marketing consent are true: push true with marketing
    	// false sends "N" and stores false in SHPre.
    	if (!SharedPref.getValue(getApplication(), this.getString(R.string.COMMON_VAL_SP_OK_PUSH), false) 
    			|| !SharedPref.getValue(getApplication(), this.getString(R.string.COMMON_VAL_SP_OK_MARKETING), false)) {
    		SHPre.setPushDB(false, getApplicationContext());
    		new asyncTask().execute(new String[] { "callRcvPushApi", "RCV_PUSH", "N" });
    	} else {
    		SHPre.setPushDB(true, getApplicationContext());
    		new asyncTask().execute(new String[] { "callRcvPushApi", "RCV_PUSH", "Y" });
    	}
    }
    
    private void initAppError() {
     	// Non-cancelable, so the only way out is the confirm button, which finishes through
     	// alertClick.
     	new AlertDialog.Builder(this)
 		.setTitle("새싹 투자학당")
 		.setMessage("초기화에 실패했습니다. 다시 실행해 주세요.")
 		.setPositiveButton("확인", alertClick)
 		.setCancelable(false)
 		.show();
    }
    
 // 전송사이트 팝업 
    private void showActivityForResult(Class<?> className, int requestCode) {
		Intent i = new Intent(Intro.this, className);
		// The request code is also passed as the "recode" extra.
		i.putExtra("recode", requestCode);
		startActivityForResult(i, requestCode);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 사이트 선택 팝업에서 돌아옴
        if (requestCode == 4) {
        	startLoading();
        }
        
    	switch (requestCode) {
		case 101:
		case 4:
			// For both the settings screen (101) and the site popup (4), RESULT_OK only logs and
			// shows a toast.
			if (resultCode == Activity.RESULT_OK) {
				// 유저가 설정화면 다녀왔음
				DLog.e("[Intro] check", "설정 다녀옴");
	            Toast.makeText(Intro.this, "설정 다녀옴", Toast.LENGTH_LONG).show();
			}
			break;
		}
    }
}
