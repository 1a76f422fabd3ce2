/*
 * Loads the web app at its launch URL, then starts RegistrationIntentService, so push registration
 * is requested on each creation of this activity.
 */
package com.velvavia.WhosResponding;

import android.content.Intent;
import android.os.Bundle;

import com.velvavia.VirtualPager.RegistrationIntentService;

import org.apache.cordova.CordovaActivity;

public class VirtualPagerActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
		startService(new Intent(this, RegistrationIntentService.class));
	}
}
