/*
 * Runs the app from its launcher entry and reports where it ends up: start brings up Backend,
 * grants permissions, launches Intro with a launcher intent, lets Host.follow move on through the
 * screens that get started, then saves a screenshot of the top screen and prints its class. main
 * runs the class through JUnitCore without a build tool, printing every failure's trace and
 * exiting 0 on success and 1 otherwise.
 */
package com.drarenor.smarton;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The app's start: Intro from the launcher intent, in Robolectric as its host, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(Start.class);
		r.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		backend.Backend.start();
		Host.grantPermissions();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), Intro.class);
		Activity top = Host.follow(Robolectric.buildActivity(Intro.class, launcher).setup().get(), 3000, 60000);
		// A relative path, so the image lands in target under the working directory.
		File png = new File("target/start.png");
		Host.screenshot(top, png);
		System.out.println("top activity: " + top.getClass().getName() + (Host.showingDialog() != null ? " (with a dialog)" : ""));
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
