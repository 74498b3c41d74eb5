/*
 * Drives the settings tab reached from the tab bar: the guest, member and Naver login block, the
 * radio, 3G and voice toggles, push and marketing consent with its Popup3 confirmations and server
 * updates, and the per-analyst free-SMS list. The helpers tab, start, tap, text, image, login,
 * clear, next, popup and row come from TabsTest. settings waits for the list adapter before a test
 * goes on. Consent is checked three ways: the eMoney_X1 preferences, the rcv_push value Backend
 * keeps for the device's token, and how many RCV_PUSH requests were sent.
 */
package com.drarenor.smarton;

import static com.drarenor.smarton.TabsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.drarenor.common.SHPre;
import com.drarenor.common.SHVar;
import com.google.firebase.iid.FirebaseInstanceId;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14 settings, J15 free SMS subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** The settings tab, from the tab bar, with its free-SMS list built. */
	private static AirSetActivity settings() {
		AirSetActivity s = tab(start(), R.id.btnSetting, AirSetActivity.class);
		// Waits up to 10000 ms for the list view's adapter, which marks the free-SMS list as
		// built.
		assertTrue(Host.until(() -> ((ListView) s.findViewById(R.id.listview)).getAdapter() != null, 10000));
		return s;
	}

	/**
	 * Checks the nick and that, of the three buttons, exactly the one given is VISIBLE and the
	 * other two INVISIBLE rather than GONE.
	 */
	private static void assertBlock(Activity s, String nick, int shown) {
		assertEquals(nick, text(s, R.id.txt_nick));
		for (int id : new int[] {R.id.btn_login, R.id.btn_logout, R.id.buttonOAuthLogoutImg})
			assertEquals(id == shown ? View.VISIBLE : View.INVISIBLE, s.findViewById(id).getVisibility());
	}

	private static boolean stored(String key) {
		// Reads a consent flag directly from the eMoney_X1 preferences file, false when the key is
		// absent.
		return Host.app().getSharedPreferences("eMoney_X1", 0).getBoolean(key, false);
	}

	@Test
	public void loginBlockForGuestMemberAndNaverMemberAndTheToggles() {
		AirSetActivity s = settings();
		assertBlock(s, "손님", R.id.btn_login);
		// Two rounds: the first taps turn each toggle on, the second off, and after each round all
		// three boxes must show the matching drawable.
		for (boolean on : new boolean[] {true, false}) {
			tap(s, R.id.img_Radio);
			assertEquals(on, SHPre.getRadioMode());
			assertNotNull(Host.showingDialog());
			clear();
			tap(s, R.id.img_3g);
			assertEquals(on, SHPre.get3G());
			if (on) assertEquals(9, next(Popup2.class).getIntExtra("recode", 0));   // the data-charge notice
			tap(s, R.id.img_voice_recognition);
			assertEquals(on, SHPre.getVoiceRecognition());
			int box = on ? R.drawable.btn_check_select : R.drawable.btn_check;
			for (int id : new int[] {R.id.img_Radio, R.id.img_3g, R.id.img_voice_recognition}) assertEquals(box, image(s, id));
		}

		// Member login, then logout must bring back the guest block and clear bLogin.
		tap(s, R.id.btn_login);
		login(s, false);
		assertTrue(Host.until(() -> text(s, R.id.txt_nick).equals("테스트회원"), 10000));
		assertBlock(s, "테스트회원", R.id.btn_logout);
		tap(s, R.id.btn_logout);
		assertBlock(s, "손님", R.id.btn_login);
		assertFalse(SHVar.get().bLogin);

		// The same through the Naver login, whose logout uses the OAuth button instead.
		tap(s, R.id.btn_login);
		login(s, true);
		assertTrue(Host.until(() -> text(s, R.id.txt_nick).equals("네이버회원"), 10000));
		assertBlock(s, "네이버회원", R.id.buttonOAuthLogoutImg);
		tap(s, R.id.buttonOAuthLogoutImg);
		assertBlock(s, "손님", R.id.btn_login);
		assertFalse(SHVar.get().bLogin);
	}

	/** Taps a consent box, checks the Popup3 it asks with, and answers it. */
	private static void consent(Activity s, int box, int recode, int answer) {
		clear();
		s.findViewById(box).performClick();
		Intent ask = next(Popup3.class);
		assertEquals(recode, ask.getIntExtra("recode", 0));
		// Hands the answer back to the settings screen as the result of the Popup3 it started.
		shadowOf(s).receiveResult(ask, answer, null);
	}

	private static String serverConsent() {
		// The rcv_push value Backend holds for this device's FCM token.
		return Backend.devices().get(FirebaseInstanceId.getInstance().getToken()).get("rcv_push");
	}

	private static long consentCalls() {
		// Counts every request so far that carried type=RCV_PUSH.
		return Backend.requests().stream().filter(r -> r.contains("type=RCV_PUSH")).count();
	}

	@Test
	public void pushAndMarketingConsentAreConfirmedSentToTheServerAndStored() {
		AirSetActivity s = settings();
		assertTrue(stored("okpush") && stored("okmarketing"));   // given at start-up
		assertEquals("Y", serverConsent());
		// Cancelling the push prompt (recode 5) changes nothing; OK turns push off, stores it and
		// sends N.
		consent(s, R.id.img_push, 5, Activity.RESULT_CANCELED);
		assertTrue(stored("okpush"));
		consent(s, R.id.img_push, 5, Activity.RESULT_OK);
		assertTrue(Host.until(() -> !stored("okpush"), 10000));
		assertEquals("N", serverConsent());
		assertEquals(R.drawable.btn_check, image(s, R.id.img_push));

		long calls = consentCalls();   // with push off, marketing changes are only stored
		// Recode 7 confirms marketing off and 6 confirms it back on; both change only the stored
		// flag and the box.
		consent(s, R.id.img_marketing, 7, Activity.RESULT_OK);
		assertFalse(stored("okmarketing"));
		assertEquals(R.drawable.btn_check, image(s, R.id.img_marketing));
		consent(s, R.id.img_marketing, 6, Activity.RESULT_OK);
		assertTrue(stored("okmarketing"));
		assertEquals(calls, consentCalls());

		// Recode 4 confirms push back on, which is stored and sent as Y.
		consent(s, R.id.img_push, 4, Activity.RESULT_OK);
		assertTrue(Host.until(() -> stored("okpush"), 10000));
		assertEquals("Y", serverConsent());
		assertEquals(R.drawable.btn_check_select, image(s, R.id.img_push));
	}

	@Test
	public void freeSmsLoadsForAMemberStoresAChangeAndRefusesASecondThatDay() {
		AirSetActivity s = settings();
		tap(s, R.id.btn_login);
		login(s, false);
		ListView lv = s.findViewById(R.id.listview);
		// After login, waits up to 10000 ms for the first row to show its yes radio selected.
		assertTrue(Host.until(() -> SHVar.get().bLogin && image(row(lv, 0), R.id.img_yes) == R.drawable.btn_radio_select, 10000));
		// Eight rows are expected; the first is subscribed (yes) and the second is not (no).
		assertEquals(8, lv.getCount());
		assertEquals("김대박", text(row(lv, 0), R.id.txt_nick));
		assertEquals(R.drawable.btn_radio_select, image(row(lv, 1), R.id.img_no));
		clear();
		// Switching the first row to no shows the completion popup, and the server stores N for
		// site x1_0001 and analyst ys_kim.
		tap(row(lv, 0), R.id.img_no);
		assertEquals("서비스변경 완료", popup());
		assertEquals("N", Backend.freeSms("x1_0001").get("ys_kim"));
		// A second change on the same day is refused with a message, the row goes back to no and
		// the server value stays N.
		tap(row(lv, 0), R.id.img_yes);
		assertEquals("변경은 하루 1회로 제한됩니다. 내일 다시 시도해 주십시오.", popup());
		assertEquals(R.drawable.btn_radio_select, image(row(lv, 0), R.id.img_no));   // the row reverts
		assertEquals("N", Backend.freeSms("x1_0001").get("ys_kim"));
	}
}
