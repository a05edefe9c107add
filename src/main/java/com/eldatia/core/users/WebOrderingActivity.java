package com.eldatia.core.users;

import android.app.Activity;

/**
 * The subscription ordering page.
 */
public class WebOrderingActivity extends Activity {
}
