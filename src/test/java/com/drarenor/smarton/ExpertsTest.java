/*
 * Walks the expert screens under Robolectric, using helpers from TabsTest that open tabs, tap
 * views in list rows, and read the intent started next. Assertions check the data Backend serves
 * and the requests it records. Paid content is tried twice. A guest is first sent to log in, then
 * told the member has not paid. After Backend.setPaid grants the membership, the same tap plays.
 * Favourites are put straight into DBManager, the way the expert home stores them.
 */
package com.drarenor.smarton;

import static com.drarenor.smarton.TabsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.drarenor.common.DBManager;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

/** J9 experts by service, J10 expert home, J11 VOD play, J12 favourites, J19 1:1 question. */
@RunWith(RobolectricTestRunner.class)
public class ExpertsTest {
	/** The experts tab, from the tab bar, with its list built. */
	private static AirAllActivity experts() {
		// The experts list fills in after the tab opens, so the helper waits until the list view
		// exists.
		AirAllActivity all = tab(start(), R.id.btnTotallive, AirAllActivity.class);
		assertTrue(Host.until(() -> list(all, R.id.layout_listview) != null, 10000));
		return all;
	}

	/** Kim's home, opened from his row in the experts tab, with its lists loaded. */
	private static AnalHomeView home() {
		AirAllActivity all = experts();
		clear();
		// Tapping the name in the first row opens Kim's home; its VOD list also arrives later,
		// hence the wait that follows.
		tap(row(list(all, R.id.layout_listview), 0), R.id.txt_name);
		AnalHomeView h = open(AnalHomeView.class);
		assertTrue(Host.until(() -> h.findViewById(R.id.list_vod) != null, 10000));
		return h;
	}

	private static void assertLive(Intent i, String site) {
		assertEquals(AirOpenView.class.getName(), i.getComponent().getClassName());
		assertEquals(site, i.getStringExtra("anal_id"));
		assertEquals("newstart", i.getStringExtra("type"));
	}

	private static void touch(View v) {
		// Only a down event is sent; the text tabs switch on the touch itself, without a following
		// up event.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void serviceButtonsListTheirExpertsAndARowOpensHomeAndPlays() {
		AirAllActivity all = experts();
		int[] buttons = {R.id.btn_S_list, R.id.btn_F_list, R.id.btn_E_list, R.id.btn_L_list};
		// names[b] belongs to buttons[b]: each service button must list exactly its two experts,
		// in this order.
		String[][] names = {{"정스타", "강주식"}, {"최선물", "윤파생"}, {"이선생", "한교수"}, {"김대박", "박프로"}};
		for (int b = 0; b < 4; b++) {
			all.findViewById(buttons[b]).performClick();
			ListView lv = list(all, R.id.layout_listview);
			assertEquals(2, lv.getCount());
			for (int r = 0; r < 2; r++) assertEquals(names[b][r], text(row(lv, r), R.id.txt_name));
		}
		ListView lv = list(all, R.id.layout_listview);
		clear();
		tap(row(lv, 0), R.id.img_home);
		assertEquals("ys_kim", next(AnalHomeView.class).getStringExtra("broadid"));
		tap(row(lv, 0), R.id.btn_play);   // free room on air
		assertLive(next(), "ys_kim");
		tap(row(lv, 1), R.id.btn_play);   // paid room: login first
		// After logging in, the member has not paid, so the paid room answers with the no_member
		// popup instead of playing.
		login(all, false);
		assertEquals(all.getString(R.string.no_member), popup());
		Backend.setPaid("x1_0001", "ys_park");
		tap(row(lv, 1), R.id.btn_play);
		assertLive(next(), "ys_park");
	}

