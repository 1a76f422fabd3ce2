/*
 * Tracks whether the Cordova plugin host is running: pluginInitialize sets a static flag,
 * onDestroy clears it, and appIsStarted lets other classes read it without holding a plugin
 * instance.
 */
package com.velvavia.VirtualPager;

import android.content.Intent;

import org.apache.cordova.CordovaPlugin;

public class VirtualPager extends CordovaPlugin {

	private static boolean appStarted;
	private static Intent pushIntent;

	public static boolean appIsStarted() {
		return appStarted;
	}

	public static void setPushIntent(Intent intent) {
		pushIntent = intent;
	}

	@Override
	public void pluginInitialize() {
		appStarted = true;
	}

	@Override
	public void onDestroy() {
		appStarted = false;
	}
}
