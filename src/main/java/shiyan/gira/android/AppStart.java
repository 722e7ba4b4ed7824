/*
 * Shows a launch screen: a fixed image stays up for SPLASH_DISPLAY_LENGHT milliseconds, then gives
 * way to a swipeable pager of three guide images with dot indicators and a button that opens
 * MainActivity. The timing uses an AlphaAnimation from 1.0 to 1.0, which changes nothing visible
 * and serves only as a timer; its end callback builds the pager. Before that, onCreate hands the
 * inner database to appContext.isLogin, and afterwards it opens and closes the main database,
 * ignoring errors from both. Resume and pause are reported to the analytics agent.
 */
package shiyan.gira.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import shiyan.gira.android.ui.BaseActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.utils.DBManager;

public class AppStart extends BaseActivity {

    /**
     * Delay before the guide pages appear, in milliseconds: 1500 ms is 1.5 seconds.
     */
    private final int SPLASH_DISPLAY_LENGHT = 1500;
    private boolean interceptFlag = false;
    private AppContext appContext;
    private TextView skipBtn;
    /**
     * Drawable ids of the guide pages; the adapter's page count comes from this array, and
     * onPageSelected treats index 2 as the last page, so it expects three entries.
     */
    private Integer[] lanchList = {R.drawable.l640_760_1, R.drawable.l640_760_2, R.drawable.l640_760_3};
    private LinearLayout dotsContainer;
    private ViewPager vp;
    private ImageView lanchAdsImage;
    /**
     * Index of the page whose dot is currently drawn as selected; it starts at page 0.
     */
    private int selected = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (AppContext) getApplication();
        final View view = View.inflate(this, R.layout.activity_lancher, null);
        setContentView(view);
        try {
            DBManager dm = new DBManager(this);
            // Any exception from opening the inner database or from isLogin is swallowed, so the
            // launch screen still shows.
            appContext.isLogin(dm.openInnerDatabase());
        } catch (Exception e) {
        }
        lanchAdsImage = (ImageView) findViewById(R.id.lancher_image);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 1.0f);
        aa.setDuration(SPLASH_DISPLAY_LENGHT);
        view.startAnimation(aa);
        aa.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Hides the splash image and reveals the container that holds the pager, the dots
                // and the skip button.
                lanchAdsImage.setVisibility(View.GONE);
                view.findViewById(R.id.view_container).setVisibility(View.VISIBLE);
                skipBtn = (TextView) view.findViewById(R.id.action_goto_end);
                skipBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        redirect();
                    }
                });
                dotsContainer = (LinearLayout) view.findViewById(R.id.lancher_dot_container);
                vp = (ViewPager) findViewById(R.id.lancher_pager);
                vp.setAdapter(new AdsAdapter());
                vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int pos) {
                        // Moves the highlight from the old dot to the new one; this relies on the
                        // dot container's children lining up one-to-one with the pages.
                        if (pos != selected) {
                            ((ImageView) dotsContainer.getChildAt(selected)).setImageResource(R.drawable.dot_not_selected);
                            ((ImageView) dotsContainer.getChildAt(pos)).setImageResource(R.drawable.dot_selected);
                            selected = pos;
                        }
                        // On the last page (index 2 of 3) the button reads 进入 (enter), and
                        // elsewhere 跳过 (skip); in both cases it calls redirect.
                        if (selected == 2) {
                            skipBtn.setText("进入");
                        } else {
                            skipBtn.setText("跳过");
                        }
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }

        });
        try {
            // Opens the main database once and closes it again if it opened; any exception is
            // ignored.
            DBManager dm = new DBManager(this);
            if (dm.openDatabase() != null) {
                dm.closeDatabase();
            }
        } catch (Exception e) {
        }
    }

    private void redirect() {
        // Starts MainActivity and finishes this activity, so pressing back does not return to the
        // launch screen.
        Intent intent = new Intent(appContext, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Supplies one ImageView per entry in lanchList, created when the pager asks for it and
     * removed when the pager discards it.
     */
    class AdsAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return lanchList.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int i) {
            ImageView image = new ImageView(AppStart.this);
            // FIT_XY stretches each image to fill the page, ignoring its aspect ratio.
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setImageResource(lanchList[i]);
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the ImageView that instantiateItem returned, so it can be removed from
            // the container directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own ImageView, because instantiateItem returns the view it
            // added.
            return view == object;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records that a key was pressed, then lets the base class handle the key as usual.
        interceptFlag = true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the resume here, and the pause in onPause, to the analytics agent.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
