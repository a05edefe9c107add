/*
 * Keeps one handler per request code and passes each activity result's result code and data to the
 * handler registered for its request code.
 */
package com.eldatia.core;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Routes activity results to the handlers registered for their request codes.
 */
public class ActivityResultRouter {
	public interface Handler {
		void onResult(int resultCode, Intent data);
	}

	private final SparseArray<Handler> handlers = new SparseArray<Handler>();

	public void register(int requestCode, Handler handler) {
		// A second handler for the same request code replaces the first.
		handlers.put(requestCode, handler);
	}

	public void handleResult(int requestCode, int resultCode, Intent data) {
		Handler handler = handlers.get(requestCode);
		// Results for codes with no handler are dropped.
		if (handler != null)
			handler.onResult(resultCode, data);
	}
}
