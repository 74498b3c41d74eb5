/*
 * Starts, one at a time, screens that the app's own code never launches, each built directly by
 * Robolectric with its own intent, and checks what each does alone: choosing a site, the market
 * web page and its links, the popup ad, the audio rich push, a layout screen and the boot
 * receiver. Every test first calls Host.appState, so each begins from the state it sets up. Tests
 * that reach the server read Backend.requests. The audio tests borrow PushTest's strict media
 * players and its thread lookup, so a wrong-state player call or a polling thread left running
 * fails them.
 */
package com.drarenor.smarton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarenor.common.DLog;
import com.drarenor.common.SHPre;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;
import com.drarenor.mqtt.MQTT_RichPush_AUDIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.Set;

import backend.Backend;
import kr.co.belbevo.BelbeVoActivity;

/** J25: the screens nothing in the code starts, each started directly and doing its own part. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	/**
	 * Runs before each test, so no test depends on what an earlier one left behind in the app.
	 */
	@Before
	public void appState() {
		Host.appState();
	}

	/**
	 * Sends a single touch at (5, 5) inside v, with down and event time 0; each test passes only
	 * the action its screen acts on, ACTION_UP for the site rectangle and ACTION_DOWN for the ad
	 * buttons.
	 */
	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
	}

	@Test
	public void siteSelectStoresChosenSite() {
		// fromIntro is "no", and the test then expects a confirmation popup and a server
		// registration after the choice.
		Intent i = new Intent(Host.app(), SiteSelectActivity.class).putExtra("fromIntro", "no");
		Activity a = Robolectric.buildActivity(SiteSelectActivity.class, i).setup().get();
		// An up touch on the first rectangle must store site code X1, the same code that later
		// goes to the server in lowercase as corp=x1.
		touch(a.findViewById(R.id.rect1), MotionEvent.ACTION_UP);
		assertEquals("X1", SHPre.getPlaySite());
		// getNextStartedActivity returns the oldest activity start not yet read, so the choice's
		// first start must be Popup2.
		Intent popup = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Popup2.class.getName(), popup.getComponent().getClassName());
		assertTrue(popup.getStringExtra("msg").contains("[엑스원]"));
		// Checked through Host.until with a 5000 ms bound rather than at once, since the request
		// need not have gone out when the touch returns.
		assertTrue(Host.until(() -> Backend.requests().stream().anyMatch(r -> r.startsWith("/live/regPushInfo.do?type=RCV_PUSH") && r.contains("corp=x1")), 5000));
	}

	@Test
	public void siteSelectLeftOnFirstRunAsksNothing() {
		// An empty stored site is the first-run case, with no site chosen yet.
		SharedPref.put(Host.app(), Host.app().getString(R.string.COMMON_VAL_SP_PLAY_SITE), "");
		Robolectric.buildActivity(SiteSelectActivity.class).setup().pause();   // left while it waits
		// Gives the paused screen 7000 ms of scheduled work, so a dialog it had queued while
		// waiting would now be showing; none may be.
		Host.settle(7000);
		assertNull(Host.showingDialog());
	}

	@Test
	public void roboMarketLoadsItsPage() {
		Activity a = Robolectric.buildActivity(RoboMarketActivity.class).setup().get();
		// Read right after setup with no waiting, so the page must be requested while the screen
		// is created.
		assertEquals("https://beta2.stockbroker.example/jsp/nkm/mobile/robo/RoBoMarket.jsp?from=002",
				shadowOf((WebView) a.findViewById(R.id.robomarket_webview)).getLastLoadedUrl());
	}

	@Test
	public void roboMarketLinkWithNoAppToOpenItIsDropped() {
		Activity a = Robolectric.buildActivity(RoboMarketActivity.class).setup().get();
		WebView w = a.findViewById(R.id.robomarket_webview);
		shadowOf(Host.app()).checkActivities(true);   // no app here opens these links, nor an app store
		// A custom scheme and an app-store link are each tried; the client must claim the URL by
		// returning true, and the web view must stay on its start page, so the failed start
		// neither loaded anything nor threw out of the test.
		for (String url : new String[] {"robotrade://order?code=005930", "market://details?id=com.example.robotrade"}) {
			assertTrue(url, shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url));
			assertEquals(url, "https://beta2.stockbroker.example/jsp/nkm/mobile/robo/RoBoMarket.jsp?from=002", shadowOf(w).getLastLoadedUrl());
		}
	}

	@Test
	public void popupAdShowsImageClosesAndRejectsForToday() throws Exception {
		// Must read 1 before the screen opens; the same call reading 0 after the reject is how the
		// test sees the ad withheld for today.
		assertEquals(1, SHPro.getPopupAdInfo(Host.app()));
		// cnt 0 selects the first entry of SHVar.get().AdDataList, and the image view must hold
		// that entry's bitmap.
		Intent i = new Intent(Host.app(), PopupAD.class).putExtra("cnt", 0);
		Activity a = Robolectric.buildActivity(PopupAD.class, i).setup().get();
		ImageView img = a.findViewById(R.id.adImg);
		assertEquals(SHVar.get().AdDataList.get(0).adImg, ((BitmapDrawable) img.getDrawable()).getBitmap());
		// Close finishes the screen but leaves the ad in the list, so it can be offered again.
		touch(a.findViewById(R.id.btn_close), MotionEvent.ACTION_DOWN);
		assertTrue(a.isFinishing());
		assertEquals(1, SHVar.get().AdDataList.size());

		// A fresh screen from the same intent; this time the reject text removes the ad, so the
		// list drops from 1 to 0.
		a = Robolectric.buildActivity(PopupAD.class, i).setup().get();
		touch(a.findViewById(R.id.txtReject), MotionEvent.ACTION_DOWN);
		assertTrue(a.isFinishing());
		assertEquals(0, SHVar.get().AdDataList.size());
		assertEquals(0, SHPro.getPopupAdInfo(Host.app())); // not offered again today
	}

	@Test
	public void richAudioShowsMessageAndTimeAndCloses() {
		Intent i = new Intent(Host.app(), MQTT_RichPush_AUDIO.class).putExtra("notiMessage", "정스타의 오디오 시황입니다.")
				.putExtra("rich_url", "http://live5.stockcast.example/vod/push/jung_0512.mp3").putExtra("type", "AUDIO");
		Activity a = Robolectric.buildActivity(MQTT_RichPush_AUDIO.class, i).setup().get();
		assertEquals("정스타의 오디오 시황입니다.", ((TextView) a.findViewById(R.id.txt_notiMsg)).getText().toString());
		// Year.month.day, then 오전 or 오후, then hours and minutes with no seconds, unlike the
		// lock-screen popup's time checked in PushTest.
		assertTrue(((TextView) a.findViewById(R.id.txt_notiTime)).getText().toString().matches("\\d{4}\\.\\d\\d\\.\\d\\d 오[전후] \\d\\d:\\d\\d"));
		assertNotNull(Host.showingDialog()); // 재생 / 닫기
		a.findViewById(R.id.btn_notiClose).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void richAudioReleasesItsPlayerWhenClosedPlayedOrNot() throws Exception {
		// Strict players fail the test on any call made in a wrong state, so the close path is
		// checked on both an idle player and a playing one.
		List<ShadowMediaPlayer> players = PushTest.strictPlayers();
		Intent i = new Intent(Host.app(), MQTT_RichPush_AUDIO.class).putExtra("notiMessage", "오디오")
				.putExtra("rich_url", "http://live5.stockcast.example/vod/push/jung_0512.mp3").putExtra("type", "AUDIO");
		// Two rounds, first closing without playing and then after playing, each with a new screen
		// and therefore a new player.
		for (boolean play : new boolean[] {false, true}) {
			ActivityController<MQTT_RichPush_AUDIO> c = Robolectric.buildActivity(MQTT_RichPush_AUDIO.class, i).setup();
			// The most recently created player is taken as this screen's own.
			ShadowMediaPlayer player = players.get(players.size() - 1);
			// Taken before play, so the polling thread that play starts can be told apart as new.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			// A one-slot array lets the lambda below hand out the thread it finds.
			Thread[] poll = new Thread[1];
			if (play) {
				((AlertDialog) Host.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				player.invokePreparedListener();
				assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
				assertTrue(Host.until(() -> (poll[0] = PushTest.thread(before, MQTT_RichPush_AUDIO.class)) != null, 5000));
			}
			// Close followed by a full teardown must leave the player in END, that is released, in
			// both rounds.
			c.get().findViewById(R.id.btn_notiClose).performClick();
			c.pause().stop().destroy();
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
			if (play) {
				// The polling thread found above must end within 3000 ms of the screen going away.
				poll[0].join(3000);
				assertTrue(!poll[0].isAlive());
			}
		}
	}

	@Test
	public void belbeVoShowsItsLayout() {
		Activity a = Robolectric.buildActivity(BelbeVoActivity.class).setup().get();
		ViewGroup content = a.findViewById(android.R.id.content);
		// Only checks that the content view's first child is a FrameLayout, the root of the layout
		// the screen set.
		assertTrue(content.getChildAt(0) instanceof FrameLayout);
	}

	@Test
	public void bootCompletedReachesReceiver() {
		// Debug logging is switched on so the receiver's log line can be found, and switched off
		// in finally even when the assertion fails, so later tests are unaffected.
		DLog.setDEBUG(true);
		try {
			// setPackage makes the broadcast explicit to this app's own receivers.
			Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Host.app().getPackageName()));
			// Idling the main looper delivers the broadcast before the log is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowLog.getLogsForTag(BootMsgReceiver.DEBUG_TAG).stream()
					.anyMatch(l -> l.msg.equals("onReceive : " + Intent.ACTION_BOOT_COMPLETED)));
		} finally {
			DLog.setDEBUG(false);
		}
	}
}