	@Test
	public void expertHomeShowsLiveRowVodsPricesAndItsButtonsAct() {
		AnalHomeView h = home();
		assertEquals("김대박  전문가 홈", text(h, R.id.txt_title));
		View live = ((ViewGroup) h.findViewById(R.id.list_live)).getChildAt(0);
		assertEquals("오늘의 시장 전망과 급등주 분석", text(live, R.id.txt_title));
		assertEquals("05월 12일 09:00~15:30", text(live, R.id.txt_date));   // 24-hour clock
		assertEquals(2, live.findViewById(R.id.btn_play).getTag());   // free live
		ListView vods = h.findViewById(R.id.list_vod);
		// The first page holds ten VODs and a "more" footer row. Backend has twelve, so the footer
		// click brings the last two and removes the footer, giving 12.
		assertEquals(10 + 1, vods.getCount());   // ten and "more"
		vods.getAdapter().getView(10, null, vods).performClick();
		assertTrue(Host.until(() -> vods.getFooterViewsCount() == 0, 5000));
		assertEquals(12, vods.getCount());
		// Prices show a thousands separator, and day counts are preceded by a middle dot.
		assertEquals(List.of("ㆍ30일", "100,000원", "ㆍ90일", "270,000원"), List.of(text(h, R.id.txt_cost_day_1),
				text(h, R.id.txt_cost_1), text(h, R.id.txt_cost_day_2), text(h, R.id.txt_cost_2)));

		clear();
		tap(h, R.id.btn_favorite);
		assertEquals(h.getString(R.string.favor_yes), popup());
		// The first tap stores the expert in DBManager; the second tap removes it and shows
		// favor_no.
		assertEquals("ys_kim", new DBManager(h).listSelectAll().get(0).id);
		tap(h, R.id.btn_favorite);
		assertEquals(h.getString(R.string.favor_no), popup());

		tap(h, R.id.btn_callnum_analhome);
		// Only a confirmed call dialog starts ACTION_CALL with the expert's number.
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:00-0000-0002", call.getDataString());

		// As a guest, the first tap only leads to login; the second tap opens the payment page in
		// the browser.
		tap(h, R.id.btn_account);   // a guest logs in first
		login(h, false);
		tap(h, R.id.btn_account);
		Intent pay = next();
		assertEquals(Intent.ACTION_VIEW, pay.getAction());
		assertEquals("http://m.stockcast.example/mobile/live/expert.ys?action=payment&anal_id=ys_kim", pay.getDataString());
	}

	@Test
	public void smsTabPagesByFiveAndShowsMemberOnlyTextsToMembersOnly() {
		AnalHomeView h = home();
		ListView sms = smsTab(h);
		// SMS pages by five plus a "more" row. Two clicks give 5+1, then 10+1, then all 12, and
		// the footer then goes away.
		assertEquals(5 + 1, sms.getCount());
		assertEquals("장 초반 급등주 점검 방송 중입니다.", text(row(sms, 0), R.id.txt_date));
		// A guest sees this placeholder in place of a members-only message.
		assertEquals("회원전용문자가 발송되었습니다.", text(row(sms, 1), R.id.txt_date));
		for (int more : new int[] {10 + 1, 12}) {
			sms.getAdapter().getView(sms.getCount() - 1, null, sms).performClick();
			assertTrue(Host.until(() -> sms.getCount() == more, 10000));
		}
		assertEquals(0, sms.getFooterViewsCount());

		Backend.setPaid("x1_0001", "ys_kim");
		tap(h, R.id.btn_consulting);
		login(h, false);
		// Switching to the VOD tab and back to SMS reloads the messages as a paying member. Row 1
		// then shows the real members-only text.
		touch(h.findViewById(R.id.txt_live));
		assertTrue(Host.until(() -> h.findViewById(R.id.list_vod) != null, 10000));
		assertEquals("[회원] 오늘의 관심 종목 세 가지를 보내드립니다.", text(row(smsTab(h), 1), R.id.txt_date));
	}

	private static ListView smsTab(AnalHomeView h) {
		touch(h.findViewById(R.id.txt_sms));
		assertTrue(Host.until(() -> h.findViewById(R.id.list_sms) != null, 10000));
		return h.findViewById(R.id.list_sms);
	}

	@Test
	public void vodPlaysFreeAtOnceAndPaidOnlyAfterLoginAndMembership() {
		AnalHomeView h = home();
		ListView vods = h.findViewById(R.id.list_vod);
		clear();
		tap(row(vods, 0), R.id.btn_play);   // 5/9, free
		// A VOD path is the expert's folder, the start time as yyyyMMddHHmmss, the OS folder, and
		// the file name.
		assertVideo(next(), "kim/20250509090000/android/kim.mp4");
		tap(row(vods, 1), R.id.btn_play);   // 5/8, members only
		login(h, false);
		assertEquals(h.getString(R.string.no_member), popup());
		Backend.setPaid("x1_0001", "ys_kim");
		tap(row(vods, 1), R.id.btn_play);
		assertVideo(next(), "kim/20250508090000/android/kim.mp4");
	}

