/*
 * Exercises the account flows under Robolectric. Each test starts from the settings screen, clicks
 * through to LoginActivity, and checks both the screens' state and the request paths that Backend
 * records. StartupTest.launch opens an activity from an intent. StartupTest.next waits for the
 * intent of the activity started next. StartupTest.start runs the app's start again, which is used
 * to check auto-login. Alerts are read and then closed with their positive button.
 */
package com.drarenor.smarton;

import static com.drarenor.smarton.StartupTest.launch;
import static com.drarenor.smarton.StartupTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import com.drarenor.common.SHPre;
import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J16 ID/password login and auto-login, J17 Naver login, J18 join / find-ID / find-password links. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private AirSetActivity settings;
	private Intent loginIntent;

	/** The settings screen as its tab opens it, after the app's own set-up (as Intro does it). */
	@Before
	public void openSettings() {
		Host.appState();
		Host.grantPermissions();
		// The token must be in SharedPref before the screen launches, so the screen finds it as it
		// would after a normal start.
		SharedPref.put(Host.app(), "RegId", com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken());
		settings = launch(AirSetActivity.class, new Intent(Host.app(), AirSetActivity.class));
	}

	private LoginActivity openLogin() {
		settings.findViewById(R.id.btn_login).performClick();
		// The intent is kept so a result can later be handed back to settings under it.
		loginIntent = next(LoginActivity.class, 3000);
		return launch(LoginActivity.class, loginIntent);
	}

	private static void logIn(LoginActivity l, String id, String pw) {
		((EditText) l.findViewById(R.id.edit_id)).setText(id);
		((EditText) l.findViewById(R.id.edit_pwd)).setText(pw);
		l.findViewById(R.id.btn_login).performClick();
	}

	/** The message of the alert that comes up, closed with its OK button as a user would. */
	private static String alert() {
		// ProgressDialog extends AlertDialog, so the busy indicator is excluded; otherwise it
		// would match before the real alert.
		assertTrue(Host.until(() -> Host.showingDialog() instanceof AlertDialog && !(Host.showingDialog() instanceof ProgressDialog), 10000));
		AlertDialog d = (AlertDialog) Host.showingDialog();
		String m = shadowOf(d).getMessage().toString();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Gives the looper a moment to process the dismissal before the next step types into the
		// screen.
		Host.settle(100);
		return m;
	}

	private static long logins() {
		// Only ID/password login requests are counted, matched by path prefix; Naver logins use
		// another path.
		return Backend.requests().stream().filter(r -> r.startsWith("/jusikon/login.do?")).count();
	}

	private String nick() {
		return ((TextView) settings.findViewById(R.id.txt_nick)).getText().toString();
	}

	@Test
	public void loginThenAutoLoginOnNextStart() {
		LoginActivity l = openLogin();
		logIn(l, "testuser", "test1234");
		assertTrue(Host.until(l::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		String req = Backend.requests().stream().filter(r -> r.startsWith("/jusikon/login.do?")).findFirst().get();
		// The recorded request is only a path and query, so a dummy scheme and host are added to
		// let Uri parse the query.
		String pw = Uri.parse("x://y" + req).getQueryParameter("pw");
		// 256 upper-case hex digits are 128 bytes, one 1024-bit RSA block, so the password went
		// out encrypted rather than as typed.
		assertTrue("RSA hex, not the password", pw.matches("[0-9A-F]{256}"));
		assertEquals("x1_0001", SHVar.get().myData.accnt_id);
		assertTrue(Backend.devices().values().stream().anyMatch(d -> "x1_0001".equals(d.get("id"))));
		// The result is delivered to settings by hand, under the kept intent; this makes settings
		// refresh and show the member's nick.
		shadowOf(settings).receiveResult(loginIntent, Activity.RESULT_OK, null);
		assertTrue(Host.until(() -> nick().equals("테스트회원"), 5000));

		StartupTest.start(true, true);   // the next start logs in by itself
		assertTrue(SHVar.get().bLogin);
		assertEquals("x1_0001", SHVar.get().myData.accnt_id);
		// Two requests: the manual login and the one the restart made by itself.
		assertEquals(2, logins());
	}

	@Test
	public void noAutoLoginWhenUnchecked() {
		LoginActivity l = openLogin();
		// The tap unchecks auto-login, so the restart falls back to a guest account and sends no
		// second request.
		l.findViewById(R.id.img_autologin).performClick();
		logIn(l, "testuser", "test1234");
		assertTrue(Host.until(l::isFinishing, 10000));
		assertTrue(SHVar.get().bLogin);
		StartupTest.start(true, true);
		assertFalse(SHVar.get().bLogin);
		assertTrue(SHVar.get().myData.accnt_id.startsWith("guest_android_"));
		assertEquals(1, logins());
	}

	@Test
	public void loginRefusals() {
		LoginActivity l = openLogin();
		logIn(l, "", "test1234");
		assertEquals("아이디를 입력해 주세요.", alert());
		logIn(l, "testuser", "");
		assertEquals("비밀번호를 입력해 주세요.", alert());
		// Both empty-field refusals happened in the app; neither reached the server.
		assertEquals(0, logins());
		logIn(l, "testuser", "wrong999");
		assertEquals("아이디와 비밀번호를 확인해 주세요.", alert());
		// The text is 29 characters repeated five times, 145 bytes, more than one 128-byte RSA
		// block can carry. Encryption therefore fails, and only the generic failure message shows.
		logIn(l, "testuser", "correct horse battery staple ".repeat(5));   // a passphrase too long for the server's key
		assertEquals("로그인에 실패했습니다.", alert());
		// After each failure the busy dialog must be gone, or it would keep covering the screen.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		logIn(l, "otheruser", "other1234");
		// Accounts of another site's type get Popup1 with recode 2 or 3 instead of an alert, and
		// the login screen stays open.
		assertEquals(2, next(Popup1.class, 10000).getIntExtra("recode", 0));
		logIn(l, "jusikuser", "jusik1234");
		assertEquals(3, next(Popup1.class, 10000).getIntExtra("recode", 0));
		assertFalse(SHVar.get().bLogin);
		assertFalse(l.isFinishing());

		String naver = System.getProperty("naver.id");
		// The previous property value is restored in finally, so a failed assertion does not leave
		// the unlinked id for later tests.
		System.setProperty("naver.id", "87654321");   // a Naver account no member is linked to
		try {
			l.findViewById(R.id.buttonOAuthLoginImg).performClick();
			assertEquals("엑스원 홈페이지에서 네이버 로그인을 통해 가입 후 진행해 주세요.", alert());
		} finally {
			if (naver == null) System.clearProperty("naver.id"); else System.setProperty("naver.id", naver);
		}
		assertFalse(SHVar.get().bLogin);
	}

	@Test
	public void naverLoginIntoLinkedMemberAndLogout() {
		LoginActivity l = openLogin();
		l.findViewById(R.id.buttonOAuthLoginImg).performClick();
		assertTrue(Host.until(l::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		// The default Naver account is sent with an N_ prefix, together with the corp and OS.
		assertTrue(Backend.requests().contains("/jusikon/naverLogin.do?corp=ys&os=Android&id=N_12345678"));
		assertEquals("x1_0002", SHVar.get().myData.accnt_id);
		shadowOf(settings).receiveResult(loginIntent, Activity.RESULT_OK, null);
		View logout = settings.findViewById(R.id.buttonOAuthLogoutImg);
		assertTrue(Host.until(() -> nick().equals("네이버회원") && logout.getVisibility() == View.VISIBLE, 5000));
		logout.performClick();
		// The nick changes back to the guest name right after the click, with no wait.
		assertEquals("손님", nick());
		assertFalse(SHVar.get().bLogin);
		assertFalse(SHPre.getNaverLogin());
	}

	@Test
	public void joinInAppFindIdAndPasswordInBrowser() {
		settings.findViewById(R.id.btn_free_join).performClick();
		launch(webview.class, next(webview.class, 3000));
		assertEquals(SHVar.get().joinUrl, shadowOf(webview.webview).getLastLoadedUrl());
		assertTrue(SHVar.get().joinUrl.contains("join"));
		// With activity checks on, nothing installed handles market: links. The web client must
		// still report the URL as handled rather than let the WebView load it.
		shadowOf(Host.app()).checkActivities(true);   // a store link on a device without an app store
		assertTrue(shadowOf(webview.webview).getWebViewClient().shouldOverrideUrlLoading(webview.webview, "market://details?id=com.example.app"));
		shadowOf(Host.app()).checkActivities(false);

		LoginActivity l = openLogin();
		// Each pair is a button id and an index. Index 0 expects the find-ID URL and 1 the
		// find-password URL, both opened in the browser.
		for (int[] b : new int[][] {{R.id.btn_idlook, 0}, {R.id.btn_pwlook, 1}}) {
			l.findViewById(b[0]).performClick();
			Intent i = shadowOf(Host.app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(b[1] == 0 ? SHVar.get().findIdInfoUrl : SHVar.get().findPwInfoUrl, i.getDataString());
		}
	}
}
