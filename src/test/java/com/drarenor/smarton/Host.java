package com.drarenor.smarton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part under Robolectric: runs the main looper, launches the activities the app starts, draws the screen. */
public class Host {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh backend, and the app's own state set up as Intro's start-up sets it (site YS). */
	public static void appState() {
		// start comes before reset, and the site is stored before SHVar is set up, in the order
		// Intro's start-up uses.
		backend.Backend.start();
		backend.Backend.reset();
		SharedPref.put(app(), app().getString(R.string.COMMON_VAL_SP_PLAY_SITE), "YS");
		SHVar.get().setContext(app());
		SHVar.get().initialization();
		SHVar.get().setConfigUrl(app());
	}

	/** Grants the runtime permissions Intro asks for, as a user at the system prompt. */
	public static void grantPermissions() {
		shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE,
				android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.RECORD_AUDIO);
	}

	/** Runs the main looper (its clock too) while background threads work, until cond holds or maxMs pass. */
	public static boolean until(BooleanSupplier cond, long maxMs) {
		// The deadline is wall-clock time, not the looper's clock, so maxMs bounds the real run
		// time of the test.
		long end = System.currentTimeMillis() + maxMs;
		while (System.currentTimeMillis() < end) {
			// Each pass moves the main looper's clock 50 ms but sleeps only 20 ms, so delayed UI
			// work runs ahead of real time while other threads get real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (cond.getAsBoolean()) return true;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		// A last check after the deadline, so a condition that turns true during the final pass
		// still counts.
		return cond.getAsBoolean();
	}

	public static void settle(long ms) {
		// The condition never holds, so this always runs the full ms.
		until(() -> false, ms);
	}

	/** The next activity the app started, created and resumed as the system would; null when none. */
	public static Activity launchNext() {
		Intent i = shadowOf(app()).getNextStartedActivity();
		// getNextStartedActivity removes the intent from the queue, so an intent with no component
		// is dropped and gives null.
		if (i == null || i.getComponent() == null) return null;
		try {
			Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
			// The controller is not kept, so activities launched here are never paused or
			// destroyed by this class.
			return Robolectric.buildActivity(c, i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Follows the app from activity a, launching what it starts, until nothing new happens for quietMs. */
	public static Activity follow(Activity a, long quietMs, long maxMs) {
		long end = System.currentTimeMillis() + maxMs;
		long quiet = System.currentTimeMillis();
		// quiet restarts at each launch. Each pass settles at least 100 ms, so a quietMs under 100
		// still allows one pass.
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < quietMs) {
			settle(100);
			Activity next = launchNext();
			if (next != null) {
				a = next;
				quiet = System.currentTimeMillis();
			}
		}
		return a;
	}

	public static Dialog showingDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked; once it is dismissed this gives null even if an older
		// one still shows.
		return d != null && d.isShowing() ? d : null;
	}

	/** Draws the activity's window, and a showing dialog over it, into a PNG. */
	public static void screenshot(Activity a, File f) throws Exception {
		View root = a.getWindow().getDecorView();
		// createBitmap rejects a zero size, so a view not yet laid out gives a 1x1 image.
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		root.draw(c);
		Dialog d = showingDialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			c.save();
			// The dialog is centred; one larger than the window gets a negative offset and is
			// cropped.
			c.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
			c.restore();
		}
		// f must have a parent directory; the result of mkdirs is not checked.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
