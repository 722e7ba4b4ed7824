package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;

/** The rules under many jobs: AppContext's error answers, distances in metres, the conversions screens use. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	/** An item the server does not know is an error, never a made-up answer. */
	@Test
	public void unknownItemsThrow() {
		AppRun.reset();
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		try {
			app.getLineDetail(9999);
			fail("line 9999");
		} catch (Exception expected) {
		}
		try {
			app.getMovieDetail(9999);
			fail("movie 9999");
		} catch (Exception expected) {
		}
	}

	/** Each row's distance is written in metres from its own position; an unknown position (0, 0) writes nothing. */
	@Test
	public void distancesInMetresFromEachRowsPosition() {
		AppRun.reset();
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new DBManager(app).openDatabase();
		Cursor c = db.rawQuery("select lon,lat from tb_ticket_list where id=3", null);
		c.moveToFirst();
		double lon = c.getDouble(0), lat = c.getDouble(1);
		c.close();
		double before = distanceOf(db, 3);
		app.updateTicketDistance(db, 0, 0);
		assertEquals(before, distanceOf(db, 3), 0);
		// 0.01 degree of latitude north of spot 3 is about 1113 m
		app.updateTicketDistance(db, lon, lat + 0.01);
		assertEquals(1113, distanceOf(db, 3), 2);
		db.close();
	}

	private static double distanceOf(SQLiteDatabase db, int id) {
		Cursor c = db.rawQuery("select ifnull(distance,0) from tb_ticket_list where id=?", new String[] { String.valueOf(id) });
		try {
			c.moveToFirst();
			return c.getDouble(0);
		} finally {
			c.close();
		}
	}

	/** The conversions screens feed with tags, map values and dates. */
	@Test
	public void conversions() throws Exception {
		assertEquals(0, StringUtils.toInt((Object) null));
		assertEquals(0, StringUtils.toInt((Object) "abc"));
		assertEquals(12, StringUtils.toInt((Object) " 12 "));
		assertEquals(3, StringUtils.toInt("3.0", 7));
		assertEquals(7, StringUtils.toInt("x", 7));
		assertTrue(StringUtils.isPhoneNumberValid("13800000000"));
		assertFalse(StringUtils.isPhoneNumberValid("1380000000"));
		assertEquals("2026-05-01", StringUtils.toShortDateString("2026-05-01 08:30:00"));
		assertFalse(StringUtils.isDateFormat("2026-02-30"));
		assertEquals(2, StringUtils.daysBetween("2026-03-30", "2026-04-01"));
		assertEquals("二十五", StringUtils.friendly_number(25));
		assertEquals("十二", StringUtils.friendly_number(12));
	}
}
