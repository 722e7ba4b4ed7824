package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shiyan.gira.android.utils.StringUtils;

/** The rules under many jobs: AppContext's error answers, the conversions screens use. */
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
