/*
 * Runs voice-command rounds. onCreate builds the views and one SpeechRecognizer and starts
 * listening. The listener takes the top result and hands it to a background task, which asks
 * SHPro.getDreamyTTS for an answer that is then shown and spoken. The greeting flag and the tip
 * counter live in SHVar, so they carry over between openings of the screen.
 */
package com.drarenor.smarton;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarenor.common.DLog;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.common.VoiceUtil;

import java.util.ArrayList;

/**
 * Voice command screen (the tab bar's mic button): listens with the device's speech recognizer,
 * sends the heard words to the server and shows and speaks its answer.
 */
public class DreamySTTActivity extends Activity {

	private final String LOG_TAG = "[DreamySTTActivity]";

	private SpeechRecognizer recognizer = null;
	private TextView txt_tip, txt_stt, txt_answer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dreamy_stt);

		txt_tip = (TextView) findViewById(R.id.txt_tip);
		txt_stt = (TextView) findViewById(R.id.txt_stt);
		txt_answer = (TextView) findViewById(R.id.txt_answer);

		// 처음 열 때만 인사
		if (SHVar.firstDreamyOnApp) {
			// The shared flag is cleared before greeting, so only the first opening in the process
			// greets.
			SHVar.firstDreamyOnApp = false;
			txt_answer.setText("안녕하세요. 드리미입니다.\n무엇을 도와드릴까요?");
		}

		Button btn_close = (Button) findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btn_retry = (Button) findViewById(R.id.btn_retry);
		btn_retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startListening();
			}
		});

		// One recognizer serves every retry. The listener is set before the first startListening,
		// so the first round's callbacks reach it.
		recognizer = SpeechRecognizer.createSpeechRecognizer(this);
		recognizer.setRecognitionListener(recognitionListener);
		startListening();
	}

	@Override
	protected void onDestroy() {
		// Releases the recognizer that onCreate created; the retry button must not start a round
		// after this.
		recognizer.destroy();
		super.onDestroy();
	}

	private void startListening() {
		// 음성 명령 예시 (받아 둔 팁을 인식할 때마다 돌아가며 보여준다)
		ArrayList<String> tips = SHVar.get().VoiceServiceTipList;
		if (tips.size() > 0) {
			// The tip index is recogCounter modulo the list size, so each successful recognition
			// moves on one tip. With three tips and a counter of 4, tips.get(1) is shown. The size
			// check keeps an empty list from dividing by zero.
			txt_tip.setText(tips.get(SHVar.get().recogCounter % tips.size()));
		}
		txt_stt.setText("말씀해 주세요.");

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
		recognizer.startListening(intent);
	}

	private RecognitionListener recognitionListener = new RecognitionListener() {
		@Override
		public void onResults(Bundle results) {
			ArrayList<String> words = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// A missing or empty result list is handled like a no-match error, so the user gets
			// the same retry prompt.
			if (words == null || words.size() == 0) {
				onError(SpeechRecognizer.ERROR_NO_MATCH);
				return;
			}
			DLog.d(LOG_TAG, "onResults : " + words.get(0));
			// Only a successful recognition advances the counter, so the tip stays the same after
			// an error.
			SHVar.get().recogCounter++;
			txt_stt.setText(words.get(0));
			// Only the top-ranked hypothesis is sent. A new task is made each time because an
			// AsyncTask instance runs only once.
			new asyncTask().execute(words.get(0));
		}

		@Override
		public void onError(int error) {
			DLog.d(LOG_TAG, "onError : " + error);
			txt_stt.setText("음성을 인식하지 못했습니다.\n'다시 말하기'를 눌러 주세요.");
		}

		@Override
		public void onReadyForSpeech(Bundle params) {
		}

		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onRmsChanged(float rmsdB) {
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	};

	/** 들은 말을 서버에 보내고, 받은 답을 보여주고 읽어준다. */
	class asyncTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... data) {
			// optString returns an empty string when the reply has no "text" field, so the answer
			// view is then blanked.
			return SHPro.getDreamyTTS(data[0]).optString("text");
		}

		@Override
		protected void onPostExecute(String text) {
			txt_answer.setText(text);
			// API 21 and later use a different VoiceUtil speaking path from older versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				VoiceUtil.ttsGreater21(DreamySTTActivity.this, text);
			} else {
				VoiceUtil.ttsUnder20(text);
			}
		}
	}
}
