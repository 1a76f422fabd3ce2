/*
 * Checks the launcher path: the package's launch intent must name VirtualPagerActivity, and
 * setting that activity up must load the local index page, queue a start of
 * RegistrationIntentService and set VirtualPager's started flag. Destroying the activity must
 * clear that flag again.
 */
package com.velvavia.WhosResponding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.velvavia.VirtualPager.RegistrationIntentService;
import com.velvavia.VirtualPager.VirtualPager;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VirtualPagerActivityTest {

	@Test
	public void launcherStartsTheAppAndItsPushRegistration() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(VirtualPagerActivity.class.getName(), launch.getComponent().getClassName());

		ActivityController<VirtualPagerActivity> controller = Robolectric.buildActivity(VirtualPagerActivity.class, launch).setup();
		CordovaWebView appView = ReflectionHelpers.getField(controller.get(), "appView");
		// The WebView shadow's last loaded URL shows the launch URL the activity passed to
		// loadUrl.
		assertEquals("https://localhost/index.html", shadowOf((WebView) appView.getView()).getLastLoadedUrl());
		assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The flag is static and read with no plugin instance, so the same call checks it before
		// and after destroy.
		assertTrue(VirtualPager.appIsStarted());

		controller.pause().stop().destroy();
		assertFalse(VirtualPager.appIsStarted());
	}
}
