/*
 * Robolectric tests that drive each screen as a user would, starting from Splash on a fresh
 * install. The app's worker threads are awaited through the main looper. idleUntil polls a
 * condition, idling the looper between checks. queued waits for a worker's message without
 * delivering it, so a test can act while a page is still pending. launch chains Splash into
 * HomeActivity through next and open, and rows, scrollToEnd and menu then read the list, fake a
 * scroll to the end and pick action bar items. Several checks read AppActivity.perferences and
 * AppConfig.dbfile, which the activities set in their onCreate.
 */
package com.soldedex.zldbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.model.Funny;
import com.leo.util.DB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** One test a job, each started as a user starts it, on the data that Splash unzips. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	@Before
	public void touchMode() {
		// Puts the instrumentation in touch mode before every test, as on a device driven by taps.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	/** Waits for the worker threads and delivers their messages. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Each round checks done first, then sleeps 10 ms and runs the main looper's queued
		// messages. The assertion fails the test after 500 rounds, about five seconds of sleep.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(i < 500);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until a worker's result is queued for the UI thread, without delivering it. */
	static void queued() throws InterruptedException {
		// isIdle is true while nothing is queued, so the loop ends as soon as a worker posts to
		// the main looper. The looper is not idled here, so that message stays undelivered. This
		// also fails after 500 sleeps of 10 ms.
		for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			assertTrue(i < 500);
			Thread.sleep(10);
		}
	}

	static List<Funny> rows(ListView lv) {
		List<Funny> rows = new ArrayList<Funny>();
		for (int i = 0; i < lv.getCount(); i++) {
			// Keeps only Funny items, skipping any position whose item is something else, such as
			// a footer.
			if (lv.getItemAtPosition(i) instanceof Funny) {
				rows.add((Funny) lv.getItemAtPosition(i));
			}
		}
		return rows;
	}

	static Intent next(Activity activity) throws InterruptedException {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the lambda stores it in a
		// one-element array instead of reading it twice.
		idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A fresh install: Splash unzips the data and hands on to Home, whose first page is waited for. */
	static HomeActivity launch() throws InterruptedException {
		// Sets up Splash, waits for the intent it starts, then builds HomeActivity from that
		// intent.
		return open(HomeActivity.class, next(Robolectric.buildActivity(Splash.class).setup().get()));
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Home loads its first page off the UI thread, so open waits until loadingMore clears.
		// Other screens are returned at once.
		if (activity instanceof HomeActivity) {
			idleUntil(() -> !((HomeActivity) activity).loadingMore);
		}
		return activity;
	}

	/** Waits until the list's adapter shows the rows that a search or a scroll loads. */
	static void awaitRows(ListView lv) throws InterruptedException {
		boolean[] shown = { false };
		// A fresh observer only sees changes delivered after it is registered. The call must
		// therefore come before the awaited change reaches the UI thread; if the change was
		// already delivered, the wait fails after 500 rounds.
		lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				shown[0] = true;
			}
		});
		idleUntil(() -> shown[0]);
	}

	/** Shows the footer as a scroll to the end does, then ends the scroll. */
	static void scrollToEnd(ListView lv, AbsListView.OnScrollListener listener) {
		// With first visible 0 and visible count equal to the total count, every row counts as
		// shown, the footer included. The idle state follows, as at the end of a real scroll.
		listener.onScroll(lv, 0, lv.getCount(), lv.getCount());
		listener.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static boolean menu(Activity activity, int id) {
		// Performs the item with this id in the first ActionMenuView of the window. It returns
		// false when no item has that id and throws a NullPointerException when find returns null.
		return find(activity.getWindow().getDecorView()).getMenu().performIdentifierAction(id, 0);
	}

	/**
	 * Depth-first search of the view tree. Returns the first ActionMenuView met, or null if there
	 * is none.
	 */
	static ActionMenuView find(View view) {
		if (view instanceof ActionMenuView) {
			return (ActionMenuView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void launchUnzipsOnceThenOpensHome() throws Exception {
		// The data can't be written: Splash says so, closes, and unzips again on the next launch.
		File blocked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "funny.db");
		// A directory at the database path makes the unzip's write fail.
		assertTrue(blocked.mkdirs());
		Splash failed = Robolectric.buildActivity(Splash.class).setup().get();
		// Waits for the failed Splash to finish before checking its toast.
		idleUntil(failed::isFinishing);
		assertEquals("初始化数据失败，请重试!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(failed).getNextStartedActivity());
		// Read with default 1, the flag still gives 1, so the failed run is not recorded as done.
		assertEquals(1, AppActivity.perferences.getInt("first", 1));
		assertTrue(blocked.delete());

		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals("正在为第一次使用初始化数据...",
				((TextView) splash.findViewById(R.id.tv_init)).getText().toString());
		assertEquals(HomeActivity.class.getName(), next(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// After a successful unzip the flag is 0, and the database file is non-empty.
		assertEquals(0, AppActivity.perferences.getInt("first", 1));
		assertTrue(new File(AppConfig.dbfile).length() > 0);

		Splash again = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(HomeActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void homeShowsRandomPagesAndHintOnce() throws Exception {
		HomeActivity home = launch();
		List<Funny> page = rows(home.lv);
		// The first page holds exactly pageSize rows, each with an id no higher than totalRecord.
		assertEquals(AppConfig.pageSize, page.size());
		for (Funny f : page) {
			assertTrue(Integer.parseInt(f.id) <= AppConfig.totalRecord);
		}
		assertEquals("点击谜语进入详细\n点击答案显示谜底", ShadowToast.getTextOfLatestToast());

		scrollToEnd(home.lv, home);
		// The scroll starts a load, and once loadingMore clears a second page has been appended: 2
		// × 20 = 40 rows.
		idleUntil(() -> !home.loadingMore);
		assertEquals(2 * AppConfig.pageSize, rows(home.lv).size());

		ShadowToast.reset();
		open(HomeActivity.class, new Intent());
		// A second Home shows no toast, so the hint appears only on the first one.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void categoryReloadsWithItsType() throws Exception {
		HomeActivity home = launch();
		// Picking navigation item 2 reloads the list, and every row of the new page has type "2".
		home.getSupportActionBar().setSelectedNavigationItem(2);
		idleUntil(() -> !home.loadingMore);
		List<Funny> page = rows(home.lv);
		assertEquals(AppConfig.pageSize, page.size());
		for (Funny f : page) {
			assertEquals("2", f.type);
		}
		home.getSupportActionBar().setSelectedNavigationItem(1);
		idleUntil(() -> !home.loadingMore);
		for (Funny f : rows(home.lv)) {
			assertEquals("1", f.type);
		}
		// Picked while the next page of type 1 waits for the UI thread.
		scrollToEnd(home.lv, home);
		queued();
		// The type-1 page is still queued when type 2 is picked.
		home.onNavigationItemSelected(2, 2);
		idleUntil(() -> !home.loadingMore);
		// One page, all of type 2: the late type-1 page was not appended to the new list.
		assertEquals(AppConfig.pageSize, rows(home.lv).size());
		for (Funny f : rows(home.lv)) {
			assertEquals("2", f.type);
		}
	}

	@Test
	public void overflowMenuOpensEachScreen() throws Exception {
		HomeActivity home = launch();
		// Ids 2 to 5 open search, favorites, settings and the about dialog, in that order.
		assertTrue(menu(home, 2));
		assertEquals(SearchActivity.class.getName(), next(home).getComponent().getClassName());
		menu(home, 3);
		Intent fav = next(home);
		assertEquals(HomeActivity.class.getName(), fav.getComponent().getClassName());
		// Favorites open as another HomeActivity with the "fav" extra set to true.
		assertTrue(fav.getBooleanExtra("fav", false));
		menu(home, 4);
		assertEquals(SettingActivity.class.getName(), next(home).getComponent().getClassName());
		menu(home, 5);
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("谜语大全\n版本：1.12", about.getMessage().toString());
	}

	@Test
	public void favoritesListOnlyFavRowsPaged() throws Exception {
		launch();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.dbfile, null, 0);
		// 25 favorites make one full page of 20 and a short page of 5.
		db.execSQL("UPDATE funny SET fav=1 WHERE id BETWEEN 101 AND 125");
		db.close();
		HomeActivity favs = open(HomeActivity.class, new Intent().putExtra("fav", true));
		assertEquals(favs.getText(R.string.favorite), favs.getSupportActionBar().getSubtitle());
		assertEquals(AppConfig.pageSize, rows(favs.lv).size());
		scrollToEnd(favs.lv, favs);
		idleUntil(() -> !favs.loadingMore);
		assertEquals(25, rows(favs.lv).size());
		// After the short page the footer is gone, so no further load can be started.
		assertEquals(0, favs.lv.getFooterViewsCount());
	}

	@Test
	public void rowShowsAnswerOnTapTogglesStarAndOpensDetail() throws Exception {
		HomeActivity home = launch();
		Funny first = rows(home.lv).get(0);
		View row = home.lv.getChildAt(0);
		TextView answer = row.findViewById(R.id.answer);
		// Before a tap the answer view shows the placeholder string, not the key.
		assertEquals(home.getString(R.string.answer), answer.getText().toString());
		answer.performClick();
		assertEquals(first.key, answer.getText().toString());

		// Tapping ll_fav writes fav=1 for that id, toasts and switches the star to the fav
		// drawable.
		row.findViewById(R.id.ll_fav).performClick();
		assertEquals("操作成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.fav,
				shadowOf(((ImageView) row.findViewById(R.id.img_fav)).getDrawable())
						.getCreatedFromResId());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.dbfile, null, 0);
		assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT fav FROM funny WHERE id=?", new String[] { first.id }));
		db.close();

		// Tapping the row body starts DetailActivity with the row's id as a string extra.
		row.findViewById(R.id.item).performClick();
		Intent detail = next(home);
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first.id, detail.getStringExtra("id"));
	}

	@Test
	public void detailShowsRiddleAndAnswerSearches() throws Exception {
		HomeActivity home = launch();
		Funny first = rows(home.lv).get(0);
		home.lv.getChildAt(0).findViewById(R.id.item).performClick();
		// The detail screen is built from the very intent that Home started.
		DetailActivity detail = open(DetailActivity.class, next(home));
		TextView answer = (TextView) detail.findViewById(R.id.answer);
		assertEquals(first.question, ((TextView) detail.findViewById(R.id.question)).getText().toString());
		assertEquals(first.key, answer.getText().toString());

		answer.performClick();
		SearchActivity search = open(SearchActivity.class, next(detail));
		// Search loads in the background, so the test waits for its first rows.
		idleUntil(() -> !rows(search.lv).isEmpty());
		for (Funny f : rows(search.lv)) {
			assertTrue(f.key.contains(first.key));
		}
		// When opened with a key, the top bar is hidden and the key becomes the subtitle.
		assertEquals(View.GONE, search.findViewById(R.id.top).getVisibility());
		assertEquals(first.key, search.getSupportActionBar().getSubtitle());
	}

	@Test
	public void searchShowsRandomRowsThenPagesKeywordMatches() throws Exception {
		HomeActivity home = launch();
		menu(home, 2);
		SearchActivity search = open(SearchActivity.class, next(home));
		// With no keyword yet, the search screen first fills one page of random rows.
		idleUntil(() -> rows(search.lv).size() == AppConfig.pageSize);
		TextView key = (TextView) search.findViewById(R.id.et_key);
		key.setText("谜底1");
		// Delivers the text change before the scroll.
		shadowOf(Looper.getMainLooper()).idle();
		// Searched, and then scrolled again, while a page waits for the UI thread.
		scrollToEnd(search.lv, search);
		queued();
		// The search is started while the scroll's page is still queued. That stale page must not
		// be added to the new results.
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		awaitRows(search.lv);
		scrollToEnd(search.lv, search);
		queued();
		// A second scroll while the previous page is still queued must not start another load.
		scrollToEnd(search.lv, search);
		awaitRows(search.lv);
		// The pause and idle give any extra page time to arrive, so the count of 40 proves only
		// one page followed the first.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2 * AppConfig.pageSize, rows(search.lv).size());
		// the 40th match in id order: 1, 10 to 19, then 100 to 128
		assertEquals("128", rows(search.lv).get(2 * AppConfig.pageSize - 1).id);
		for (Funny f : rows(search.lv)) {
			assertTrue(f.key.contains("谜底1"));
		}
		View up = search.getWindow().getDecorView().findViewById(android.R.id.home);
		((View) up.getParent().getParent()).performClick();
		assertTrue(search.isFinishing());
	}

	@Test
	public void settingsChangeHomeList() throws Exception {
		HomeActivity home = launch();
		menu(home, 4);
		SettingActivity setting = open(SettingActivity.class, next(home));
		ListView prefs = setting.getListView();
		prefs.performItemClick(prefs.getChildAt(0), 0, 0);
		// Clicking both check boxes flips the two stored preferences that the next Home reads.
		prefs.performItemClick(prefs.getChildAt(1), 1, 1);

		HomeActivity again = open(HomeActivity.class, new Intent());
		List<Funny> page = rows(again.lv);
		assertEquals("1", page.get(0).id);
		// With both settings changed, the page lists ids 1 to 20 in order and shows answers
		// without a tap.
		assertEquals(String.valueOf(AppConfig.pageSize), page.get(AppConfig.pageSize - 1).id);
		TextView answer = again.lv.getChildAt(0).findViewById(R.id.answer);
		assertEquals(page.get(0).key, answer.getText().toString());
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() throws Exception {
		HomeActivity home = launch();
		// A back press is a down and an up event. The first press only toasts, and a second one
		// right after finishes Home.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("再点一次将退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}

	@Test
	public void dbHelperCreatesTablesAndPages() {
		DB db = new DB(RuntimeEnvironment.getApplication());
		// A freshly created helper already holds 5 rows in cache.
		assertEquals(5, db.getCount("cache"));
		for (int i = 0; i < 3; i++) {
			ContentValues cv = new ContentValues();
			cv.put("title", "t" + i);
			db.insert("picture", cv);
		}
		assertEquals(3, db.getCount("picture"));
		// With arguments 1 and 5 over three rows, two rows come back starting at t1, so the first
		// argument skips rows.
		Cursor c = db.getAll("SELECT title FROM picture ORDER BY id", 1, 5);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("t1", c.getString(0));
		c.close();
		db.close();
	}
}
