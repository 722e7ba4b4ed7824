package shiyan.gira.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shiyan.gira.android.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void home() {
		MainActivity home = AppRun.home();
		assertTrue(home != null);
	}
}
