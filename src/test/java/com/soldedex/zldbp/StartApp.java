package com.soldedex.zldbp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.leo.model.Funny;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a fresh install: Splash unzips the data, then HomeActivity lists its first page,
 * which is printed. Run it alone: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next;
		while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		ListView lv = home.lv;
		while (lv.getCount() <= 1) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println(home.getSupportActionBar().getSubtitle());
		for (int i = 0; i < lv.getCount(); i++) {
			Object row = lv.getItemAtPosition(i);
			if (row instanceof Funny) {
				Funny f = (Funny) row;
				System.out.println(f.id + "\t" + f.question + "\t" + f.key);
			}
		}
	}
}
