package com.drarenor.smarton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import backend.Backend;

import com.drarenor.common.SHPre;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;
import com.drarenor.service.FcmInstanceIDListenerService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

/** J1 start-up, J2 forced update, J3 web entry, J21 token refresh. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Before
	public void clean() {
		// Runs before every test, so each begins from a reset Backend and with permissions
		// granted.
		Backend.start();
		Backend.reset();
		Host.grantPermissions();
	}

	/** Starts Intro from the launcher and goes through the start-up as a user (see through()). */
	static Intent start(boolean marketing, boolean push) {
		// setup() takes Intro through create, start and resume. Robolectric only records the
		// activities it starts, so through() reads them from the application's shadow queue.
		Robolectric.buildActivity(Intro.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(Host.app(), Intro.class)).setup();
		return through(marketing, push);
	}

	/** Answers the consent dialogs when asked; the screen the start-up opened, or null when it stopped at a dialog. */
	static Intent through(boolean marketing, boolean push) {
		// Loops because the two consent dialogs come one after another. Each pass waits up to 20 s
		// for either a started screen or a showing dialog, and fails the test if neither appears.
		for (;;) {
			assertTrue(Host.until(() -> shadowOf(Host.app()).peekNextStartedActivity() != null || Host.showingDialog() != null, 20000));
			AlertDialog d = (AlertDialog) Host.showingDialog();
			// With no dialog showing, a screen was started, and getNextStartedActivity takes it
			// off the queue.
			if (d == null) return shadowOf(Host.app()).getNextStartedActivity();
			String yes = d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
			// A dialog that is not a consent dialog, such as the update dialog, ends the loop. The
			// queue is read at that point, so the result is null unless something was also
			// started; requiredNewerVersionShowsUpdateDialog relies on that null.
			if (!yes.equals("동의") && !yes.equals("허용")) return shadowOf(Host.app()).getNextStartedActivity();
			// A positive button reading 동의 is answered with marketing, and any other (so 허용) with
			// push; true clicks positive and false clicks negative. Example: start(false, true)
			// declines the 동의 dialog and accepts the 허용 one.
			d.getButton((yes.equals("동의") ? marketing : push) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		}
	}

	/** The next started screen of class c (skipping others), waiting up to ms. */
	static Intent next(Class<?> c, long ms) {
		// A one-element array lets the lambda hand back the match. It stays null, and null is
		// returned, if nothing of class c starts within ms.
		Intent[] got = {null};
		Host.until(() -> {
			// Each check drains the started-activity queue, so intents for other classes are used
			// up and lost. An intent without a component is skipped.
			for (Intent i; (i = shadowOf(Host.app()).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return (got[0] = i) != null;
			return false;
		}, ms);
		return got[0];
	}

	static <T extends Activity> T launch(Class<T> c, Intent i) {
		// Unlike start, answers no dialogs; it only builds and resumes c with i and returns the
		// instance.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static String token() {
		// getToken makes and stores a token on first use, so every call returns the same value
		// until its preferences are cleared (see refreshedTokenIsSentToServer).
		return FirebaseInstanceId.getInstance().getToken();
	}

	private static String rcvPush() {
		// Waits up to 5 s for the device record under the current token to gain rcv_push. The
		// empty-map default keeps the check working while no record exists yet.
		Host.until(() -> Backend.devices().getOrDefault(token(), java.util.Map.of()).containsKey("rcv_push"), 5000);
		return Backend.devices().get(token()).get("rcv_push");
	}

	/**
	 * Once both consents are given, start-up lands on AirOpenActivity. The version check sent
	 * app_ver=1.0.0, a guest account was made, and the token was registered with corp ys.
	 */
	@Test
	public void startUpEndsOnFreeBroadcastScreen() {
		Intent i = start(true, true);
		assertEquals(AirOpenActivity.class.getName(), i.getComponent().getClassName());
		Host.settle(1500);
		// start() already took the first started screen, so anything still queued after 1.5 s
		// would be a second start.
		assertNull("started once", shadowOf(Host.app()).getNextStartedActivity());
		assertTrue(Backend.requests().stream().anyMatch(r -> r.startsWith("/x1/api/chk_AppVersion.do?") && r.contains("app_ver=1.0.0")));
		assertTrue(SHVar.get().myData.accnt_id.startsWith("guest_android_"));
		assertEquals("Y", rcvPush());
		// The order is exact: the device id first, then the push setting, each with the same
		// token.
		assertEquals(List.of("DI:" + token(), "RCV_PUSH:" + token()), regs());
		assertEquals("ys", Backend.devices().get(token()).get("corp"));
		assertNotNull("data loaded", SHVar.get().BroadList.get("ys_kim"));
	}

	@Test
	public void comingBackDuringStartUpGoesOnOnce() {
		start(true, true);   // the first run's consent given
		for (ActivityController<?> c : List.of(
				Robolectric.buildActivity(Intro.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), Intro.class)),
				Robolectric.buildActivity(IntroAtWeb.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jusikon://open?corp=x1"))))) {
			c.setup().pause().stop().restart().start().resume();   // the user looks at another app and comes back
			assertEquals(AirOpenActivity.class.getName(), through(true, true).getComponent().getClassName());
			Host.settle(3000);
			assertNull("started once", shadowOf(Host.app()).getNextStartedActivity());
		}
	}

	/**
	 * Each answer is checked on its own install. Declining marketing alone leaves rcv_push N, and
	 * so does declining push alone, so only both consents give Y, as in
	 * startUpEndsOnFreeBroadcastScreen.
	 */
	@Test
	public void eachConsentAnswerReachesServer() {
		assertNotNull(start(false, true));
		assertEquals("N", rcvPush());
		Backend.reset();
		Host.app().getSharedPreferences("eMoney_X1", 0).edit().clear().commit();   // a fresh install asks again
		assertNotNull(start(true, false));
		assertEquals("N", rcvPush());
	}

	/**
	 * A required 9.0.0 against the app's 1.0.0 stops start-up at the update dialog. start returns
	 * null, and nothing is started even after 1.5 s.
	 */
	@Test
	public void requiredNewerVersionShowsUpdateDialog() {
		Backend.setVersion("9.0.0", true);
		assertNull(start(true, true));
		assertEquals("새싹 투자학당 버전 업데이트", shadowOf((AlertDialog) Host.showingDialog()).getTitle().toString());
		Host.settle(1500);
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		// checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
		// resolves the intent, so the positive button cannot open a store. The test then expects
		// the process killed, which ShadowProcess records.
		shadowOf(Host.app()).checkActivities(true);   // a device without an app store
		((AlertDialog) Host.showingDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(100);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/**
	 * An update is asked for only when the server version is both newer and required. 1.1.0 that
	 * is not required, and 0.9.0 that is, both go through to AirOpenActivity.
	 */
	@Test
	public void updateStopsOnlyWhenNewerAndRequired() {
		Backend.setVersion("1.1.0", false);
		assertEquals(AirOpenActivity.class.getName(), start(true, true).getComponent().getClassName());
		Backend.setVersion("0.9.0", true);
		assertEquals(AirOpenActivity.class.getName(), start(true, true).getComponent().getClassName());
		for (String v : new String[] {"1", ""}) {   // fewer parts, or none: no newer part, so no update
			Backend.setVersion(v, true);
			assertEquals(AirOpenActivity.class.getName(), start(true, true).getComponent().getClassName());
			// Each short version is also tried on the web entry, which must reach AirOpenActivity
			// too.
			web("corp=x1");
		}
	}

	/**
	 * A link with no action opens the plain list, with no anal_id. goHome opens the analyst's home
	 * screen, titled with anal_nick. goLive goes on to AirOpenView and records the room number.
	 */
	@Test
	public void webLinkLandsOnListExpertHomeOrLiveRoom() {
		SHPre.set3G(Host.app(), true);   // the user allows mobile data, so no Wi-Fi notice comes between
		assertNull("the list", web("corp=x1").getStringExtra("anal_id"));

		// The intent the web entry started is launched by hand, because Robolectric does not
		// create started activities. It then starts AnalHomeView with broadid taken from anal_id.
		launch(AirOpenActivity.class, web("corp=x1&action=goHome&anal_id=ys_kim"));
		Intent home = next(AnalHomeView.class, 3000);
		assertEquals("ys_kim", home.getStringExtra("broadid"));
		AnalHomeView v = launch(AnalHomeView.class, home);
		assertTrue(((android.widget.TextView) v.findViewById(R.id.txt_title)).getText().toString().startsWith(SHVar.get().BroadList.get("ys_kim").anal_nick));
		// list_vod only appears once the home screen's lists are built, so finding it counts as
		// loaded.
		assertTrue("its lists loaded", Host.until(() -> v.findViewById(R.id.list_vod) != null, 5000));

		launch(AirOpenActivity.class, web("corp=x1&action=goLive&anal_id=ys_kim&room_num=Ykim20250512090000"));
		launch(AnalHomeView.class, next(AnalHomeView.class, 3000));
		Intent live = next(AirOpenView.class, 10000);
		assertEquals("ys_kim", live.getStringExtra("anal_id"));
		// The room number passes from the link into SHVar.liveData unchanged.
		assertEquals("Ykim20250512090000", SHVar.get().liveData.roomnum);
	}

	private static Intent web(String query) {
		Robolectric.buildActivity(IntroAtWeb.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jusikon://open?" + query))).setup();
		Intent i = through(true, true);
		assertEquals(AirOpenActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void refreshedTokenIsSentToServer() {
		Host.appState();
		// Records the current token as registered. This is why the second onTokenRefresh below
		// finds nothing new.
		SharedPref.put(Host.app(), "RegId", token());
		// Clearing the preferences FirebaseInstanceId keeps its token in makes the next getToken
		// create a new random token, which then differs from RegId.
		Host.app().getSharedPreferences("stand_in_firebase_iid", 0).edit().clear().commit();
		String fresh = token();
		FcmInstanceIDListenerService s = Robolectric.buildService(FcmInstanceIDListenerService.class).create().get();
		s.onTokenRefresh();
		// The refresh sends two registrations, DI then RCV_PUSH, for the fresh token, and that
		// device gets rcv_push Y.
		assertTrue(Host.until(() -> regs().size() == 2, 5000));
		assertEquals(List.of("DI:" + fresh, "RCV_PUSH:" + fresh), regs());
		assertEquals("Y", Backend.devices().get(fresh).get("rcv_push"));
		s.onTokenRefresh();   // the same token again: nothing to send
		Host.settle(1000);
		assertEquals(2, regs().size());
	}

	/** J21's request helper on two threads at once: a request that fails gets no answer, not the registration's made meanwhile. */
	@Test
	public void aFailedRequestDoesNotTakeTheAnswerOfOneMadeMeanwhile() throws Exception {
		Host.appState();
		String[] got = {null};
		// The server socket listens on loopback at an ephemeral port with a backlog of 1. It
		// accepts one connection and never writes an answer.
		try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			// getHttpDataString runs on its own thread against the held connection, while
			// setRegPushInfo runs on the test thread at the same time.
			Thread t = new Thread(() -> got[0] = SHPro.getHttpDataString("http://127.0.0.1:" + server.getLocalPort() + "/"));
			t.start();
			java.net.Socket held = server.accept();   // its request is under way
			assertEquals(0, SHPro.setRegPushInfo(Host.app(), "DI", ""));
			held.close();   // and fails with no answer
			server.close();
			// join waits at most 10 s. If the thread has not finished by then, got[0] may still be
			// null.
			t.join(10000);
		}
		// The failed request must yield an empty string, not null and not the registration's body.
		assertEquals("", got[0]);
	}

	private static List<String> regs() {
		List<String> l = new ArrayList<>();
		// Only regPushInfo requests count. A dummy scheme and host are prefixed so Uri can parse
		// the recorded path and query. Example: /live/regPushInfo.do?type=DI&reg_id=abc gives
		// DI:abc.
		for (String r : Backend.requests())
			if (r.startsWith("/live/regPushInfo.do?"))
				l.add(Uri.parse("x://y" + r).getQueryParameter("type") + ":" + Uri.parse("x://y" + r).getQueryParameter("reg_id"));
		return l;
	}
}
