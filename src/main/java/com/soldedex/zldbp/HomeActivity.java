/*
 * Shows a paged list of Funny rows read from a SQLite file. In favorite mode it shows the rows
 * flagged fav; otherwise it shows rows filtered by the type chosen in the action bar's drop-down
 * list. Each load runs a query on a worker thread, which leaves an open cursor in a shared field
 * and posts a message. The handler then copies the rows into the adapter's list on the main thread
 * and closes the cursor and the database. The loadingMore flag allows one query at a time, the
 * reload flag discards a query overtaken by a type change, and scrolling to the end starts the
 * next page.
 */
package com.soldedex.zldbp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.androidquery.AQuery;
import com.leo.adapter.FunnyAdapter;
import com.leo.model.Funny;
import com.leo.util.Misc;
import com.leo.util.RandomGen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class HomeActivity extends AppActivity implements AbsListView.OnScrollListener,
		ActionBar.OnNavigationListener {
	public static final String TAG = "HOME ";
	private FunnyAdapter adapter;
	/**
	 * True from the moment a worker thread is started until showData has consumed its cursor;
	 * loadIdiom refuses to start another query while it is set.
	 */
	public boolean loadingMore = false;
	public View footerView = null;
	public ListView lv;

	/**
	 * Kept up to date by onScroll: the index just past the last visible row and the list's total
	 * count, footer included.
	 */
	int homeLastInScreen = 0;
	int homeFirstVisibleItem = 0;
	int homeTotalItemCount = 0;
	MyHandler myHandler = new MyHandler();
	private boolean fav;
	/**
	 * Written by the worker thread and read by showData on the main thread; it holds one page's
	 * result until showData closes it.
	 */
	private Cursor c;
	private Calendar cal;
	SQLiteDatabase db;
	SimpleDateFormat formatter;
	protected Intent intent;
	private String mLocations[];

	private boolean listRadom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			fav = bundle.getBoolean("fav", false);
		}

		// When true, pages outside favorite mode are drawn as random id sets instead of
		// consecutive offsets; the default is true.
		listRadom = perferences.getBoolean("list_radom", true);
		lv = (ListView) this.findViewById(R.id.lv);
		// 添加footerView
		footerView = ((LayoutInflater) HomeActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.listfooter, null, false);
		footerView.setTag(R.string.temp_tag, null);
		// The footer stays while more pages may exist and is removed once a page comes back short
		// or empty.
		lv.addFooterView(footerView);
		adapter = new FunnyAdapter(HomeActivity.this, data);
		lv.setAdapter(adapter);
		lv.setOnScrollListener(this);
		cal = Calendar.getInstance();
		aq = new AQuery(this);
		// Favorite mode gets no drop-down list, so listType stays 0 and only the fav query runs.
		if (fav) {
			getSupportActionBar().setSubtitle(getText(R.string.favorite));
		} else {
			formatter = new SimpleDateFormat("yyyy-MM-dd");
			getSupportActionBar().setSubtitle(formatter.format(cal.getTime()));

			mLocations = getResources().getStringArray(R.array.locations);
			ArrayAdapter<CharSequence> list = ArrayAdapter
					.createFromResource(
							getSupportActionBar().getThemedContext(),
							R.array.locations,
							R.layout.sherlock_spinner_item);
			list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_LIST);
			// Choosing an entry calls onNavigationItemSelected, whose position becomes listType:
			// 0, 1 or 2.
			getSupportActionBar().setListNavigationCallbacks(list, this);
		}
		loadIdiom();
		// The hint toast shows only once: the stored value defaults to 1 and is set to 0 right
		// after.
		int first = perferences.getInt("home.first", 1);
		if (first == 1) {
			Misc.showToast("点击谜语进入详细\n点击答案显示谜底");
			SharedPreferences.Editor mEditor = perferences.edit();
			mEditor.putInt("home.first", 0);
			mEditor.commit();
		}
		initAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Favorite mode gets no menu; item ids 2 to 5 here are the ones matched in
		// onOptionsItemSelected.
		if (!fav) {
			SubMenu subMenu = menu.addSubMenu(getText(R.string.menu));
			subMenu
					.setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_light);
			subMenu.add(0, 2, 0, getText(R.string.search));
			subMenu.add(0, 3, 0, getText(R.string.favorite));
			subMenu.add(0, 4, 0, getText(R.string.setting));
			subMenu.add(0, 5, 0, getText(R.string.about));
			// Keeps the overflow submenu in the action bar.
			subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			this.intent = new Intent(this, SearchActivity.class);
			startActivity(this.intent);
			overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
			break;
		case 3:
			// Opens a second instance of this activity in favorite mode rather than switching the
			// current list.
			this.intent = new Intent(this, HomeActivity.class);
			this.intent.putExtra("fav", true);
			startActivity(this.intent);
			overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
			break;
		case 4:
			this.intent = new Intent(this, SettingActivity.class);
			startActivity(this.intent);
			overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
			break;
		case 5:
			showAbout();
			break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}

	/**
	 * Resets to page 1 with a fresh adapter over the emptied list. If a query is in flight,
	 * loadingMore is still true, so reload records that its result must be dropped; loadIdiom then
	 * does nothing, and showData restarts the load when the old query arrives.
	 */
	public void load() {
		data.clear();
		adapter = new FunnyAdapter(this, data);
		lv.setAdapter(adapter);
		page = 1;
		reload = loadingMore;
		loadIdiom();
	}

	private void showAbout() {
		String versionName = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// If the lookup fails, the dialog shows an empty version string.
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("关于")
				.setMessage(
						getText(R.string.app_name)
								+ "\n版本：" + versionName
						)
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		alertDialog.show();
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// homeLastInScreen equals the total only when the last row is on screen, which is the
		// footer while it exists. For example, with first 15, 6 visible and 21 items, 15+6 is 21,
		// so the next page loads.
		if (homeLastInScreen == homeTotalItemCount && !loadingMore) {
			// 相加等于总数，即是滑到底部，加载更多
			loadIdiom();
		}
	}

	private void loadIdiom() {
		// The flag is set on the main thread before the thread starts, so a second call made
		// before showData clears it is ignored.
		if (!loadingMore) {
			loadingMore = true;
			Log.i(HomeActivity.TAG, "HOME Start loadIdiom");
			new Thread(new MyThread()).start();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		homeLastInScreen = firstVisibleItem + visibleItemCount;
		homeTotalItemCount = totalItemCount;
		homeFirstVisibleItem = firstVisibleItem;
	}

	/**
	 * Runs off the main thread and only builds and runs the query, using page, fav, listType and
	 * listRadom as they are at that moment.
	 */
	class MyThread implements Runnable {
		public void run() {
			Message msg = new Message();
			// Row offset of the current page: page 3 with a page size of 20 gives start 40.
			int start = (page - 1) * AppConfig.pageSize;
			db = SQLiteDatabase.openOrCreateDatabase(AppConfig.dbfile, null);
			String sql = null;
			String[] params = null;

			if (fav) {
				sql = "SELECT * FROM funny WHERE fav=1 LIMIT ?,?";
				params = new String[] {
						String.valueOf(start),
						String.valueOf(AppConfig.pageSize) };
			} else {
				// Random mode asks RandomGen for pageSize distinct ids in the range for the
				// current type and selects them with an IN list, so page plays no part in which
				// rows come back.
				if (listRadom) {
					HashSet<Integer> set = new HashSet<Integer>();
					RandomGen rg = new RandomGen(AppConfig.pageSize);
					int rdbegin = 0;
					int rdend = 0;
					// Type 1 draws ids from 1 to 14032, type 2 from 14033 to the total, and type 0
					// across all records.
					switch (listType) {
					case 0:
						rdbegin = 1;
						rdend = AppConfig.totalRecord;
						break;
					case 1:
						rdbegin = 1;
						rdend = 14032;
						break;
					case 2:
						rdbegin = 14033;
						rdend = AppConfig.totalRecord;
						break;
					}
					rg.genRadoms(rdbegin, rdend, AppConfig.pageSize, set);
					Iterator<Integer> it = set.iterator();
					String in = "";
					while (it.hasNext()) {
						in = in + it.next().toString() + ",";
					}
					in = in.substring(0, in.length() - 1);
					Log.i(HomeActivity.TAG, "HOME listType " + listType);
					switch (listType) {
					case 0:
						// Cases 1 and 2 add a type filter on top of the id list, so fewer than
						// pageSize rows can come back.
						sql = "SELECT * FROM funny WHERE id IN (" + in + ")";
						break;
					case 1:
						sql = "SELECT * FROM funny WHERE type=1 AND id IN (" + in + ")";
						break;
					case 2:
						sql = "SELECT * FROM funny WHERE type=2 AND id IN (" + in + ")";
						break;
					}
				} else {
					Log.i(HomeActivity.TAG, "HOME listType " + listType);
					switch (listType) {
					case 0:
						sql = "SELECT * FROM funny LIMIT ?,?";
						break;
					case 1:
						sql = "SELECT * FROM funny WHERE type=1 LIMIT ?,?";
						break;
					case 2:
						sql = "SELECT * FROM funny WHERE type=2 LIMIT ?,?";
						break;
					}
					params = new String[] {
							String.valueOf(start),
							String.valueOf(AppConfig.pageSize) };
				}
			}
			// params stays null in random mode, where the ids are already in the SQL text.
			c = db.rawQuery(sql, params);
			msg.what = 1;
			// page advances in every mode, even when the random query does not use it.
			page++;
			// myHandler was created with the activity on the main thread, so showData runs there.
			HomeActivity.this.myHandler.sendMessage(msg);
		}
	}

	private void showData() {
		// load() ran while this query was in flight: drop its rows and load the new first page.
		if (reload) {
			c.close();
			db.close();
			reload = false;
			loadingMore = false;
			page = 1;
			loadIdiom();
			return;
		}
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				// Columns are read by position: id, question, key, type, then fav as an int.
				Funny x = new Funny();
				x.id = c.getString(0);
				x.question = c.getString(1);
				x.key = c.getString(2);
				x.type = c.getString(3);
				x.fav = c.getInt(4);
				data.add(x);
			}
			// A page shorter than pageSize is taken as the last one, and the footer is removed.
			if (c.getCount() < AppConfig.pageSize) {
				lv.removeFooterView(footerView);
			}
		} else {
			lv.removeFooterView(footerView);
		}
		c.close();
		db.close();
		// Cleared only after the cursor and database are closed, so the next load can reuse c and
		// db.
		loadingMore = false;
		adapter.notifyDataSetChanged();
	}

	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showData();
				break;
			}
		}
	}

	private int page = 1;
	private ArrayList<Funny> data = new ArrayList<Funny>();

	private int listType = 0;
	private boolean reload = false;

	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Position 0, 1 or 2 selects all rows, type 1 or type 2 in MyThread's queries.
		listType = itemPosition;
		load();
		return true;
	}

	private long mLastBackTime = 0;
	/**
	 * Window in milliseconds within which a second back press is let through.
	 */
	private long TIME_DIFF = 2000;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Outside favorite mode, the first back press only shows a toast. A second press within
		// TIME_DIFF passes to the superclass; for example, presses at 10000 and 11500 ms differ by
		// 1500, under 2000, so the second one goes through.
		if (keyCode == KeyEvent.KEYCODE_BACK && !fav) {
			long now = new Date().getTime();
			if (now - mLastBackTime < TIME_DIFF) {
				Log.d(HomeActivity.TAG, "back, finish");
				return super.onKeyDown(keyCode, event);
			} else {
				Log.d(HomeActivity.TAG, "after 2s, toast");
				mLastBackTime = now;
				Toast.makeText(this, "再点一次将退出程序", 2000).show();
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}
}
