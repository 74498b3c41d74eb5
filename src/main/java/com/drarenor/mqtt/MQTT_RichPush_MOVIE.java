/*
 * Shows an incoming video message over the lock screen. It reads the message, media URL, type and
 * an optional from_list flag from the intent extras, then asks in a dialog whether to play. The
 * flag only changes the dialog text. Choosing play gives the URL to the VideoView together with a
 * MediaController, and the prepared callback hides the progress bar and starts the video from the
 * beginning. Closing the dialog or pressing Home finishes the screen, and onDestroy stops any
 * playback.
 */
package com.drarenor.mqtt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.drarenor.smarton.R;

public class MQTT_RichPush_MOVIE extends Activity {
	private Bitmap image_m = null; // 분석 이미지
	private Bitmap rich_image = null;

	private String DEBUG_TAG = "MQTT_RichPush";

	private String notiMsg;
	private String anal_pic_url;
	private String rich_url;
	private String type;

	private VideoView rich_movie_view = null;

	private ProgressBar pBar = null;
	/**
	 * Defaults to the empty string so the comparison in alertDlg works when the extra is absent.
	 */
	private String from_list = "";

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

		// The value is kept only when present, so from_list is never null.
		if(bundle1.getString("from_list") != null) {
			from_list = bundle1.getString("from_list");
		}

		// Returns only when type is the empty string; a null type continues. Returning skips the
		// layout and the dialog and leaves rich_movie_view null.
		if("".equals(type) && type != null) {
			Log.i(DEBUG_TAG, "type is not definition");
			return;
		}
		
		// 잠금화면 위에 강제 실행 시키기
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				

		setContentView(R.layout.mqtt_richpush_movie);
		
		rich_movie_view = (VideoView) this.findViewById(R.id.rich_movie);
		// Looked up here so the prepared callback can hide it once the video is ready.
		pBar = (ProgressBar) this.findViewById(R.id.progressBar);

		alertDlg();
		
	} // end onCreate()
	
	private void playRichMovie() {
		// With a null or empty URL nothing is loaded, and choosing play just closes the dialog
		// over the empty view.
		if(rich_url != null && !"".equals(rich_url)) {
			rich_movie_view.setVideoURI(Uri.parse(rich_url));
			MediaController mc = new MediaController(this);
			// The controller gives the user play, pause and seek controls for the view.
			rich_movie_view.setMediaController(mc);
			rich_movie_view.requestFocus();

			rich_movie_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					// ProgressBar를 화면에서 감춘다.
					pBar.setVisibility(View.INVISIBLE);
					// Rewinds to 0 before starting, so playback begins at the start.
					rich_movie_view.seekTo(0);
					// 동영상을 재생한다.
					rich_movie_view.start();
				}
			});

		}
	}
	
	private void alertDlg() {
		// 다이얼로그 버튼 클릭 이벤트 처리를 위한, 인터페이스 객체 생성.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Log.i(DEBUG_TAG, "click button 1");

					playRichMovie();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					Log.i(DEBUG_TAG, "click button 2");
					finish();
					break;
				} // end switch(which)
			} // end onClick
		}; // end dialogClickListener

		String messageStr = "";
		// Only the exact value Y gets the short prompt; any other value, including the empty
		// default, gets the full received-message prompt.
		if("Y".equals(from_list)) {
			messageStr = "영상 메시지를 재생 하시겠습니까?";
		} else {
			messageStr = "새빛 투자클럽으로부터 영상 메시지가 수신되었습니다. 재생 하시겠습니까?";
		}

		// 다이얼로그 타이틀 설정
		// 버튼 설정 (2개 : 긍정버튼, 부정버튼 텍스트 지정)
		// 버튼 클릭 이벤트 처리를 위한, 리스너(리스너 객체) 지정
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("[새빛 투자클럽]")
				.setMessage(messageStr)
				.setPositiveButton("재생", dialogClickListener)
				.setNegativeButton("닫기", dialogClickListener)
				.show();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Finishing on Home leads to onDestroy, which stops the video.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers the early return in onCreate, where the view is never looked up.
		if (rich_movie_view != null) {
			rich_movie_view.stopPlayback();
		}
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
			String packageName = MQTT_RichPush_MOVIE.this.getPackageName();
			Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
			startActivity(intent);
			finish();
		}
	}
		
}
