/*
 * Loads one riddle's question and answer from the database file by the "id" extra and shows them.
 * Tapping the answer opens SearchActivity with that answer as the "key" extra.
 */
package com.soldedex.zldbp;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;

/**
 * Shows the riddle whose id comes in the "id" extra. Tapping the answer searches for it.
 */
public class DetailActivity extends AppActivity {
	private String key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		aq = new AQuery(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The database is opened and closed inside onCreate, so no handle is held while the screen
		// is open.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AppConfig.dbfile, null);
		Cursor c = db.rawQuery("SELECT question, key FROM funny WHERE id=?",
				new String[] { getIntent().getStringExtra("id") });
		// If no row has this id, key stays null and both views keep their layout text.
		if (c.moveToFirst()) {
			key = c.getString(1);
			aq.id(R.id.question).text(c.getString(0));
			aq.id(R.id.answer).text(key);
		}
		c.close();
		db.close();
		// 点击答案，搜索含有这个答案的谜语
		aq.id(R.id.answer).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetailActivity.this, SearchActivity.class);
				intent.putExtra("key", key);
				startActivity(intent);
				overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
			}
		});
		initAd();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item, so no selection falls through to the default handling.
		return true;
	}
}
