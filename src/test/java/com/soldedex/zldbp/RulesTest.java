/*
 * Checks the rules that paging and search rest on: RandomGen draws distinct ids in range, and
 * search matches by type and stops after a short page. search() launches the app and opens
 * SearchActivity, waiting for its random first page. find() picks a match type from the popup,
 * enters a keyword, taps search and returns the row count once the adapter changes.
 */
package com.soldedex.zldbp;

import static com.soldedex.zldbp.JobsTest.idleUntil;
import static com.soldedex.zldbp.JobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leo.model.Funny;
import com.leo.util.RandomGen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

/** The rules that the list and search jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void randomGenDrawsDistinctIdsInRangeOrNoneWhenRangeIsTooSmall() {
		HashSet<Integer> set = new HashSet<Integer>();
		// 20 distinct ids from 14033 to 14100 (68 values) fill the set. All 5 of 1 to 5 can be
		// drawn, but 6 cannot, so that set stays empty.
		new RandomGen(20).genRadoms(14033, 14100, 20, set);
		assertEquals(20, set.size());
		for (int id : set) {
			assertTrue(id >= 14033 && id <= 14100);
		}
		set.clear();
		new RandomGen(5).genRadoms(1, 5, 5, set);
		assertEquals(5, set.size());
		set.clear();
		new RandomGen(6).genRadoms(1, 5, 6, set);
		assertTrue(set.isEmpty());
	}

	private SearchActivity search() throws Exception {
		JobsTest.launch();
		SearchActivity search = JobsTest.open(SearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
		idleUntil(() -> rows(search.lv).size() == AppConfig.pageSize);
		return search;
	}

	private int find(SearchActivity search, int type, String keyword) throws Exception {
		TextView tvType = (TextView) search.findViewById(R.id.tv_type);
		tvType.performClick();
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView();
		// The popup's children are the match types in index order, and the label takes the picked
		// one's text.
		popup.getChildAt(type).performClick();
		assertEquals(((TextView) popup.getChildAt(type)).getText(), tvType.getText());
		((TextView) search.findViewById(R.id.et_key)).setText(keyword);
		search.findViewById(R.id.btn_search).performClick();
		JobsTest.awaitRows(search.lv);
		return rows(search.lv).size();
	}

	@Test
	public void searchMatchesAnywhereAtStartOrAtEndAndStopsAfterShortPage() throws Exception {
		SearchActivity search = search();
		// 1403, 11403 and 14030 to 14039 hold 1403
		assertEquals(12, find(search, 0, "1403"));
		// 12 rows is fewer than pageSize, so more is false and a scroll to the end starts no load.
		assertFalse(search.more);
		JobsTest.scrollToEnd(search.lv, search);
		assertFalse(search.loadingMore);
		// The next search pages again.
		assertEquals(AppConfig.pageSize, find(search, 0, "谜底1"));
		JobsTest.scrollToEnd(search.lv, search);
		JobsTest.awaitRows(search.lv);
		assertEquals(2 * AppConfig.pageSize, rows(search.lv).size());

		// Type 1 matches at the start of the key: the full answer text 1403 plus 14030 to 14039
		// gives 11, and bare digits give 0. Type 2 matches at the end: 1403 and 11403 give 2.
		assertEquals(11, find(search, 1, "谜底1403"));
		assertEquals(0, find(search, 1, "1403"));
		assertEquals(2, find(search, 2, "1403"));
	}

	@Test
	public void emptyKeywordOnlyToasts() throws Exception {
		SearchActivity search = search();
		Funny first = rows(search.lv).get(0);
		search.findViewById(R.id.btn_search).performClick();
		assertEquals("请输入关键字!", ShadowToast.getTextOfLatestToast());
		// An empty keyword only toasts, and the list keeps its first row.
		assertEquals(first, rows(search.lv).get(0));
	}
}
