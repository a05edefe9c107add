package com.eldatia.core;

import android.content.Intent;

/**
 * Routes activity results to the handlers registered for their request codes.
 */
public class ActivityResultRouter {
	public void handleResult(int requestCode, int resultCode, Intent data) {
		// SKEL
	}
}
