/*
 * Searches the same SQLite table by keyword and shows the matches in a paged list, showing a
 * random page before the first search. A button press, an editor action or a keyword passed in the
 * intent runs searchClicked, which resets the list and starts a query on a worker thread. That
 * thread leaves a cursor in a shared field and posts a message, and the handler copies the rows
 * into the adapter's list on the main thread. The loadingMore, more and reload flags keep one
 * query at a time, stop paging after the last page and discard a query overtaken by a new search.
 */
package com.soldedex.zldbp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.leo.adapter.FunnyAdapter;
import com.leo.model.Funny;
import com.leo.util.Misc;
import com.leo.util.RandomGen;
import com.leo.widget.PopupSpinner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SearchActivity extends AppActivity implements AbsListView.OnScrollListener {

	private static final String TAG = "SEARCH ";
	private FunnyAdapter adapter;
	public boolean loadingMore = false;
	/**
	 * Goes false after a short page, which stops further scroll loads until the next search.
	 */
	public boolean more = true;
	public View footerView = null;
	public ListView lv;

	int homeLastInScreen = 0;
	int homeFirstVisibleItem = 0;
	int homeTotalItemCount = 0;
	MyHandler myHandler = new MyHandler();
	private int page = 1;
	private Funny idiom;
	private Cursor c;
	SQLiteDatabase db;
	private EditText et_key;
	private TextView tvSearchType;
	/**
	 * Labels shown by the popup spinner; the worker compares the text view's current label with
	 * them to pick the match mode.
	 */
	private String[] searchType = { "全部", "首字", "尾字" };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		aq = new AQuery(this);
		// AQuery binds the button to searchClicked by method name, so that method must stay public
		// and take a View.
		this.aq.id(R.id.btn_search).clicked(this,
				"searchClicked");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(getText(R.string.search));

		Bundle bundle = getIntent().getExtras();
		tvSearchType = ((TextView) this.findViewById(R.id.tv_type));
		new PopupSpinner(this, tvSearchType, searchType);
		lv = (ListView) this.findViewById(R.id.lv);
		// 添加footerView
		footerView = ((LayoutInflater) SearchActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.listfooter, null, false);
		footerView.setTag(R.string.temp_tag, null);
		lv.addFooterView(footerView);
		adapter = new FunnyAdapter(SearchActivity.this, data);
		lv.setAdapter(adapter);
		lv.setOnScrollListener(this);
		// Loads one random page before any search, since sFlag is still false.
		loadIdiom();
		this.et_key = ((EditText) findViewById(R.id.et_key));

		et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any editor action triggers the same click; returning false lets the editor's
				// default handling run as well.
				aq.id(R.id.btn_search).click();
				return false;
			}
		});
		// When extras are present, the key extra is searched at once and the view with id top is
		// hidden, leaving only the results.
		if (bundle != null) {
			String keyword = bundle.getString("key");
			et_key.setText(keyword);
			aq.id(R.id.btn_search).click();
			aq.id(R.id.top).getView().setVisibility(View.GONE);
			getSupportActionBar().setSubtitle(keyword);
		}
		initAd();
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Unlike the home list, this also requires more, so scrolling after a short page starts no
		// further queries.
		if (homeLastInScreen == homeTotalItemCount && !loadingMore && more) {
			// 相加等于总数，即是滑到底部，加载更多
			loadIdiom();
		}
	}

	private void loadIdiom() {
		if (!loadingMore) {
			loadingMore = true;
			new Thread(new MyThread()).start();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		homeLastInScreen = firstVisibleItem + visibleItemCount;
		homeTotalItemCount = totalItemCount;
		homeFirstVisibleItem = firstVisibleItem;
	}

	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A search started while this load ran: drop its rows and load the search's first page.
				if (reload) {
					c.close();
					db.close();
					reload = false;
					loadingMore = false;
					page = 1;
					loadIdiom();
					break;
				}
				if (c.getCount() > 0) {
					while (c.moveToNext()) {
						Funny x = new Funny();
						x.id = c.getString(0);
						x.question = c.getString(1);
						x.key = c.getString(2);
						x.type = c.getString(3);
						x.fav = c.getInt(4);
						data.add(x);
					}
					if (c.getCount() < AppConfig.pageSize) {
						lv.removeFooterView(footerView);
						more = false;
					}
				} else {
					lv.removeFooterView(footerView);
					more = false;
				}
				c.close();
				db.close();
				loadingMore = false;
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	private ArrayList<Funny> data = new ArrayList<Funny>();
	/**
	 * Stays false until the first non-empty search; while false, each load shows random rows
	 * instead of matches.
	 */
	private boolean sFlag = false;
	/**
	 * Set by searchClicked while a query is still running, so the handler drops that query's
	 * result and loads again.
	 */
	private boolean reload = false;
	/**
	 * Last keyword taken from the text box; the worker builds its LIKE pattern from it.
	 */
	private String key = null;

	class MyThread implements Runnable {
		public void run() {
			Message msg = new Message();
			int start = (page - 1) * AppConfig.pageSize;
			// Opened anew for each load and closed by the handler after the rows are copied.
			db = SQLiteDatabase.openOrCreateDatabase(AppConfig.dbfile, null);
			Log.i(TAG, "SEARCH " + page);
			String sql = "SELECT * FROM funny WHERE key LIKE ";
			String type = tvSearchType.getText().toString();

			// The random branch leaves page unchanged, so the first real search starts at offset
			// 0.
			if (!sFlag) {
				HashSet<Integer> set = new HashSet<Integer>();
				RandomGen rg = new RandomGen(AppConfig.pageSize);
				rg.genRadoms(1, AppConfig.totalRecord, AppConfig.pageSize, set);
				Iterator<Integer> it = set.iterator();
				String in = "";
				while (it.hasNext()) {
					in = in + it.next().toString() + ",";
				}
				in = in.substring(0, in.length() - 1);
				c = db.rawQuery("SELECT * FROM funny WHERE id IN (" + in + ")",
						null);
			} else {
				// the keyword is bound as a parameter, the wildcards depend on the search type
				String pattern;
				// Both the key and question columns are matched with the same pattern. With key
				// ab, the first label gives %ab%, the second gives ab%, and any other label gives
				// %ab.
				if (type.equals(searchType[0])) {
					sql = sql + "? OR question LIKE ? limit ?,?";
					pattern = "%" + key + "%";
				} else if (type.equals(searchType[1])) {
					sql = sql + "? OR question LIKE ? limit ?,?";
					pattern = key + "%";
				} else {
					sql = sql + "? OR question LIKE ? limit ?,?";
					pattern = "%" + key;
				}
				c = db.rawQuery(
						sql,
						new String[] {
								pattern,
								pattern,
								String.valueOf(start),
								String.valueOf(AppConfig.pageSize) });
				// page advances only for keyword searches; page 2 with a page size of 20 skips 20
				// rows next time.
				page++;
			}
			msg.what = 1;
			myHandler.sendMessage(msg);
		}
	}

	public void searchClicked(View view) {
		key = this.et_key.getText().toString();
		// An empty box only shows a toast and leaves the list and flags as they are.
		if (key.length() > 0) {
			Log.i(TAG, "SEARCH " + key);
			sFlag = true;
			page = 1;
			more = true;
			data.clear();
			adapter = new FunnyAdapter(SearchActivity.this, data);
			// Puts the footer back if an earlier short page removed it, before the new adapter is
			// set.
			if (lv.getFooterViewsCount() == 0) {
				lv.addFooterView(footerView);
			}
			lv.setAdapter(adapter);
			// If the previous query is still running, loadIdiom below does nothing, and the
			// handler restarts the load for this search when that query returns.
			reload = loadingMore;
			loadIdiom();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);

		} else {
			Misc.showToast("请输入关键字!");
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up button simply closes this screen.
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
}
