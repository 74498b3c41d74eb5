package com.drarenor.smarton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarenor.common.SHPre;
import com.drarenor.common.SHVar;
import com.drarenor.gallery.AirOpenGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import kr.co.belbevo.VideoHLib;
import backend.LiveServer;

/** The free-broadcast gallery and the live viewer (J4-J8), run from Intro's start-up against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private ServiceController<LiveService> svc;
	private final AtomicInteger pcm = new AtomicInteger();   // voice bytes written to the speaker
	/**
	 * Counts bytes written, not samples or frames.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener ear = (t, b, f) -> pcm.addAndGet(b.length);

	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
		Host.grantPermissions();
		// The listener is registered on ShadowAudioTrack as a whole, so tearDown must remove it or
		// later tests keep counting into this one.
		ShadowAudioTrack.addAudioDataListener(ear);
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(ConnectivityManager.class);
		// Wi-Fi is reported connected, so anything that asks ConnectivityManager sees a network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		// Screens are destroyed newest first; those that close() already destroyed are skipped.
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<?> c = screens.get(i);
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
		// close() sets svc to null, so only the service of a viewer that is still open is
		// destroyed here.
		if (svc != null) svc.destroy();
		ShadowAudioTrack.removeAudioDataListener(ear);
		Host.settle(200);
	}

	/** J4: Intro's start-up (both consent dialogs answered) ends in the gallery of the free rooms on air, paged by touch. */
	@Test
	public void galleryPagesFreeRoomsAndItsButtonsWork() {
		AirOpenActivity g = gallery();
		LinearLayout nums = g.findViewById(R.id.layout_galnum);
		// Two free rooms are on air in the backend's data, so there are two page numbers, each
		// padded with spaces.
		assertEquals(2, nums.getChildCount());
		assertEquals(" 1 ", ((TextView) nums.getChildAt(0)).getText().toString());
		assertEquals(Color.WHITE, ((TextView) nums.getChildAt(0)).getCurrentTextColor());
		assertEquals("김대박", text(shown(g), R.id.txt_name));

		AirOpenGallery gal = (AirOpenGallery) ((ViewGroup) g.findViewById(R.id.layout_gallery)).getChildAt(0);
		// Drags from 80% to 10% of the width (70% to the left), which must land on the second
		// page: scrollX equal to one page width.
		drag(gal, gal.getWidth() * 0.8f, gal.getWidth() * 0.1f);
		assertTrue(Host.until(() -> gal.getScrollX() == gal.getWidth(), 3000));
		assertEquals(Color.WHITE, ((TextView) nums.getChildAt(1)).getCurrentTextColor());
		// The first number turns to the dimmed colour once the second page is current.
		assertEquals(Color.parseColor("#7c7dae"), ((TextView) nums.getChildAt(0)).getCurrentTextColor());
		View page = shown(g);
		assertEquals("이선생", text(page, R.id.txt_name));

		page.findViewById(R.id.img_btn_play).performClick();
		Intent play = next();
		assertEquals(AirOpenView.class.getName(), play.getComponent().getClassName());
		assertEquals("ys_lee", play.getStringExtra("anal_id"));

		page.findViewById(R.id.img_btnhome).performClick();
		Intent home = next();
		assertEquals(AnalHomeView.class.getName(), home.getComponent().getClassName());
		assertEquals("ys_lee", home.getStringExtra("broadid"));

		page.findViewById(R.id.img_btnpay).performClick();   // a guest is sent to log in first
		logIn(next());
		page.findViewById(R.id.img_btnpay).performClick();
		Intent pay = next();
		assertEquals(Intent.ACTION_VIEW, pay.getAction());
		// The extras carry the id with its site prefix (ys_lee), but the payment link carries it
		// without (lee).
		assertEquals("http://m.stockcast.example/mobile/academy/expert.x1?action=payment&anal_id=lee", pay.getDataString());
	}

	/** Rule: a page left from before a refetch shrank the list (ys_lee went off air) refreshes the gallery when its buttons are used. */
	@Test
	public void staleGalleryPageRefreshesTheGallery() throws Exception {
		AirOpenActivity g = gallery();
		AirOpenGallery gal = (AirOpenGallery) ((ViewGroup) g.findViewById(R.id.layout_gallery)).getChildAt(0);
		drag(gal, gal.getWidth() * 0.8f, gal.getWidth() * 0.1f);
		assertTrue(Host.until(() -> gal.getScrollX() == gal.getWidth(), 3000));
		View page = shown(g);
		Path dir = Files.createTempDirectory("roomdata");
		// The edit below is made on a copy, so the shared data files stay unchanged for other
		// tests.
		for (File f : new File("stubs/server/data").listFiles()) Files.copy(f.toPath(), dir.resolve(f.getName()));
		Path rooms = dir.resolve("rooms.txt");
		// Only the field after the two times changes, from 1 to 2. The refetched free list then
		// holds one room, as checked below.
		Files.writeString(rooms, Files.readString(rooms).replace("ys_lee|20250512|130000|160000|1|", "ys_lee|20250512|130000|160000|2|"));
		// The property is set before reset, so the backend works from the copy. finally clears it
		// and resets again, so later tests see the original data.
		System.setProperty("backend.data", dir.toString());
		try {
			Backend.reset();
			controller(g).pause().resume().pause().resume();   // back from other screens; every other return refetches
			while (SHVar.get().AirOpenFree.size() != 1) Thread.sleep(20);   // refetched; the gallery is rebuilt next, on the UI thread
			int[] buttons = {R.id.img_btn_play, R.id.img_btnhome, R.id.img_btnpay};
			for (int b : buttons) {
				// The free-list fetches are counted before each click, so each of the three
				// buttons must cause a fetch of its own.
				long fetches = Backend.requests().stream().filter(r -> r.contains("type=FREE")).count();
				page.findViewById(b).performClick();
				Intent popup = next();
				assertEquals("방송 정보가 잘못되어 새로고침 합니다.", popup.getStringExtra("msg"));
				assertTrue(Host.until(() -> Backend.requests().stream().filter(r -> r.contains("type=FREE")).count() > fetches, 5000));
			}
			assertTrue(Host.until(() -> ((LinearLayout) g.findViewById(R.id.layout_galnum)).getChildCount() == 1, 5000));
		} finally {
			System.clearProperty("backend.data");
			Backend.reset();
		}
	}

	/** J5 (and gaps.md 3.3): playing a free room opens the viewer; video, voice, the chat history and new lines show; Back tells the server. */
	@Test
	public void watchingAFreeRoomShowsVideoVoiceAndChat() throws Exception {
		// The other client joins before the viewer, so its first line reaches the viewer as chat
		// history rather than as a new line.
		try (Chatter other = new Chatter("다른회원")) {
			other.say("먼저 온 글");
			assertTrue(Host.until(() -> Backend.liveServer("ys_kim").chatHistory().contains("먼저 온 글"), 3000));
			AirOpenView v = watch(gallery());
			assertEquals("김대박", text(v.findViewById(R.id.layout_top), R.id.txt_name));
			assertTrue(Host.until(() -> chat(v).contains("다른회원 : 먼저 온 글"), 5000));
			ViewGroup play = v.findViewById(R.id.layout_playview);
			assertTrue(Host.until(() -> ((ImageView) play.getChildAt(0)).getDrawable() != null, 5000));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));   // the loading spinner's time
			assertEquals(View.VISIBLE, play.getVisibility());
			other.say("새로 온 글");
			assertTrue(Host.until(() -> chat(v).contains("다른회원 : 새로 온 글"), 5000));
			// pcm only grows, so any count above zero means some voice reached the speaker.
			assertTrue(Host.until(() -> pcm.get() > 0, 5000));

			v.onBackPressed();
			dialogButton("방송을 종료 하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
			assertTrue(v.isFinishing());
			close(v);
			// Like the payment link, the exit request uses the id without its site prefix.
			assertTrue(Backend.requests().stream().anyMatch(r -> r.startsWith("/sc/api/exitLive.do?anal_id=kim&live_id=Ykim20250512090000")));
		}
	}

	/** J5: the video's reconnect keeps the frame on show until the next one replaces it. */
	@Test
	public void videoReconnectKeepsTheFrameOnShow() {
		AirOpenView v = watch(gallery());
		VideoHLib video = (VideoHLib) ((ViewGroup) v.findViewById(R.id.layout_playview)).getChildAt(0);
		assertTrue(Host.until(() -> video.getDrawable() != null, 5000));
		Drawable shown = video.getDrawable();
		// The test waits for a frame that replaced the first one, so the reconnect happens while a
		// recent frame is on show.
		assertTrue(Host.until(() -> video.getDrawable() != shown, 5000));   // a frame has just come
		video.ReconnectVideo();
		// Assumes the view shows a BitmapDrawable. The reconnect must not recycle the bitmap still
		// on screen.
		assertFalse(((BitmapDrawable) video.getDrawable()).getBitmap().isRecycled());
	}

	/** J5: the viewer's " 공개방송" label is the played room's own: none on a paid room played from the experts tab after a free one. */
	@Test
	public void freeLabelIsThePlayedRoomsOwn() {
		AirOpenActivity g = gallery();
		shown(g).findViewById(R.id.img_btn_play).performClick();   // a free room, left before its viewer opens
		// next() takes the viewer's intent from the queue, so that viewer is never opened.
		next();
		Backend.setPaid("x1_0001", "ys_park");
		logIn(new Intent(g, LoginActivity.class));
		g.findViewById(R.id.btnTotallive).performClick();
		Activity all = open(AirAllActivity.class, next());
		all.findViewById(R.id.btn_L_list).performClick();
		ViewGroup frame = all.findViewById(R.id.layout_listview);
		assertTrue(Host.until(() -> frame.getChildCount() > 0, 10000));
		ListView lv = (ListView) frame.getChildAt(0);
		// The row is built by calling getView directly; position 1 is the paid room.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.btn_play).performClick();   // 박프로's paid room
		Intent i = next();
		svc = Robolectric.buildService(LiveService.class).create();
		// Here the service is bound with the viewer's own intent; watch() binds with a plain
		// LiveService intent.
		shadowOf(Host.app()).setComponentNameAndServiceForBindService(new ComponentName(Host.app(), LiveService.class), svc.get().onBind(i));
		AirOpenView v = open(AirOpenView.class, i);
		assertEquals("박프로", text(v.findViewById(R.id.layout_top), R.id.txt_name));
		// The label stays hidden even though a free room was played earlier.
		assertEquals(View.GONE, v.findViewById(R.id.txt_name2).getVisibility());
	}

	/** J6: a guest's chat send asks for a login (Popup3), whose OK opens the login screen. */
	@Test
	public void guestChatAsksToLogIn() {
		AirOpenView v = watch(gallery());
		((EditText) v.findViewById(R.id.edit_chat)).setText("안녕하세요");
		v.findViewById(R.id.btn_chat).performClick();
		Intent popup = next();
		assertEquals(Popup3.class.getName(), popup.getComponent().getClassName());
		// Acts as the popup returning OK to the viewer.
		shadowOf(v).receiveResult(popup, Activity.RESULT_OK, null);
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
	}

	/** J6: a member's chat line goes to the room and comes back into the chat pane. */
	@Test
	public void memberChatLineComesBackIntoThePane() {
		AirOpenActivity g = gallery();
		logIn(new Intent(g, LoginActivity.class));
		AirOpenView v = watch(g);
		EditText edit = v.findViewById(R.id.edit_chat);
		edit.setText("안녕하세요");
		v.findViewById(R.id.btn_chat).performClick();
		// The field is cleared on send, before the line comes back from the server.
		assertEquals("", edit.getText().toString());
		assertTrue(Host.until(() -> chat(v).contains("테스트회원 : 안녕하세요"), 5000));
		// The server's history holds the line as JSON with the member's account id.
		assertTrue(Backend.liveServer("ys_kim").chatHistory().contains("\"user_id\":\"x1_0001\""));
	}

	/** J7: favourite (then listed in the favourites tab), volume and the chat pane's sizes. */
	@Test
	public void viewerFavouriteVolumeAndChatSize() {
		AirOpenActivity g = gallery();
		AirOpenView v = watch(g);
		v.findViewById(R.id.btn_favorite).performClick();
		assertEquals("즐겨찾기에 등록 되었습니다.", dialogMessage());

		SeekBar seek = v.findViewById(R.id.seek_volumn);
		AudioManager am = (AudioManager) v.getSystemService(Context.AUDIO_SERVICE);
		seek.setProgress(40);
		// Progress maps to volume with integer division: if the maximum is 15, then 40 * 15 / 100
		// = 6.
		assertEquals(40 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		View scroll = v.findViewById(R.id.layout_chat_scroll);
		// The enlarge button cycles: first click gives the large pane, second hides the frame, and
		// size-up brings it back at the small height.
		v.findViewById(R.id.btn_enlarge).performClick();
		assertEquals((int) v.getResources().getDimension(R.dimen.chat_scroll_view_height_large_portrait), scroll.getLayoutParams().height);
		v.findViewById(R.id.btn_enlarge).performClick();
		assertEquals(View.GONE, v.findViewById(R.id.layout_chat_frame).getVisibility());
		v.findViewById(R.id.btn_chat_size_up).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.layout_chat_frame).getVisibility());
		assertEquals((int) v.getResources().getDimension(R.dimen.chat_scroll_view_height_small_portrait), scroll.getLayoutParams().height);
		close(v);

		// The favourite set in the viewer shows in the gallery's favourites tab after the viewer
		// closes.
		g.findViewById(R.id.btnFavorite).performClick();
		Activity favs = open(AirFavorActivity.class, next());
		assertTrue(Host.until(() -> texts(favs.getWindow().getDecorView()).contains("김대박"), 5000));
	}

	/** J7: the trading-app buttons (store when the app is missing, the app when installed) and the call button. */
	@Test
	public void viewerTradingAppAndCallButtons() {
		AirOpenView v = watch(gallery());
		v.findViewById(R.id.go_kiwoom).performClick();
		// Two dialogs in order: first the account question, then the install question. The package
		// is not installed, so the store link opens.
		dialogButton("안녕하세요 고객님.\n키움증권 계좌가 있으신가요?", AlertDialog.BUTTON_POSITIVE);
		dialogButton("키움증권 영웅문S를 설치하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.linkzen.app", next().getDataString());

		PackageInfo app = new PackageInfo();
		app.packageName = "com.linkzen.app";
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		// With the package installed, the other button opens the app link, and two click counters
		// go up once each.
		shadowOf(v.getPackageManager()).installPackage(app);
		v.findViewById(R.id.btn_kiwoom).performClick();
		assertEquals("kiwoomheros://kiwoomheroshost?menu=0002&code=039490&from=jusikon", next().getDataString());
		assertTrue(Host.until(() -> Backend.clicks().getOrDefault("jusikon2", 0) == 1 && Backend.clicks().getOrDefault("jusikon3", 0) == 1, 3000));

		v.findViewById(R.id.btn_callnum).performClick();
		Intent call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0000-0000", call.getDataString());
	}

	/** J8: in radio mode, leaving the viewer keeps voice and chat in the service under a notification that brings the viewer back. */
	@Test
	public void radioModeKeepsTheServiceWithANotification() throws Exception {
		AirOpenActivity g = gallery();
		// Set before watch(), so the viewer starts in radio mode.
		SHPre.setRadioMode(true);
		try (Chatter other = new Chatter("다른회원")) {
			AirOpenView v = watch(g);
			ActivityController<?> vc = controller(v);
			// Pause and stop without finish, as the Home button does.
			vc.pause().stop();   // Home: the viewer goes to the background
			assertFalse(v.isFinishing());
			Notification n = shadowOf(svc.get()).getLastForegroundNotification();
			assertNotNull(n);
			NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(1, shadowOf(nm).getAllNotifications().size());
			other.say("라디오로 듣는 중");
			// The baseline is taken after the chat line, so only output that comes later counts.
			int heard = pcm.get();
			assertTrue(Host.until(() -> pcm.get() > heard + 1600, 3000));   // voice goes on

			n.contentIntent.send();
			Intent back = next();
			assertEquals(AirOpenView.class.getName(), back.getComponent().getClassName());
			assertEquals("restart", back.getStringExtra("type"));
			// The notification's intent is delivered to the existing viewer, as the system does
			// when it comes back to the front.
			vc.restart().newIntent(back).resume();
			assertTrue(Host.until(() -> chat(v).contains("다른회원 : 라디오로 듣는 중"), 3000));
			// Coming back to the viewer ends the foreground state.
			assertTrue(shadowOf(svc.get()).isForegroundStopped());
		}
	}

	/** J8: a viewer with nothing to show (Intro's restart request after a live was left open, or a room no longer listed) starts and stops without its screen. */
	@Test
	public void viewerWithoutItsScreenStartsAndStops() {
		Host.appState();
		SHPre.setRadioMode(true);
		AirOpenView r = open(AirOpenView.class, new Intent(Host.app(), AirOpenView.class).putExtra("type", "restart"));
		// 11 s passes the 10 s spinner, so its timer has fired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));   // past the buttons' and the spinner's timers
		controller(r).pause().stop().restart().resume();   // Home in radio mode, and back
		r.onBackPressed();
		dialogButton("방송을 종료 하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		assertTrue(r.isFinishing());
		// A room that is not listed: the viewer finishes by itself.
		AirOpenView n = open(AirOpenView.class, new Intent(Host.app(), AirOpenView.class).putExtra("type", "newstart").putExtra("anal_id", "ys_gone"));
		assertTrue(Host.until(n::isFinishing, 3000));
	}

	/** Rule: server chat_freeze / chat_thaw / chattin_out lock and unlock the chat field of a non-admin viewer. */
	@Test
	public void serverChatLockMessages() {
		AirOpenView v = watch(gallery());
		EditText edit = v.findViewById(R.id.edit_chat);
		LiveServer room = Backend.liveServer("ys_kim");
		room.announce("{\"cmd\":\"chat_freeze\"}");
		assertTrue(Host.until(() -> !edit.isEnabled(), 3000));
		assertEquals("채팅 잠금 상태입니다.", edit.getHint().toString());
		room.announce("{\"cmd\":\"chat_thaw\"}");
		assertTrue(Host.until(edit::isEnabled, 3000));
		assertEquals("채팅 내용을 입력하세요.", edit.getHint().toString());
		room.announce("{\"cmd\":\"chattin_out\"}");
		assertTrue(Host.until(() -> !edit.isEnabled(), 3000));
		assertEquals("채팅 금지 상태입니다.", edit.getHint().toString());
	}

	/** Rule: forced_out closes the viewer only when it names this viewer. */
	@Test
	public void forcedOutClosesOnlyTheNamedViewer() {
		AirOpenView v = watch(gallery());
		// The nick is taken from the viewer's enterLive request. orElseThrow fails if the viewer
		// never entered.
		String nick = Backend.requests().stream().filter(r -> r.startsWith("/sc/api/enterLive.do")).findFirst()
				.map(r -> r.replaceAll(".*[?&]user_nick=([^&]*).*", "$1")).orElseThrow();
		LiveServer room = Backend.liveServer("ys_kim");
		room.announce("{\"cmd\":\"forced_out\",\"target_name\":\"someone_else\"}");
		// A check that nothing happened needs a fixed wait rather than until().
		Host.settle(500);
		assertNull(Host.showingDialog());
		room.announce("{\"cmd\":\"forced_out\",\"target_name\":\"" + nick + "\"}");
		assertTrue(Host.until(() -> Host.showingDialog() != null, 3000));
		assertEquals("방송에서 강제퇴장 되었습니다.", dialogMessage());
		assertTrue(Host.until(v::isFinishing, 5000));
	}

	/** Rule: exit from a viewer (position 0) is ignored; from the host it tells of a second login with this id, else the end. */
	@Test
	public void exitMessages() {
		AirOpenView v = watch(gallery());
		LiveServer room = Backend.liveServer("ys_kim");
		// A message from position 0 (a viewer) is ignored.
		room.announce("{\"cmd\":\"exit\",\"position\":\"0\"}");
		Host.settle(500);
		assertNull(Host.showingDialog());
		// Sent with this viewer's own account id, so it reads as a second login.
		room.announce("{\"cmd\":\"exit\",\"position\":\"1\",\"user_id\":\"" + SHVar.get().myData.accnt_id + "\"}");
		assertTrue(Host.until(() -> Host.showingDialog() != null, 3000));
		assertEquals("동일한 아이디로 2중 접속하신 관계로 현재 방송을 닫습니다.", dialogMessage());
		// Closing the room on the server ends the broadcast.
		room.close();   // the host ends the broadcast
		assertTrue(Host.until(() -> "방송이 종료되었습니다.".equals(dialogMessage()), 3000));
		assertTrue(Host.until(v::isFinishing, 5000));
	}

	/** Rule: the SMS pane hides member-only texts from a guest and shows them to the expert's paid member. */
	@Test
	public void smsPaneShowsMemberOnlyTextsToPaidMembersOnly() {
		AirOpenActivity g = gallery();
		AirOpenView v = watch(g);
		assertTrue(Host.until(() -> sms(v).contains("회원전용문자가 발송되었습니다."), 5000));
		// A guest sees the notice that a member text was sent, not the text itself.
		assertFalse(sms(v).contains("[회원]"));
		assertTrue(sms(v).contains("장 마감 전 정리 방송 예정입니다."));
		close(v);

		Backend.setPaid("x1_0001", "ys_kim");
		logIn(new Intent(g, LoginActivity.class));
		AirOpenView m = watch(g);
		assertTrue(Host.until(() -> sms(m).contains("[회원]"), 5000));
		assertFalse(sms(m).contains("회원전용문자가 발송되었습니다."));
	}

	/**
	 * Rule: a star-candy gift over the balance is refused on screen; within it, it is sent and shown in the chat. Also the
	 * purchase page. (On the YS site the viewer keeps both star-candy buttons invisible; their listeners are clicked directly.)
	 */
	@Test
	public void starCandyGiftIsRefusedOverTheBalance() {
		AirOpenActivity g = gallery();
		logIn(new Intent(g, LoginActivity.class));
		AirOpenView v = watch(g);
		TextView having = v.findViewById(R.id.tv_starcandy_having_msg);
		EditText count = v.findViewById(R.id.et_starcandy_count);
		v.findViewById(R.id.btn_starcandy).performClick();
		// The balance is fetched, so the test waits until the field is enabled and the balance
		// text has arrived.
		assertTrue(Host.until(() -> count.isEnabled() && "보유 별사탕 0개".equals(having.getText().toString()), 3000));
		count.setText("3");
		v.findViewById(R.id.btn_starcandy_present).performClick();
		// The refusal is checked with no wait: it shows on screen without a server round trip.
		assertEquals("보유 별사탕 0개\n보유 별사탕이 부족합니다.", having.getText().toString());

		Backend.setStarCandy("x1_0001", 5);
		// The box is closed and opened again, so the new balance is fetched.
		v.findViewById(R.id.btn_starcandy_box_close).performClick();
		v.findViewById(R.id.btn_starcandy).performClick();
		assertTrue(Host.until(() -> count.isEnabled() && "보유 별사탕 5개".equals(having.getText().toString()), 3000));
		count.setText("3");
		v.findViewById(R.id.btn_starcandy_present).performClick();
		assertTrue(Host.until(() -> chat(v).contains("테스트회원님이 별사탕 3개 선물!"), 5000));
		// 5 - 3 = 2 left.
		assertEquals(2, Backend.starCandy("x1_0001"));
		assertTrue(Backend.requests().contains("/jusikon/insertStarGiftHistory.do?user_accnt_id=x1_0001&expert_anal_id=kim&cnt=3"));

		// After the ad button, the present button opens the purchase page.
		v.findViewById(R.id.btn_starcandy_ad).performClick();
		v.findViewById(R.id.btn_starcandy_present).performClick();
		Intent buy = next();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		// The page address ends with the member's nick, URL-encoded.
		assertTrue(buy.getDataString().endsWith(Uri.encode("테스트회원")));
	}

	// ------------------------------------------------------------ helpers

	/** Runs Intro from the launcher intent, answers the marketing and push consent dialogs, and opens the screen it starts. */
	private AirOpenActivity gallery() {
		Intent i = StartupTest.start(true, true);
		assertEquals(AirOpenActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("ok", i.getStringExtra("fromIntro"));
		AirOpenActivity g = open(AirOpenActivity.class, i);
		// Waits until the gallery's loading view is gone.
		assertTrue(Host.until(() -> g.findViewById(R.id.loading).getVisibility() == View.GONE, 10000));
		return g;
	}

	/** Logs in as testuser on the login screen opened with i. */
	private void logIn(Intent i) {
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		LoginActivity l = open(LoginActivity.class, i);
		((EditText) l.findViewById(R.id.edit_id)).setText("testuser");
		((EditText) l.findViewById(R.id.edit_pwd)).setText("test1234");
		l.findViewById(R.id.btn_login).performClick();
		// The login screen finishes only when the login succeeds.
		assertTrue(Host.until(l::isFinishing, 10000));
		assertTrue(SHVar.get().bLogin);
	}

	/** Plays the shown gallery page; the system's part: LiveService is built and bound for the viewer, then given its start command. */
	private AirOpenView watch(AirOpenActivity g) {
		LiveServer room = Backend.liveServer("ys_kim");   // the first page is ys_kim's room
		// The member count is taken before the click, so the join can be seen.
		int inRoom = room.members();
		shown(g).findViewById(R.id.img_btn_play).performClick();
		Intent i = next();
		assertEquals(AirOpenView.class.getName(), i.getComponent().getClassName());
		svc = Robolectric.buildService(LiveService.class).create();
		shadowOf(Host.app()).setComponentNameAndServiceForBindService(new ComponentName(Host.app(), LiveService.class),
				svc.get().onBind(new Intent(Host.app(), LiveService.class)));
		AirOpenView v = open(AirOpenView.class, i);
		// The viewer starts the service while it is set up; the start command is delivered here
		// with flags 0 and startId 1.
		Intent start = shadowOf(Host.app()).getNextStartedService();
		assertEquals(LiveService.class.getName(), start.getComponent().getClassName());
		svc.withIntent(start).startCommand(0, 1);
		assertTrue(Host.until(() -> room.members() > inRoom, 3000));   // joined the room's chat
		return v;
	}

	/** Pauses, stops and destroys the activity, as the system does after it finishes; a viewer's unbound, stopped service goes too. */
	private void close(Activity a) {
		controller(a).pause().stop().destroy();
		// Destroying the service after the viewer has unbound must make it leave the room; the
		// member count drops.
		if (a instanceof AirOpenView && svc != null) {
			LiveServer room = Backend.liveServer("ys_kim");
			int inRoom = room.members();
			svc.destroy();
			svc = null;
			assertTrue(Host.until(() -> room.members() < inRoom, 3000));
		}
	}

	private ActivityController<?> controller(Activity a) {
		for (ActivityController<?> c : screens) if (c.get() == a) return c;
		// Only activities opened through open() can be found here.
		throw new AssertionError("not opened here: " + a);
	}

	private static String chat(AirOpenView v) {
		return texts(v.findViewById(R.id.layout_chat));
	}

	private static String sms(AirOpenView v) {
		// Opens the SMS pane if it is hidden, because texts() returns nothing for views that are
		// not visible.
		if (v.findViewById(R.id.layout_sms_scroll).getVisibility() != View.VISIBLE) v.findViewById(R.id.btn_sms_check).performClick();
		return texts(v.findViewById(R.id.layout_sms));
	}

	/** Every shown text under v, one a line. */
	private static String texts(View v) {
		// Both GONE and INVISIBLE subtrees are skipped.
		if (v.getVisibility() != View.VISIBLE) return "";
		// Buttons and EditTexts are TextViews, so their text counts too.
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) b.append(texts(((ViewGroup) v).getChildAt(k)));
		return b.toString();
	}

	private static String dialogMessage() {
		Dialog d = Host.showingDialog();
		// Null when no dialog shows. Assumes the standard AlertDialog message view.
		return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** Clicks a button of the showing dialog, after checking what it says (its message or title). */
	private static void dialogButton(String says, int which) {
		assertTrue(Host.until(() -> Host.showingDialog() != null, 3000));
		AlertDialog d = (AlertDialog) Host.showingDialog();
		// Matches against all the dialog's text, so the message or the title can match.
		assertTrue(texts(d.getWindow().getDecorView()).contains(says));
		d.getButton(which).performClick();
		// Lets the click's effects run on the main looper.
		Host.settle(100);
	}

	/** Another viewer's chat client in ys_kim's room, in the live server's framing (MS949 JSON heads). */
	private static final class Chatter implements AutoCloseable {
		final Socket s;
		final DataOutputStream out;
		final String nick;

		Chatter(String nick) throws IOException {
			this.nick = nick;
			s = new Socket("127.0.0.1", 30150);
			out = new DataOutputStream(s.getOutputStream());
			LiveServer room = Backend.liveServer("ys_kim");
			int inRoom = room.members();
			send("{\"cmd\":\"join\",\"user_id\":\"other\",\"user_nick\":\"" + nick + "\"}");
			assertTrue(Host.until(() -> room.members() > inRoom, 3000));
		}

		void say(String msg) throws IOException {
			send("{\"cmd\":\"msg_send\",\"user_id\":\"other\",\"user_nick\":\"" + nick + "\",\"position\":\"0\",\"isAdmin\":\"N\","
					+ "\"route\":\"X\",\"time\":\"09:30\",\"msg\":\"" + msg + "\"}");
		}

		private void send(String json) throws IOException {
			// One frame: a 4-byte big-endian length in bytes, the head as MS949 JSON, then a
			// 4-byte zero. The length is in bytes, not characters: each Korean character takes 2
			// bytes in MS949.
			byte[] h = json.getBytes("MS949");
			out.writeInt(h.length);
			out.write(h);
			out.writeInt(0);
			out.flush();
		}

		@Override
		public void close() throws IOException {
			s.close();
		}
	}

	private <T extends Activity> T open(Class<T> c, Intent i) {
		ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
		// Kept so that tearDown and controller() can find the screen.
		screens.add(ac);
		return ac.get();
	}

	/** The next activity intent the app started (waiting for it). */
	private static Intent next() {
		Intent[] i = new Intent[1];
		// A one-element array, because the lambda can only assign through a final reference. The
		// intent found is taken off the queue.
		assertTrue(Host.until(() -> (i[0] = shadowOf(Host.app()).getNextStartedActivity()) != null, 10000));
		return i[0];
	}

	/** The gallery page now filling the screen. */
	private static View shown(AirOpenActivity g) {
		ViewGroup gal = (ViewGroup) ((ViewGroup) g.findViewById(R.id.layout_gallery)).getChildAt(0);
		for (int k = 0; k < gal.getChildCount(); k++)
			if (gal.getChildAt(k).getLeft() == gal.getScrollX()) return gal.getChildAt(k);
		throw new AssertionError("no page at rest");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A finger drag sideways across v. */
	private static void drag(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Touches at a third of the view's height.
		float y = v.getHeight() / 3f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int k = 1; k <= 10; k++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * k / 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, y, 0));
	}
}