	@Test
	public void favouritesListEditDeleteOpenAndPlay() {
		Activity open = start();
		DBManager db = new DBManager(open);
		db.insert("ys_kim", "김대박");   // as the expert home's favourite button stores them
		db.insert("ys_kang", "강주식");
		Activity f = tab(open, R.id.btnFavorite, AirFavorActivity.class);
		assertTrue(Host.until(() -> list(f, R.id.layout_listview) != null, 10000));
		ListView lv = list(f, R.id.layout_listview);
		assertEquals(List.of("김대박", "강주식"), List.of(text(row(lv, 0), R.id.txt_name), text(row(lv, 1), R.id.txt_name)));
		clear();
		tap(row(lv, 0), R.id.txt_name);
		assertEquals("ys_kim", next(AnalHomeView.class).getStringExtra("broadid"));
		tap(row(lv, 0), R.id.btn_play);   // on air, free
		assertLive(next(), "ys_kim");
		tap(row(lv, 1), R.id.btn_play);   // a free VOD
		assertVideo(next(), "kng/20250507190000/android/kng.mp4");
		tap(f, R.id.btn_favorite_edit);
		assertEquals(View.VISIBLE, f.findViewById(R.id.btn_favorite_comp).getVisibility());
		tap(row(lv, 0), R.id.btn_icon_check);
		// Deleting a checked row refreshes the list asynchronously, so the test waits for one row
		// to remain.
		assertTrue(Host.until(() -> lv.getCount() == 1, 5000));
		assertEquals("강주식", text(row(lv, 0), R.id.txt_name));
		assertEquals("ys_kang", db.listSelectAll().get(0).id);
		assertEquals(1, db.listSelectAll().size());
		tap(f, R.id.btn_favorite_comp);
		assertEquals(View.VISIBLE, f.findViewById(R.id.btn_favorite_edit).getVisibility());
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.btn_icon_check).getVisibility());
	}

	/** J12: on a return the favourites reload off the UI thread, and the shown list's rows change only on it; left while a play is fetching, the screen starts nothing. */
	@Test
	public void favouritesReloadOnReturnAndALeftScreenStartsNothing() throws Exception {
		Activity open = start();
		DBManager db = new DBManager(open);
		db.insert("ys_kim", "김대박");
		db.insert("ys_kang", "강주식");
		Activity f = tab(open, R.id.btnFavorite, AirFavorActivity.class);
		assertTrue(Host.until(() -> list(f, R.id.layout_listview) != null, 10000));
		ListView lv = list(f, R.id.layout_listview);
		db.clearAt("ys_kang");   // as the expert home's favourite button does
		int asked = Backend.requests().size();
		// Pausing and resuming the shown controller acts as a return from another screen, which
		// starts the reload that requests type=ALL.
		shown.get(f).pause().resume();   // back from another screen
		while (Backend.requests().stream().skip(asked).noneMatch(r -> r.contains("type=ALL"))) Thread.sleep(20);
		Thread.sleep(500);   // the reload's background part is done; the UI thread has not run since
		// The list view's count still equals its adapter's count, so the adapter's data was not
		// swapped off the UI thread.
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		assertTrue(Host.until(() -> list(f, R.id.layout_listview).getCount() == 1, 5000));
		clear();
		tap(row(list(f, R.id.layout_listview), 0), R.id.btn_play);
		// The screen is destroyed while its play request is out. Settling then runs the looper, so
		// any activity started late would show up in the check below.
		shown.remove(f).pause().stop().destroy();   // left at once
		Host.settle(2000);
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void oneToOneQuestionIsSentAndStoredAndAnOverlongOneRefused() {
		AnalHomeView h = home();
		tap(h, R.id.btn_consulting);   // a guest logs in first
		login(h, false);
		tap(h, R.id.btn_consulting);
		assertEquals("ys_kim", shadowOf(Host.app()).peekNextStartedActivity().getStringExtra("anal_id"));
		realtime_consulting q = open(realtime_consulting.class);
		assertEquals("테스트회원", text(q, R.id.realtime_name));
		((EditText) q.findViewById(R.id.realtime_phone)).setText("01012345678");
		EditText question = q.findViewById(R.id.realtime_question);
		// 2001 one-byte characters are one past the 2000-byte limit that the alert names.
		question.setText("x".repeat(2001));
		tap(q, R.id.realtime_ok);
		AlertDialog d = (AlertDialog) Host.showingDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("2000byte"));
		// The negative button closes the warning without sending, so no question reaches Backend.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of(), Backend.questions());

		question.setText("반도체 업종 전망이 궁금합니다.");
		tap(q, R.id.realtime_ok);
		Host.settle(100);
		AlertDialog confirm = (AlertDialog) Host.showingDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // really send
		// Only the click itself runs. The confirm dialog is still showing afterwards, so the send
		// happens in the background and not inside the click.
		shadowOf(Looper.getMainLooper()).runOneTask();   // the click, which does not wait there for the server
		assertSame(confirm, Host.showingDialog());
		assertTrue(Host.until(() -> Host.showingDialog() != null && Host.showingDialog() != confirm, 5000));
		Map<String, String> sent = Backend.questions().get(0);
		assertEquals("x1_0001", sent.get("accnt_id"));
		// Only the digits are compared, so any separators the screen adds to the phone number do
		// not matter.
		assertEquals("01012345678", sent.get("phone").replaceAll("\\D", ""));
		assertEquals("반도체 업종 전망이 궁금합니다.", sent.get("question"));
		assertEquals("ys", sent.get("corp"));
		assertTrue(shadowOf((AlertDialog) Host.showingDialog()).getMessage().toString().contains("등록되었습니다"));
		answer(AlertDialog.BUTTON_POSITIVE);
		// Closing the success alert also finishes the question screen.
		assertTrue(q.isFinishing());
	}
}
