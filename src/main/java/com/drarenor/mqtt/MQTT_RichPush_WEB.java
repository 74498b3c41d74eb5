/*
 * Shows a web page over the lock screen. It reads the message, media URL and type from the intent
 * extras, sets up a WebView to fit the page and allow zoom, and loads the URL into it. No dialog
 * comes first, so the page loads as soon as the screen is created. Pressing Home finishes the
 * screen.
 */
package com.drarenor.mqtt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.drarenor.smarton.R;

public class MQTT_RichPush_WEB extends Activity {
	private Bitmap image_m = null; // 분석 이미지
	private Bitmap rich_image = null;

	private String DEBUG_TAG = "MQTT_RichPush";

	private String notiMsg;
	private String anal_pic_url;
	private String rich_url;
	private String type;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 인텐트 객체 생성
		Intent receiveIntent = getIntent() ;
		// 번들 객체 추출
		Bundle bundle1 = receiveIntent.getExtras();

		// 번들 객체로부터 데이터 추출하기
		notiMsg = bundle1.getString("notiMessage"); // 공지 메시지 타이틀
		anal_pic_url = bundle1.getString("pic_url"); // 이미지 파일명
		rich_url = bundle1.getString("rich_url"); // 리치 컨텐츠 파일명
		type = bundle1.getString("type"); // 미디어 타입
		
		// Returns only when type is the empty string; a null type continues. Returning skips the
		// layout, so nothing is shown.
		if("".equals(type) && type != null) {
			Log.i(DEBUG_TAG, "type is not definition");
			return;
		}
		
		// 잠금화면 위에 강제 실행 시키기
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				

		setContentView(R.layout.mqtt_richpush_web);
		
		WebView rich_web_view = (WebView) this.findViewById(R.id.rich_web);

		WebSettings settings = rich_web_view.getSettings();
		// Overview mode together with a wide viewport scales the page out to fit the screen width,
		// and the zoom settings let the user enlarge it with pinch gestures or the built-in
		// controls.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);

		// A null or empty URL leaves the WebView blank.
		if(rich_url != null && !"".equals(rich_url)) {
			rich_web_view.loadUrl(rich_url);
		}
	} // end onCreate()
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Finishing on Home removes this screen instead of keeping it to return to.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/* View.OnClickListener 리스너 객체 */
	private class btn_closeOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}
	
	/* View.OnClickListener 리스너 객체 */
	private class btn_playOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			String packageName = MQTT_RichPush_WEB.this.getPackageName();
			Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
			startActivity(intent);
			finish();
		}
	}
		
}
