/*
 * On a token refresh, starts RegistrationIntentService with no action, which fetches, saves and
 * broadcasts a new token.
 */
package com.velvavia.VirtualPager;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class VPInstanceIDListenerService extends InstanceIDListenerService {

	@Override
	public void onTokenRefresh() {
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
	}
}
