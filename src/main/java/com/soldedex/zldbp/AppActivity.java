package com.soldedex.zldbp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.leo.util.Misc;

import java.io.File;

/**
 * Base of the app's screens. initAd() is a stand-in: the ad service is not rebuilt, so it shows
 * nothing.
 */
public class AppActivity extends SherlockActivity {
	public static SharedPreferences perferences;
	protected AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		perferences = PreferenceManager.getDefaultSharedPreferences(this);
		AppConfig.dbfile = new File(getFilesDir(), "funny.db").getPath();
		Misc.context = getApplicationContext();
	}

	protected void initAd() {
	}
}
