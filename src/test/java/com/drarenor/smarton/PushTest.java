/*
 * Delivers FCM data messages to FcmPushService and checks what follows: the posted notification,
 * the tab badge, the lock-screen popup, the dropping of repeated or unconsented pushes, and the
 * rich-push screens as the push log opens them. deliver builds the payload as the server sends it
 * and hands it to a freshly created service. shown reads the first listed notification's text, or
 * null when nothing is posted, so calling clear between deliveries lets a check see only what the
 * latest push did. Before each test push and marketing consent are switched on and badge_num is
 * zeroed. strictPlayers and thread are also used by OtherScreensTest.
 */
package com.drarenor.smarton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.drarenor.common.SHPre;
import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;
import com.drarenor.mqtt.MQTT_RichPush_IMAGE;
import com.drarenor.mqtt.MQTT_RichPush_MOVIE;
import com.drarenor.mqtt.MQTT_RichPush_VIEW;
import com.drarenor.mqtt.MQTT_RichPush_WEB;
import com.drarenor.service.FcmPushService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.Backend;

/**
 * Each test pre-increments seq for every push it sends, for example 7001 and then 7002 when a test
 * runs first, so a seq remembered by the service from an earlier test never drops a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/** FcmPushService.pre_seq lives as long as the process: every push here gets a new seq. */
	private static int seq = 7000;

	@Before
	public void appState() {
		Host.appState();
		// Both consents are on, so a delivered push is shown unless a test switches one off.
		SHPre.setPush(true);
		SHPre.setMarketing(true);
		FcmPushService.badge_num = 0; // as reading the push log does
	}

	/** A push as the server sends it (nick and text percent-encoded in EUC-KR), delivered as the platform does. */
	private static void deliver(String s, String msg) throws Exception {
		// Mirrors the RemoteMessage data fields; the other values are fixed, a free (is_cost N)
		// TEXT push from corp ys and analyst ys_kim, so the service must decode nick and msg
		// before showing them.
		Map<String, String> m = new HashMap<>();
		m.put("seq", s);
		m.put("sender_nick", URLEncoder.encode("김대박", "EUC-KR"));
		m.put("msg", URLEncoder.encode(msg, "EUC-KR"));
		m.put("is_cost", "N");
		m.put("corp", "ys");
		m.put("anal_id", "ys_kim");
		m.put("type", "TEXT");
		// A new service instance for every push, created but not started, so anything the service
		// remembers across pushes must outlive the instance, which seenSeqIsDropped relies on.
		Robolectric.buildService(FcmPushService.class).create().get().onMessageReceived(new RemoteMessage(m));
	}

	/** The user clears the shade. */
	private static void clear() {
		((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * Robolectric's view of the notification manager, used to list what the app posted.
	 */
	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static String shown() {
		List<Notification> all = notifications().getAllNotifications();
		// Null when nothing is posted; otherwise the EXTRA_TEXT of the first notification listed.
		return all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void pushPostsNotificationAndRaisesTabBadge() throws Exception {
		// Two pushes, so the badge must count 2 and the shown text must be the later message.
		deliver(String.valueOf(++seq), "첫 알림");
		deliver(String.valueOf(++seq), "내일 8시 50분에 뵙겠습니다.");
		assertEquals("내일 8시 50분에 뵙겠습니다.", shown());
		assertEquals("주식온", notifications().getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertNull(shadowOf(Host.app()).getNextStartedActivity()); // screen not locked: no popup

		// The tab reads the count when it is built; 2 matches the two pushes since badge_num was
		// zeroed before the test.
		Activity tab = Robolectric.buildActivity(AirFavorActivity.class).setup().get();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.imgBadge).getVisibility());
		TextView badge = tab.findViewById(R.id.txtBadge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());
	}

	@Test
	public void lockedScreenOpensPopupThatOpensApp() throws Exception {
		KeyguardManager km = (KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE);
		// Both restricted input mode and a locked keyguard are set, so the service treats the
		// screen as locked and starts its popup besides the notification.
		shadowOf(km).setinRestrictedInputMode(true);
		shadowOf(km).setKeyguardLocked(true);
		deliver(String.valueOf(++seq), "장 마감 시황입니다.");
		assertEquals("장 마감 시황입니다.", shown());

		Activity popup = Host.launchNext();
		assertTrue(popup instanceof GCM_notiPopup);
		String text = ((TextView) popup.findViewById(R.id.txt_notiMsg)).getText().toString();
		// startsWith, not equals, so the popup may show more after the message.
		assertTrue(text, text.startsWith("장 마감 시황입니다."));
		assertEquals("김대박", ((TextView) popup.findViewById(R.id.txt_notiSender)).getText().toString());
		// Unlike the rich audio screen's time, this one carries seconds.
		assertTrue(((TextView) popup.findViewById(R.id.txt_notiTime)).getText().toString().matches("\\d{4}\\.\\d\\d\\.\\d\\d 오[전후] \\d\\d:\\d\\d:\\d\\d"));

		// Open must start Intro and finish the popup.
		popup.findViewById(R.id.btn_notiOpen).performClick();
		Intent open = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intro.class.getName(), open.getComponent().getClassName());
		assertTrue(popup.isFinishing());
	}

	@Test
	public void seenSeqIsDropped() throws Exception {
		// Two fresh seq values, a seen first and b used once in between.
		String a = String.valueOf(++seq), b = String.valueOf(++seq);
		deliver(a, "A");
		assertEquals("A", shown());
		clear();
		// Redelivered straight after the first delivery, a is dropped and nothing is posted.
		deliver(a, "A"); // the same push again at once
		assertNull(shown());
		deliver(b, "B");
		assertEquals("B", shown());
		clear();
		deliver(a, "A"); // seen before, stored
		assertNull(shown());
		assertEquals(2, FcmPushService.badge_num);   // a dropped push is not counted
	}

	@Test
	public void consentOffDropsPush() throws Exception {
		// Each of the three consents is switched off alone in turn with the others on, and its
		// push must post nothing; the last push, with all three on, must show.
		SHPre.setPush(false);
		deliver(String.valueOf(++seq), "푸시 거부");
		assertNull(shown());
		SHPre.setPush(true);
		SHPre.setMarketing(false);
		deliver(String.valueOf(++seq), "마케팅 거부");
		assertNull(shown());
		SHPre.setMarketing(true);
		SHPre.setPushDB(false, Host.app()); // the device's refusal, as start-up stores it
		deliver(String.valueOf(++seq), "기기 거부");
		assertNull(shown());
		SHPre.setPushDB(true, Host.app());
		deliver(String.valueOf(++seq), "수신");
		assertEquals("수신", shown());
	}

	/** The rich screen as the push log opens it (AirPushLogActivity.showPushActivity's extras). */
	private static Activity rich(Class<? extends Activity> c, String type, String richUrl, String msg) {
		// Builds, creates, starts and resumes the screen in one call, with richIntent's fixed
		// extras.
		return Robolectric.buildActivity(c, richIntent(c, type, richUrl, msg)).setup().get();
	}

	/**
	 * pic_url is empty and from_list is Y for every screen; rcv_date is a fixed text that the VIEW
	 * screen shows unchanged.
	 */
	private static Intent richIntent(Class<? extends Activity> c, String type, String richUrl, String msg) {
		Intent i = new Intent(Host.app(), c);
		i.putExtra("notiMessage", msg);
		i.putExtra("pic_url", "");
		i.putExtra("rich_url", richUrl);
		i.putExtra("type", type);
		i.putExtra("sender_nick", "김대박");
		i.putExtra("anal_id", "ys_kim");
		i.putExtra("rcv_date", "2025.05.12 오후 02:10:00");
		i.putExtra("from_list", "Y");
		return i;
	}

	/**
	 * Presses a button of the dialog showing now, the play (positive) or close (negative) prompt
	 * of the rich screens.
	 */
	private static void click(int which) {
		AlertDialog d = (AlertDialog) Host.showingDialog();
		assertNotNull(d);
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper
	}

	@Test
	public void richViewShowsTextAndPlaysAudio() {
		// A TEXT push with no rich URL shows name, subject and date and raises no dialog.
		Activity text = rich(MQTT_RichPush_VIEW.class, "TEXT", "", "오늘 방송 시청 감사합니다.");
		assertEquals("김대박", ((TextView) text.findViewById(R.id.txt_name)).getText().toString());
		assertEquals("오늘 방송 시청 감사합니다.", ((TextView) text.findViewById(R.id.txt_subject)).getText().toString());
		assertEquals("2025.05.12 오후 02:10:00", ((TextView) text.findViewById(R.id.txt_date)).getText().toString());
		assertNull(Host.showingDialog());

		// Players are collected as they are created, and every source reports a 60000 ms length.
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		String mp3 = "http://live5.stockcast.example/vod/push/jung_0512.mp3";
		Activity audio = rich(MQTT_RichPush_VIEW.class, "AUDIO", mp3, "정스타의 오디오 시황입니다.");
		click(DialogInterface.BUTTON_POSITIVE); // 재생
		// The first player created since the listener was set, which must be playing the rich URL.
		ShadowMediaPlayer player = players.get(0);
		assertEquals(mp3, player.getSourceUri().toString());
		player.invokePreparedListener(); // the device reports the stream prepared
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// The progress bar becomes visible once playback runs.
		assertEquals(View.VISIBLE, audio.findViewById(R.id.rich_pBar2).getVisibility());

		// A third screen, this time closed from its dialog, which must finish it.
		Activity closed = rich(MQTT_RichPush_VIEW.class, "AUDIO", mp3, "정스타의 오디오 시황입니다.");
		click(DialogInterface.BUTTON_NEGATIVE); // 닫기
		assertTrue(closed.isFinishing());
	}

	/** The media players the app creates from now on, each throwing on a call in a wrong state, as on a device; a minute-long stream. */
	static List<ShadowMediaPlayer> strictPlayers() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener replaces any earlier one, so only players made after this call land in the
		// returned list.
		ShadowMediaPlayer.setCreateListener((p, s) -> {
			s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			players.add(s);
		});
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return players;
	}

	/** The live thread, not one of before, whose stack runs through class c (a screen's polling loop). */
	static Thread thread(Set<Thread> before, Class<?> c) {
		// Walks every live thread's stack; a thread counts as new when absent from before and is
		// picked when some frame's class name equals c's exactly, so frames of c's inner or
		// anonymous classes do not match; null when none is found.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			if (!before.contains(e.getKey()) && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(c.getName()))) return e.getKey();
		return null;
	}

	@Test
	public void richViewAudioPlaysAgainAfterThePhoneSleptAndIsReleasedOnClose() throws Exception {
		List<ShadowMediaPlayer> players = strictPlayers();
		ActivityController<MQTT_RichPush_VIEW> c = Robolectric.buildActivity(MQTT_RichPush_VIEW.class,
				richIntent(MQTT_RichPush_VIEW.class, "AUDIO", "http://live5.stockcast.example/vod/push/jung_0512.mp3", "오디오")).setup();
		// Taken before play, so the polling thread that play starts counts as new.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		click(DialogInterface.BUTTON_POSITIVE); // 재생
		players.get(0).invokePreparedListener();
		Thread[] poll = new Thread[1];
		// Waits up to 5000 ms for the screen's polling thread and keeps it for the join at the
		// end.
		assertTrue(Host.until(() -> (poll[0] = thread(before, MQTT_RichPush_VIEW.class)) != null, 5000));
		c.pause().resume(); // the screen turned off and on
		// With strict players, any wrong-state call on the way from resume to this touch would
		// fail the test, and the player must still be STARTED afterwards.
		c.get().findViewById(R.id.rich_pBar2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// Full teardown must release the player (END), and the polling thread must end within 3000
		// ms.
		c.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		poll[0].join(3000);
		assertFalse(poll[0].isAlive());
	}

	@Test
	public void richImageLoadsPicture() {
		Activity a = rich(MQTT_RichPush_IMAGE.class, "IMAGE", "http://img.stockcast.example/push/chart_lee.png", "차트");
		ImageView iv = a.findViewById(R.id.rich_image);
		// The picture appears later than setup, so the test waits up to 10000 ms for a drawable
		// and then checks that the image's path was requested.
		assertTrue(Host.until(() -> iv.getDrawable() != null, 10000));
		assertTrue(Backend.requests().contains("/push/chart_lee.png"));
	}

	@Test
	public void richMovieStreamsUrl() {
		String mp4 = "http://live5.stockcast.example/vod/push/kim_0512.mp4";
		Activity a = rich(MQTT_RichPush_MOVIE.class, "MOVIE", mp4, "해설 영상");
		click(DialogInterface.BUTTON_POSITIVE); // 재생
		// After play is pressed, the video view must hold the rich URL unchanged.
		assertEquals(mp4, shadowOf((VideoView) a.findViewById(R.id.rich_movie)).getVideoURIString());
	}

	@Test
	public void richWebLoadsPage() {
		String url = "http://m.stockcast.example/mobile/event/1";
		Activity a = rich(MQTT_RichPush_WEB.class, "WEB", url, "이벤트");
		// The web screen loads the rich URL as given.
		assertEquals(url, shadowOf((WebView) a.findViewById(R.id.rich_web)).getLastLoadedUrl());
	}
}
