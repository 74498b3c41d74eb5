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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.data.BroadData;
import com.drarenor.smarton.R;

/**
 * Detail screen for a stored rich message. It shows the thumbnail, sender, subject and date. For
 * type AUDIO it also offers to play rich_url with a progress bar.
 */
public class MQTT_RichPush_VIEW extends Activity implements Runnable {
	private Bitmap image_m = null; // 분석 이미지
	private Bitmap rich_image = null;

	private String DEBUG_TAG = "MQTT_RichPush";

	private String noti_msg;
	private String anal_pic_url;
	private String rich_url;
	private String type;
	private String rcv_date;
	private String anal_id;
	private String sender_nick;

	private String from_list = "";

	private MediaPlayer rich_audio_player = null;
	private ProgressBar pBar = null;

	private Bitmap anal_pic;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 인텐트 객체 생성
		Intent receiveIntent = getIntent() ;
		// 번들 객체 추출
		Bundle bundle1 = receiveIntent.getExtras();

		// 번들 객체로부터 데이터 추출하기
		noti_msg = bundle1.getString("notiMessage"); // 공지 메시지 타이틀
		anal_pic_url = bundle1.getString("pic_url"); // 이미지 파일명
		rich_url = bundle1.getString("rich_url"); // 리치 컨텐츠 파일명
		type = bundle1.getString("type"); // 미디어 타입

		if(bundle1.getString("from_list") != null) {
			from_list = bundle1.getString("from_list");
		}

		sender_nick = bundle1.getString("sender_nick");

		anal_id = bundle1.getString("anal_id");

		rcv_date = bundle1.getString("rcv_date");

		// This screen adds no lock-screen window flags.
		setContentView(R.layout.mqtt_richpush_view);

		TextView txt_title = (TextView) this.findViewById(R.id.txt_title);
		ImageButton btn_back = (ImageButton) this.findViewById(R.id.btn_back);
		txt_title.setText("내 용");
		btn_back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});

		// The thumbnail comes from, in order: pic_url if non-empty; then the cached or downloaded
		// image of the AirAll entry whose site_anal_id matches; then the shared img_dream image.
		if(anal_pic_url != null && !"".equals(anal_pic_url)) {
			anal_pic = SHPro.getImageFromURL(anal_pic_url);
		} else if(!"1".equals(anal_id) && !"".equals(anal_id) && anal_id != null) {
			BroadData tmp = new BroadData();
		
			for (int i = 0; i < SHVar.get().AirAll.size(); i++) {
				tmp = SHVar.get().AirAll.get(i);
				if (anal_id.equals(tmp.site_anal_id)) {      
					// The image is downloaded once and stored on the shared entry, so later views
					// reuse the bitmap.
					if(tmp.image_m == null) {
						tmp.image_m = SHPro.getImageFromURL(tmp.anal_image_m); //여기서 다운로드 
						anal_pic = tmp.image_m; 
					} else {
						anal_pic = tmp.image_m; 
					}
					// Only the first matching entry is used.
					break;
				}
			}

			// The fallback is cached in SHVar, so it is downloaded at most once while the process
			// lives.
			if(anal_pic == null) {
				if(SHVar.get().img_dream == null) {
					SHVar.get().img_dream = SHPro.getImageFromURL("http://img.newlight.example/pro_img/live_pro_s00.gif");
				}

				anal_pic = SHVar.get().img_dream;
			}
		} else {
			if(SHVar.get().img_dream == null) {
				SHVar.get().img_dream = SHPro.getImageFromURL("http://img.newlight.example/pro_img/live_pro_s00.gif");
			}
			anal_pic = SHVar.get().img_dream;
		}
			
		ImageView img_thumb = (ImageView) this
					.findViewById(R.id.img_thumb);
		img_thumb.setImageBitmap(anal_pic);
		img_thumb.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
			}
		});

		TextView txt_name = (TextView) this
				.findViewById(R.id.txt_name);
		txt_name.setText(sender_nick);
		
		txt_name.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
			}
		});

		TextView txt_subject = (TextView) this
				.findViewById(R.id.txt_subject);

		TextView txt_date = (TextView) this.findViewById(R.id.txt_date);

		txt_subject.setText(noti_msg);
		txt_date.setText(rcv_date);
		
		// Only AUDIO gets the play dialog. Other types show the details alone.
		if("AUDIO".equals(type)) {
			rich_audio_player = new MediaPlayer();

			// 다이얼로그 버튼 클릭 이벤트 처리를 위한, 인터페이스 객체 생성.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
					Log.i(DEBUG_TAG, "click button 1");

					if(rich_url != null && !"".equals(rich_url)) {
						try {
							rich_audio_player.setDataSource(getApplicationContext(), Uri.parse(rich_url));
							rich_audio_player.prepare(); // 비동기 방식으로 prepare를 호출대는 prepareAsync 메소드도 있다.
							rich_audio_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

								@Override
								public void onPrepared(MediaPlayer player) {

									new Thread(MQTT_RichPush_VIEW.this).start();
									pBar = (ProgressBar) findViewById(R.id.rich_pBar2);
									// The bar appears only once the audio is prepared.
									pBar.setVisibility(View.VISIBLE);
									pBar.setProgress(0);
									// The bar's max is the duration in milliseconds, matching the
									// positions reported by run().
									pBar.setMax(rich_audio_player.getDuration());

									pBar.setOnTouchListener(new View.OnTouchListener() {
										
										@Override
										public boolean onTouch(View view, MotionEvent event) {
											// Touching the bar pauses while playing, otherwise it
											// restarts from 0. Returning false leaves the touch to
											// the bar.
											if (rich_audio_player.isPlaying()) {
												rich_audio_player.pause();
											} else {
												rich_audio_player.seekTo(0);
												pBar.setProgress(0);
												rich_audio_player.start();
											}
											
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
		            //No button clicked
						Log.i(DEBUG_TAG, "click button 2");
		            finish();
		            break;
		        } //end switch(which)
		    	} //end onClick
			}; //end dialogClickListener

			// 다이얼로그 타이틀 설정
			// 버튼 설정 (2개 : 긍정버튼, 부정버튼 텍스트 지정)
			// 버튼 클릭 이벤트 처리를 위한, 리스너(리스너 객체) 지정
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("[새빛 투자클럽]")
					   .setMessage("음성 메시지를 재생 하시겠습니까?")
			           .setPositiveButton("재생", dialogClickListener)
			           .setNegativeButton("닫기", dialogClickListener)
			           .show();
		}

		
	} // end onCreate()

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Audio is stopped only if it is playing; a paused player is left as is.
		if(rich_audio_player != null ) {
			if(rich_audio_player.isPlaying()) {
				rich_audio_player.stop();
			}
		}
		finish();
	}

	/**
	 * Polls once per second while rich_audio_player is non-null (onDestroy releases and clears
	 * it). Any exception ends the thread, and the bar is updated only during playback.
	 */
	public void run()
	{
		int currentPosition = 0;
		
		while (rich_audio_player != null) {
			try {
				Thread.sleep(1000);
				currentPosition = rich_audio_player.getCurrentPosition();
				if (rich_audio_player.isPlaying()) {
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
	protected void onPause() {
		super.onPause();
		// Pauses playback when the screen loses the foreground, so audio does not continue behind
		// other screens; touching the bar plays it again.
		if(rich_audio_player != null ) {
			if(rich_audio_player.isPlaying()) {
				rich_audio_player.pause();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(rich_audio_player != null ) {
			if(rich_audio_player.isPlaying()) {
				rich_audio_player.stop();
			}
			rich_audio_player.release();
			rich_audio_player = null;
		}
	}
}
