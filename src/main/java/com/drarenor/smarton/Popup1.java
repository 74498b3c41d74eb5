package com.drarenor.smarton;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Notice popup, started for result. Extra "recode": none = no Wi-Fi and mobile data use is off,
 * 2 and 3 = the account is of another site's type (login refused), 4 = the saved site is no
 * longer served and the app goes on with the YS site.
 */
public class Popup1 extends Activity {

	/**
	 * Defaults to 0, the Wi-Fi notice; btn_ok reads it to choose the result.
	 */
	private int recode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup1);

		recode = getIntent().getIntExtra("recode", 0);

		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		TextView txt_msg = (TextView) findViewById(R.id.txt_msg);

		// Any code other than 2, 3 or 4, including a missing extra, shows the Wi-Fi notice.
		switch (recode) {
			case 2:
			case 3:
				txt_title.setText("로그인 안내");
				txt_msg.setText("해당 사이트의 ID로 다시 로그인 해주세요.");
				break;
			case 4:
				txt_title.setText("사이트 안내");
				txt_msg.setText("이용하시던 사이트의 방송 서비스가 종료되어\n앞으로 새봄 투자교실로 연결됩니다.");
				break;
			default:
				txt_title.setText("Wi-Fi 연결 안내");
				txt_msg.setText("Wi-Fi에 연결되어 있지 않습니다.\n3G/LTE로 시청하면 데이터 요금이 부과될 수 있어\n설정에서 '3G 사용'을 체크하셔야 시청하실 수 있습니다.");
				break;
		}

		// Leaving with Back sets no result, so the caller gets RESULT_CANCELED.
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Wi-Fi notice goes back under request code 0, which its callers share with
				// the login screen: a RESULT_OK there would replay the waiting play, which only
				// opens this notice again. So only the other notices answer RESULT_OK.
				if (recode != 0) {
					setResult(RESULT_OK);
				}
				finish();
			}
		});
	}
}
