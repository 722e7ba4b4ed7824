package shiyan.gira.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import shiyan.gira.android.ui.MainActivity;

/**
 * The start command (README "Start"): the backend stand-in on 127.0.0.1, AppStart under Robolectric,
 * the splash, "跳过", home with the carousel loaded from the stand-in; prints the texts the home screen
 * shows and draws it to target/home.png. Not a test of its own (no *Test name): run it with
 * mvn -B test -Dtest=ShowHome -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowHome {

	@Test
	public void show() throws Exception {
		System.out.println("backend stand-in: " + AppRun.BACKEND);
		MainActivity home = AppRun.home();
		final ViewPager pager = (ViewPager) home.findViewById(R.id.image_swiper);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null;
			}
		});
		AppRun.idle(100);

		View decor = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}

		System.out.println("home screen (" + home.getClass().getSimpleName() + "):");
		printTexts(decor);
		System.out.println("carousel: " + pager.getAdapter().getCount() + " ads from the stand-in");
		System.out.println("picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}
}
