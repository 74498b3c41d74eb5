/*
 * Tests the voice feature from the settings screen. With voice recognition switched on, the STT
 * button opens DreamySTTActivity: the words it hears are sent to the server, and the answer is
 * shown and spoken. With the setting off, or during a call, the button only shows a toast and
 * starts nothing.
 */
package com.drarenor.smarton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.drarenor.common.SHPre;
import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	private Activity settings;

	/**
	 * Each test builds a fresh AirSetActivity, after setting app state, permissions,
	 * firstDreamyOnApp and a tab count of 4.
	 */
	@Before
	public void openSettings() {
		Host.appState();
		Host.grantPermissions();
		SHVar.firstDreamyOnApp = true;
		SHPre.setTabCnt(Host.app(), 4);
		settings = Robolectric.buildActivity(AirSetActivity.class).setup().get();
	}

	@Test
	public void heardWordsGetServerAnswerShownAndSpoken() {
		settings.findViewById(R.id.img_voice_recognition).performClick(); // 음성인식 on
		settings.findViewById(R.id.ib_stt).performClick();
		// The activity the STT click started must be the speech screen.
		Activity stt = Host.launchNext();
		assertTrue(stt instanceof DreamySTTActivity);

		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("지금 무료 방송 누가 해")));
		// Hands a result to the most recent SpeechRecognizer, as if the sentence had been spoken.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);

		String answer = "지금 무료 방송은 김대박, 이선생 전문가가 진행 중입니다.";
		TextView shown = stt.findViewById(R.id.txt_answer);
		// The answer comes from the server, so the test waits up to 10 s. The recorded request
		// carries the heard text as it is, unencoded.
		assertTrue(Host.until(() -> answer.equals(shown.getText().toString()), 10000));
		assertEquals("지금 무료 방송 누가 해", ((TextView) stt.findViewById(R.id.txt_stt)).getText().toString());
		assertTrue(Backend.requests().contains("/jusikon/koanal.do?text=지금 무료 방송 누가 해"));
		// The same answer must be the last text given to SHVar's TextToSpeech.
		assertEquals(answer, shadowOf(SHVar.myTTS).getLastSpokenText());
	}

	@Test
	public void micNeedsSettingAndNoCall() {
		settings.findViewById(R.id.ib_stt).performClick(); // setting off
		assertEquals("설정에서 '음성인식 기능'을 체크해주세요.", ShadowToast.getTextOfLatestToast());
		// A refused tap starts no screen.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());

		settings.findViewById(R.id.img_voice_recognition).performClick();
		TelephonyManager tm = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		// With the setting on, an off-hook call state still refuses the tap.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		settings.findViewById(R.id.ib_stt).performClick();
		assertEquals("통화중에는 사용하실 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE); // hang up: SHVar.isCalling back to 0
	}
}
