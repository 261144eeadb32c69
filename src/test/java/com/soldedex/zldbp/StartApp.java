package com.soldedex.zldbp;

import com.leo.model.Funny;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a fresh install: Splash unzips the data and starts HomeActivity, whose first
 * page is printed. Run it alone: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		HomeActivity home = JobsTest.launch();
		System.out.println(home.getTitle() + " " + home.getSupportActionBar().getSubtitle());
		for (Funny f : JobsTest.rows(home.lv)) {
			System.out.println(f.id + "\t" + f.question + "\t" + f.key);
		}
	}
}
