package com.crittercism.app;

import android.content.Context;

/**
 * Stand-in for the Crittercism crash reporter: init is accepted and nothing is reported
 * anywhere.
 */
public final class Crittercism {

	private Crittercism() {
	}

	public static void init(Context context, String appId) {
	}
}
