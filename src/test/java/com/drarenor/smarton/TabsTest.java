/*
 * Drives the tab screens under Robolectric. start() resets Backend, reports a connected Wi-Fi
 * network and runs StartupTest.start to reach AirOpenActivity. Robolectric only records started
 * intents, so the helpers open each started activity by hand. The shown map pairs each opened
 * activity with its controller, so that tab() can pause, stop and destroy the screen it leaves in
 * the order the system uses. The tests cover the push log's paging, refresh, background pictures
 * and row taps, the exit popup, and the tab bar's badge, trading-app button and call listener.
 */
package com.drarenor.smarton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.drarenor.common.SHPre;
import com.drarenor.mqtt.*;
import com.drarenor.service.FcmPushService;
import com.google.firebase.messaging.RemoteMessage;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.*;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/** J13 push log, J23 exit popup, J24 tab bar; and the steps ExpertsTest and SettingsTest share. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	/** Intro from the launcher on Wi-Fi, both consents given, on to the free-broadcast tab. */
	static Activity start() {
		Backend.start();
		Backend.reset();
		FcmPushService.badge_num = 0;   // the count a new process starts with
		// shown is static and keeps entries across tests, so it is emptied on each start().
		shown.clear();
		Host.grantPermissions();
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the connectivity manager report a connected Wi-Fi network for everything that
		// follows.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		return open(AirOpenActivity.class, StartupTest.start(true, true));   // both consents given
	}

	/**
	 * Waiting for the dialog to close keeps a following answer() from clicking the same dialog
	 * again.
	 */
	static void answer(int button) {
		AlertDialog d = (AlertDialog) Host.showingDialog();
		d.getButton(button).performClick();
		assertTrue(Host.until(() -> !d.isShowing(), 5000));
	}

	/**
	 * Empties the started-activity queue, so that a following next() sees only what the next
	 * action starts.
	 */
	static void clear() {
		while (shadowOf(Host.app()).getNextStartedActivity() != null) ;
	}

	/**
	 * Waits up to 15 s. A started activity stays queued until it is taken, so peek and then get
	 * return the same one.
	 */
	static Intent next() {
		assertTrue("nothing started", Host.until(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 15000));
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	/**
	 * Unlike StartupTest.next, skips nothing: it fails unless the very next started activity is of
	 * class c.
	 */
	static Intent next(Class<?> c) {
		Intent i = next();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * Keyed by identity, so lookups go by the activity object itself rather than equals. open adds
	 * entries; tab and tests that destroy a screen themselves remove them.
	 */
	static final Map<Activity, ActivityController<?>> shown = new IdentityHashMap<>();

	/** Creates and resumes the activity c the app started next, as the system would. */
	static <T extends Activity> T open(Class<T> c) {
		return open(c, next(c));
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		// setup() creates, starts and resumes. The controller is kept so the activity can later be
		// paused and destroyed.
		ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
		shown.put(ac.get(), ac);
		return ac.get();
	}

	/** Taps a tab-bar button and opens the screen c it starts (the system destroys the finished one). */
	static <T extends Activity> T tab(Activity from, int button, Class<T> c) {
		// Earlier starts are cleared so that open(c) takes only the screen this tap starts.
		clear();
		from.findViewById(button).performClick();
		// The tab button must finish the screen it is on.
		assertTrue(from.isFinishing());
		ActivityController<?> old = shown.remove(from);
		// The old screen is paused before the new one is created, and stopped and destroyed only
		// after the new one resumes, the order Android uses when one activity replaces another.
		old.pause();
		T to = open(c);
		old.stop().destroy();
		return to;
	}

	/** Signs in (testuser, or Naver) on the login screen caller started for result; hands back its result. */
	static void login(Activity caller, boolean naver) {
		Intent i = next(LoginActivity.class);
		// Built directly rather than through open, so it is never put in shown.
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
		if (naver) {
			tap(l, R.id.buttonOAuthLoginImg);
		} else {
			((EditText) l.findViewById(R.id.edit_id)).setText("testuser");
			((EditText) l.findViewById(R.id.edit_pwd)).setText("test1234");
			tap(l, R.id.btn_login);
		}
		// Allows up to 15 s for the sign-in to finish the login screen, and it must leave
		// RESULT_OK.
		assertTrue(Host.until(l::isFinishing, 15000));
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		// Robolectric returns no result by itself, so the result is handed to caller for the
		// intent the login screen was started with.
		shadowOf(caller).receiveResult(i, Activity.RESULT_OK, null);
	}

	static String popup() {
		// Fails if anything other than Popup2 starts first.
		return next(Popup2.class).getStringExtra("msg");
	}

	/** The list a screen builds anew in a frame on each load. */
	static ListView list(Activity a, int frame) {
		ViewGroup f = a.findViewById(frame);
		// Null until the first load puts a list in the frame, so tests poll it to know the list is
		// built.
		return f.getChildCount() > 0 ? (ListView) f.getChildAt(0) : null;
	}

	/** Row pos as the list's adapter makes it (its buttons send what the shown row's do). */
	static View row(ListView lv, int pos) {
		// With no convertView, getView makes a fresh, unattached row on each call, so a row can be
		// built for a position off screen.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static View find(Object in, int id) {
		return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
	}

	static void tap(Object in, int id) {
		find(in, id).performClick();
	}

	static String text(Object in, int id) {
		return ((TextView) find(in, id)).getText().toString();
	}

	static int image(Object in, int id) {
		// The drawable resource id the ImageView's drawable was created from, as Robolectric's
		// shadow records it.
		return shadowOf(((ImageView) find(in, id)).getDrawable()).getCreatedFromResId();
	}

	static void assertVideo(Intent i, String path) {
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("video/*", i.getType());
		assertEquals("http://live5.stockcast.example:1935/vod/_definst_/mp4:vod/live/" + path + "/playlist.m3u8", i.getDataString());
	}

	private static AirPushLogActivity pushLog() {
		// Runs start() first, so each test using it begins from a fresh backend. It waits up to 10
		// s for the first list.
		AirPushLogActivity p = tab(start(), R.id.btnPushLog, AirPushLogActivity.class);
		assertTrue(Host.until(() -> list(p, R.id.layout_pushList) != null, 10000));
		return p;
	}

	@Test
	public void pushLogPagesByThirtyRefreshesAndTheSenderOpensHisHome() {
		AirPushLogActivity p = pushLog();
		ListView lv = list(p, R.id.layout_pushList);
		assertEquals(30 + 1, lv.getCount());   // a page and "more"
		assertEquals(View.INVISIBLE, p.findViewById(R.id.txt_empty).getVisibility());
		// Tapping the footer row at position 30 asks for page 2. The footer goes when no pages are
		// left, and the list then holds all 34 pushes.
		lv.getAdapter().getView(30, null, lv).performClick();
		assertTrue(Host.until(() -> lv.getFooterViewsCount() == 0, 10000));
		assertEquals(34, lv.getCount());
		tap(p, R.id.btn_refresh_pushlist);
		// A refresh builds a new ListView, so waiting for a different object detects it. It shows
		// page 1 again with its more row, 30 + 1.
		assertTrue(Host.until(() -> list(p, R.id.layout_pushList) != lv, 10000));
		assertEquals(31, list(p, R.id.layout_pushList).getCount());
		// The page parameter of each getPushList request in order: the first load, the more tap,
		// and the refresh.
		assertEquals(List.of("1", "2", "1"), Backend.requests().stream().filter(r -> r.startsWith("/live/getPushList.do"))
				.map(r -> r.replaceAll(".*[?&]page=(\\d+).*", "$1")).toList());
		clear();
		// Tapping the sender's name in the first row starts AnalHomeView for ys_kim.
		tap(row(list(p, R.id.layout_pushList), 0), R.id.txt_name);
		assertEquals("ys_kim", next(AnalHomeView.class).getStringExtra("broadid"));
	}

	/** J13: the push log, left while its refresh is still fetching, builds nothing on the closed screen. */
	@Test
	public void pushLogLeftWhileRefreshingBuildsNothing() {
		AirPushLogActivity p = pushLog();
		ListView lv = list(p, R.id.layout_pushList);
		tap(p, R.id.btn_refresh_pushlist);
		shown.remove(p).pause().stop().destroy();   // left at once
		// Gives the refresh's fetch 2 s to finish before the frame is checked.
		Host.settle(2000);
		assertSame(lv, list(p, R.id.layout_pushList));
	}

	@Test
	public void pushLogPicturesLoadInTheBackgroundAndAPageCountsFromItsRefresh() throws Exception {
		Activity a = start();
		List<String> onMain = new ArrayList<>();   // what the main thread fetched
		ProxySelector net = ProxySelector.getDefault();
		// Every URL connection opened with the default selector asks it for a proxy, so logging
		// the calls made on the main looper shows whether the main thread fetched anything. The
		// real selector is restored in finally.
		ProxySelector.setDefault(new ProxySelector() {
			@Override public List<Proxy> select(URI u) {
				if (Looper.myLooper() == Looper.getMainLooper()) onMain.add(u.getPath());
				return List.of(Proxy.NO_PROXY);
			}
			@Override public void connectFailed(URI u, SocketAddress sa, IOException e) {}
		});
		List<Runnable> held = Collections.synchronizedList(new ArrayList<>());
		ShadowPausedAsyncTask.overrideExecutor(held::add);   // background work waits until let go
		try {
			AirPushLogActivity p = tab(a, R.id.btnPushLog, AirPushLogActivity.class);
			new Thread(held.remove(0)).start();   // the push list
			assertTrue(Host.until(() -> list(p, R.id.layout_pushList) != null, 10000));
			ListView lv = list(p, R.id.layout_pushList);
			row(lv, 5);   // push 1030 from 한교수
			// Building the row only queued its picture's task; nothing was fetched on the main
			// thread.
			assertEquals(List.of(), onMain);
			// held is copied first, because the tasks now running may add to it.
			new ArrayList<>(held).forEach(r -> new Thread(r).start());
			// Waits up to 10 s for row 5's thumbnail to hold a bitmap once the picture tasks have
			// run.
			assertTrue(Host.until(() -> ((BitmapDrawable) ((ImageView) row(lv, 5).findViewById(R.id.img_thumb)).getDrawable()).getBitmap() != null, 10000));

			// Only the next page's task is wanted, so the tasks queued so far are dropped.
			held.clear();
			lv.getAdapter().getView(30, null, lv).performClick();   // more
			lv.requestLayout();   // a layout pass, as each picture's refresh asks for: measured now...
			lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
			Thread more = new Thread(held.remove(0));
			more.start();
			more.join();
			lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());   // ...laid out once the page is in, before its refresh
			// The second page's four pushes bring the list to 34, with no more row.
			assertTrue(Host.until(() -> lv.getCount() == 34, 10000));
		} finally {
			// The selector is JVM-wide, so it is restored even when an assertion fails.
			ProxySelector.setDefault(net);
		}
	}

	@Test
	public void aPushTextOpensTheScreenOfItsRichType() {
		AirPushLogActivity p = pushLog();
		ListView lv = list(p, R.id.layout_pushList);
		Class<?>[] screens = {MQTT_RichPush_VIEW.class, MQTT_RichPush_IMAGE.class, MQTT_RichPush_MOVIE.class, MQTT_RichPush_WEB.class};
		String[] types = {"TEXT", "IMAGE", "MOVIE", "WEB"};   // pushes 1036, 1034, 1033, 1032
		// Row r must open screens[r], with types[r] as its type.
		for (int r = 0; r < 4; r++) {
			View row = row(lv, r);
			clear();
			// The subject opens the rich screen and is passed on as notiMessage, with from_list
			// set to Y.
			tap(row, R.id.txt_subject);
			Intent i = next(screens[r]);
			assertEquals(types[r], i.getStringExtra("type"));
			assertEquals(text(row, R.id.txt_subject), i.getStringExtra("notiMessage"));
			assertEquals("Y", i.getStringExtra("from_list"));
			// Only the IMAGE push has a rich_url to check.
			if (r == 1) assertEquals("http://img.stockcast.example/push/chart_lee.png", i.getStringExtra("rich_url"));
		}
	}

	@Test
	public void pushLogEmptyLabelShowsOnlyWithoutPushes() throws Exception {
		Path dir = Files.createTempDirectory("pushdata");
		// Copies the data files so pushes.txt can be cut without touching the originals.
		// backend.data is then set to the copy's folder.
		for (File f : new File("stubs/server/data").listFiles()) Files.copy(f.toPath(), dir.resolve(f.getName()));
		Path pushes = dir.resolve("pushes.txt");
		List<String> lines = Files.readAllLines(pushes);
		Files.write(pushes, lines.subList(0, 3 + 5));   // the header and five pushes, four of them for everyone
		System.setProperty("backend.data", dir.toString());
		try {
			AirPushLogActivity p = pushLog();
			assertEquals(4, list(p, R.id.layout_pushList).getCount());
			assertEquals(View.INVISIBLE, p.findViewById(R.id.txt_empty).getVisibility());
			// Keeping only the three header lines leaves no pushes for the refresh to fetch.
			Files.write(pushes, lines.subList(0, 3));
			Backend.reset();
			tap(p, R.id.btn_refresh_pushlist);
			// With no pushes the list is still built, with no rows and no more row, and the empty
			// label shows.
			assertTrue(Host.until(() -> list(p, R.id.layout_pushList).getCount() == 0, 10000));
			assertEquals(View.VISIBLE, p.findViewById(R.id.txt_empty).getVisibility());
		} finally {
			// Cleared and reset so that later tests use the original data.
			System.clearProperty("backend.data");
			Backend.reset();
		}
	}

	@Test
	public void backOnATabScreenShowsTheExitPopupWithAServerBannerAndOkCloses() {
		Activity a = start();
		// Back on a tab screen shows a PopupWindow instead of closing at once. exitPopup() reads
		// the latest one Robolectric tracked.
		a.onBackPressed();
		assertTrue(Host.until(() -> exitPopup() != null && exitPopup().isShowing(), 5000));
		View content = exitPopup().getContentView();
		ImageView banner = content.findViewById(R.id.iv_popup4_img);
		// The banner image comes from the server after the popup shows, so the test waits up to 10
		// s and then expects an exit_event request.
		assertTrue(Host.until(() -> banner.getDrawable() != null, 10000));
		assertTrue(Backend.requests().stream().anyMatch(r -> r.startsWith("/popup/exit_event")));
		// OK dismisses the popup and finishes the activity.
		tap(content, R.id.btn_ok);
		assertFalse(exitPopup().isShowing());
		assertTrue(a.isFinishing());
	}

	private static PopupWindow exitPopup() {
		return shadowOf(Host.app()).getLatestPopupWindow();
	}

	@Test
	public void tabBarSwitchesScreensShowsThePushBadgeAndCountsTheTradingAppButton() {
		Activity a = start();
		// The push is for ys_kim, and nanoTime makes its seq differ on each run. start() set
		// badge_num to 0, so this push is the only unread one.
		FcmPushService fcm = Robolectric.setupService(FcmPushService.class);
		fcm.onMessageReceived(new RemoteMessage(Map.of("seq", String.valueOf(System.nanoTime()), "sender_nick", "kim",
				"msg", "hello", "is_cost", "N", "corp", "ys", "anal_id", "ys_kim")));
		int[] buttons = {R.id.btnTotallive, R.id.btnFavorite, R.id.btnPushLog, R.id.btnSetting, R.id.btnOpenlive};
		Class<? extends Activity>[] screens = new Class[] {AirAllActivity.class, AirFavorActivity.class, AirPushLogActivity.class, AirSetActivity.class, AirOpenActivity.class};
		// buttons[t] opens screens[t]. The loop walks all five tabs and ends back on
		// AirOpenActivity.
		for (int t = 0; t < buttons.length; t++) {
			a = tab(a, buttons[t], screens[t]);
			assertTrue(Host.until(() -> !SHPre.getTabClicked(), 10000));   // the screen has loaded
			boolean unread = t < 2;   // until the push log is opened
			// Example: at t = 0 and 1 the badge shows 1; at t = 2 the push log is opened, and
			// every later tab hides the badge and shows 0.
			assertEquals(unread ? View.VISIBLE : View.INVISIBLE, a.findViewById(R.id.imgBadge).getVisibility());
			assertEquals(unread ? "1" : "0", text(a, R.id.txtBadge));
		}
		// the trading app: counts the click; opens the store, or the app once installed
		clear();
		tap(a, R.id.btnkiwoomheroes);
		answer(AlertDialog.BUTTON_POSITIVE);   // has an account
		answer(AlertDialog.BUTTON_POSITIVE);   // install
		// With the trading app absent, the confirmed install opens its store page.
		assertEquals("market://details?id=com.linkzen.app", next().getDataString());
		// addPackage makes the package manager report the app as installed, so the second tap is
		// expected to start it straight away, with no dialog answered first.
		shadowOf(Host.app().getPackageManager()).addPackage("com.linkzen.app");
		tap(a, R.id.btnkiwoomheroes);
		Intent open = next();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("kiwoomheros://kiwoomheroshost?menu=0002&code=039490&from=jusikon", open.getDataString());
		// Both taps are counted, under jusikon1.
		assertEquals(Map.of("jusikon1", 2), Backend.clicks());
		// with the last tab screen gone too, a call reaches none of them
		android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		// Every earlier tab screen was already destroyed by tab(), so this destroys the last one.
		shown.remove(a).pause().stop().destroy();
		shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
		// Lets the phone-state change be delivered before isCalling is checked.
		Host.settle(100);
		assertEquals(0, com.drarenor.common.SHVar.isCalling);
	}
}
