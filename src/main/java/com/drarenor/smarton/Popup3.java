package com.drarenor.smarton;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Confirm popup, started for result; OK answers RESULT_OK, cancel RESULT_CANCELED. Extra
 * "recode": 1 or none = login needed, 4/5 = push on/off, 6/7 = marketing on/off. Its theme is a
 * translucent dialog, so the screen under it (the live viewer) is only paused.
 */
public class Popup3 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup3);

		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		TextView txt_msg = (TextView) findViewById(R.id.txt_msg);

		// A missing extra counts as 1. Any unlisted code also asks for login.
		switch (getIntent().getIntExtra("recode", 1)) {
			case 4:
				txt_title.setText("푸시알림 수신동의");
				txt_msg.setText("알림 메시지로 정보를 수신 하시겠습니까?");
				break;
			case 5:
				txt_title.setText("푸시알림 수신거부");
				txt_msg.setText("알림 메시지를 더 이상 수신하지 않으시겠습니까?");
				break;
			case 6:
				txt_title.setText("마케팅 정보 수신동의");
				txt_msg.setText("마케팅 정보 수신에 동의 하시겠습니까?");
				break;
			case 7:
				txt_title.setText("마케팅 정보 수신거부");
				txt_msg.setText("마케팅 정보를 더 이상 수신하지 않으시겠습니까?");
				break;
			default:
				txt_title.setText("로그인 안내");
				txt_msg.setText("로그인이 필요한 서비스입니다.\n로그인 하시겠습니까?");
				break;
		}

		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		// Back sets no result either, so it answers RESULT_CANCELED like this button.
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
