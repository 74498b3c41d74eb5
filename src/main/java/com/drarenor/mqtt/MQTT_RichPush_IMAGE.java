package com.drarenor.mqtt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.drarenor.smarton.R;

/**
 * Screen for an image rich push. It is shown over the lock screen and loads the image at rich_url.
 */
public class MQTT_RichPush_IMAGE extends Activity {

	private String rich_url;

	/**
	 * The intent must carry extras, because getExtras() is read without a check. rich_url itself
	 * may be missing or empty.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 인텐트 객체 생성
		Intent receiveIntent = getIntent() ;
		// 번들 객체 추출
		Bundle bundle1 = receiveIntent.getExtras();

		// 번들 객체로부터 데이터 추출하기
		rich_url = bundle1.getString("rich_url"); // 리치 컨텐츠 파일명

		// 잠금화면 위에 강제 실행 시키기
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setContentView(R.layout.mqtt_richpush_image);

		ImageView rich_image_view = (ImageView) this.findViewById(R.id.rich_image);

		// An empty or missing URL leaves the screen blank.
		if(rich_url != null && !"".equals(rich_url)) {
			// Glide.with(this) ties the load to this activity, so it stops when the screen
			// finishes.
			Glide.with(this).load(rich_url).into(rich_image_view);
		}
	} // end onCreate()

	@Override
	protected void onUserLeaveHint() {
		// Leaving through Home or similar closes the screen.
		super.onUserLeaveHint();
		finish();
	}
}
