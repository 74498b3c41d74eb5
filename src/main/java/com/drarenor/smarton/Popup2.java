package com.drarenor.smarton;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Message popup: shows the extra "msg" with an OK button. Started with only "recode" 9 (and no
 * "msg") from the settings, it shows the mobile data charge notice.
 */
public class Popup2 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup2);

		// Null when absent, which shows as empty text.
		String msg = getIntent().getStringExtra("msg");
		// recode 9 overrides any "msg" that was also passed.
		if (getIntent().getIntExtra("recode", 0) == 9) {
			msg = "3G/LTE 사용 시 가입하신 요금제에 따라\n데이터 요금이 부과될 수 있습니다.";
		}

		TextView txt_msg = (TextView) findViewById(R.id.txt_msg);
		txt_msg.setText(msg);

		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
