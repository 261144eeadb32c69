/*
 * Shows short toasts through a static Context that AppActivity.onCreate sets first.
 */
package com.leo.util;

import android.content.Context;
import android.widget.Toast;

public class Misc {
	public static Context context;

	public static void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
