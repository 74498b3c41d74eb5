/*
 * Launches Intro as the home screen would, on a freshly reset backend with Intro's permissions
 * granted, and checks that its first dialog is an alert with a custom body and a "동의" positive
 * button.
 */
package com.drarenor.smarton;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
	@Test
	public void firstRunFromLauncherAsksMarketingConsent() {
		backend.Backend.start();
		backend.Backend.reset();
		Host.grantPermissions();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), Intro.class);
		Robolectric.buildActivity(Intro.class, launcher).setup();
		// Host.until idles the main looper in 50 ms steps while background work runs, failing
		// after 10 s without a dialog.
		assertTrue(Host.until(() -> Host.showingDialog() != null, 10000));
		// A non-AlertDialog here throws ClassCastException.
		AlertDialog d = (AlertDialog) Host.showingDialog();
		assertNotNull(d.findViewById(android.R.id.custom));
		assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("동의"));
	}
}
