package com.drarenor.smarton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Lock-screen popup for a received push (FcmPushService.generateNotification): the sender, the
 * message and its time, a close button, and a button that opens the app.
 */
public class GCM_notiPopup extends Activity {

	/**
	 * The intent must carry extras. A missing key gives null, which the TextViews show as empty.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		String notiMsg = extras.getString("notiMessage"); // 공지 메시지
		String time = extras.getString("time"); // 수신 시각
		String sender = extras.getString("sender_nick"); // 보낸 사람

		// 잠금화면 위에 강제 실행 시키기
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setContentView(R.layout.gcm_noti_popup);

		TextView txt_notiMsg = (TextView) this.findViewById(R.id.txt_notiMsg);
		TextView txt_notiTime = (TextView) this.findViewById(R.id.txt_notiTime);
		txt_notiMsg.setText(notiMsg);
		((TextView) this.findViewById(R.id.txt_notiSender)).setText(sender);
		txt_notiTime.setText(time);

		Button btn_notiClose = (Button) this.findViewById(R.id.btn_notiClose);
		btn_notiClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button btn_notiOpen = (Button) this.findViewById(R.id.btn_notiOpen);
		btn_notiOpen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 앱 실행 화면을 열고 팝업을 닫는다.
				Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving through Home or similar closes the popup instead of leaving it over the lock
		// screen.
		finish();
	}
}
