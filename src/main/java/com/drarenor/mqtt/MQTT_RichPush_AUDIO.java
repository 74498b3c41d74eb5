/*
 * Shows an incoming audio message over the lock screen. It reads the message text, media URL and
 * type from the launching intent's extras, shows the current time, and asks in a dialog whether to
 * play. Choosing play loads the URL into a MediaPlayer. Its prepared callback starts the polling
 * thread in run and sets up the progress bar, and both of these read the shared rich_audio_player
 * field. onDestroy releases that player and sets the field to null, which ends the polling loop,
 * and pressing Home finishes the screen so it reaches that cleanup.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarenor.smarton.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MQTT_RichPush_AUDIO extends Activity implements Runnable {
	private Bitmap image_m = null; // 분석 이미지
	private Bitmap rich_image = null;

	private String DEBUG_TAG = "MQTT_RichPush";

	private String notiMsg;
	private String anal_pic_url;
	private String rich_url;
	private String type;

	/**
	 * Created in onCreate and shared by the dialog listener, the polling thread and the lifecycle
	 * callbacks. It is null after onDestroy, which the polling loop treats as its signal to stop.
	 */
	private MediaPlayer rich_audio_player = null;
	/**
	 * Assigned only in the prepared callback, so it stays null until then; run and the touch
	 * listener both use it after that point.
	 */
	private ProgressBar pBar = null;
	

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
		
		// Returns early only when type is the empty string; a null type fails the first test and
		// continues. Returning here skips setContentView, so neither the layout nor the dialog is
		// shown.
		if("".equals(type) && type != null) {
			Log.i(DEBUG_TAG, "type is not definition");
			return;
		}
		
		// 잠금화면 위에 강제 실행 시키기
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				

		setContentView(R.layout.mqtt_richpush_audio);
		
		TextView txt_notiMsg = (TextView) this.findViewById(R.id.txt_notiMsg);
		TextView txt_notiTime = (TextView) this.findViewById(R.id.txt_notiTime);
		
		// Created before the dialog so the play choice can use it; it stays idle until a data
		// source is set.
		rich_audio_player = new MediaPlayer();
		
		// 이벤트 처리를 위한 버튼 객체
		ImageButton btn_notiClose = (ImageButton) this.findViewById(R.id.btn_notiClose);
		ImageButton btn_notiPlay = (ImageButton) this.findViewById(R.id.btn_notiPlay);

		txt_notiMsg.setText(notiMsg);
		SimpleDateFormat f = new SimpleDateFormat("HH");
		Date date = new Date();
		// Reads the hour in 24-hour digits to choose the marker. For example, at 14:05 the hour is
		// 14, so the afternoon pattern is used and the 12-hour hh field prints 02:05 after the
		// date and the afternoon marker.
		int hour = Integer.parseInt(f.format(date));
		String timeFormat = "";
		if( hour >= 0 && hour < 12 ) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd 오전 hh:mm");
			timeFormat = sdf.format(date).toString();
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd 오후 hh:mm");
			timeFormat = sdf.format(date).toString();
		}
		
		txt_notiTime.setText(timeFormat);
		
		// Close only finishes this screen; play opens this package's launch screen and then
		// finishes this one.
		btn_notiClose.setOnClickListener(new btn_closeOnClickListener());
		btn_notiPlay.setOnClickListener(new btn_playOnClickListener());

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Log.i(DEBUG_TAG, "click button 1");

					// With a null or empty URL the player is left untouched and the dialog just
					// closes.
					if(rich_url != null && !"".equals(rich_url)) {
						try {
							// Any failure in setting the source or preparing is caught below and
							// only printed, so the screen stays open with nothing playing.
							rich_audio_player.setDataSource(getApplicationContext(), Uri.parse(rich_url));
							rich_audio_player.prepare(); // 비동기 방식으로 prepare를 호출대는 prepareAsync 메소드도 있다.
							rich_audio_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

								@Override
								public void onPrepared(MediaPlayer player) {

									// Runs run on a new thread, which checks this activity's
									// shared player once a second.
									new Thread(MQTT_RichPush_AUDIO.this).start();
									pBar = (ProgressBar) findViewById(R.id.rich_pBar);
									
									pBar.setProgress(0);
									// getDuration is in milliseconds, the same unit as
									// getCurrentPosition in run. A 90-second clip gives a max of
									// 90000, and after 30 s the bar reads 30000, one third full.
									pBar.setMax(rich_audio_player.getDuration());

									pBar.setOnTouchListener(new View.OnTouchListener() {
										
										@Override
										public boolean onTouch(View view, MotionEvent event) {
											// While playing, a touch pauses. Otherwise it rewinds
											// to 0, clears the bar and starts again, so resuming
											// always starts from the beginning, not from where it
											// paused.
											if (rich_audio_player.isPlaying()) {
												rich_audio_player.pause();
											} else {
												rich_audio_player.seekTo(0);
												pBar.setProgress(0);
												rich_audio_player.start();
											}
											
											// Returning false leaves the event unconsumed, so the
											// bar's own touch handling still runs.
											return false;
										}
									});

									rich_audio_player.start();
								}

							});

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					Log.i(DEBUG_TAG, "click button 2");
					finish();
					break;
				} // end switch(which)
			} // end onClick
		}; // end dialogClickListener
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("[새빛 투자클럽]")
			   .setMessage("새빛 투자클럽으로부터 음성 메시지가 수신되었습니다. 재생 하시겠습니까?")
	           .setPositiveButton("재생", dialogClickListener)
	           .setNegativeButton("닫기", dialogClickListener)
	           .show();
	} // end onCreate()
	
	/**
	 * Loops while rich_audio_player is non-null (onDestroy releases and clears it). Any exception
	 * from sleeping or from reading the player ends the thread.
	 */
	public void run()
	{
		int currentPosition = 0;
		
		while (rich_audio_player != null) {
			try {
				Thread.sleep(1000);
				currentPosition = rich_audio_player.getCurrentPosition();
				if (rich_audio_player.isPlaying()) {
					// Progress moves only while the clip plays, so a paused clip keeps the bar
					// where it stopped.
					pBar.setProgress(currentPosition);
				}
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				return;
			}

		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Finishing on Home leads to onDestroy, which releases the player instead of leaving audio
		// playing with no screen.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops audio and frees the player when the screen is destroyed so it does not keep
		// playing without a visible screen; clearing the field ends the polling thread.
		if (rich_audio_player != null) {
			rich_audio_player.release();
			rich_audio_player = null;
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
			// Looks up this package's launcher intent, opens it, then closes this screen.
			String packageName = MQTT_RichPush_AUDIO.this.getPackageName();
			Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
			startActivity(intent);
			finish();
		}
	}
		
}
