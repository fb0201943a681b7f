/*
 * Splash screen that routes to the next screen. It scales the top logo to the screen width with
 * its aspect ratio kept and fades in the bottom image over three seconds. When the fade starts, a
 * background thread opens MainActivity if a non-zero user id is stored, otherwise LoginActivity,
 * after waiting out the rest of the three seconds, and then finishes this screen.
 */
package com.lanvinex.gztwoa.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mlin.toos;
import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;
import com.lanvinex.gztwoa.ui.base.BaseActivity;
import com.lanvinex.gztwoa.util.WidgetSizeUtil;

public class LoadingActivity extends BaseActivity {
    // 自动登陆 加载页

    private ImageView ivTop;
    private ImageView ivBottom;

    /**
     * Milliseconds, used both as the fade length and as the minimum time the splash stays up.
     */
    private long time = 3000;
    private long startTime = 0;
    private long endTime = 0;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_activity);

        toos.initAD(this);

        ivTop = (ImageView) findViewById(R.id.iv_top);
        ivBottom = (ImageView) findViewById(R.id.iv_bottom);

        Drawable dTop = getResources().getDrawable(R.drawable.logo2_new);

        RelativeLayout.LayoutParams lpTop = (RelativeLayout.LayoutParams) ivTop.getLayoutParams();

        int scWidth = WidgetSizeUtil.getScreenWidth(this);

        lpTop.width = scWidth;
        // Height follows the drawable's ratio, e.g. screen width 1080 with a 600x300 logo gives
        // height 540.
        lpTop.height = lpTop.width * dTop.getIntrinsicHeight() / dTop.getIntrinsicWidth();

        ivTop.setLayoutParams(lpTop);

        mContext = this;
        
        AlphaAnimation aa = new AlphaAnimation(0.3f, 1f);
        aa.setDuration(time);
        aa.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                startTime = System.currentTimeMillis();
                // Started here so startTime is set before the thread measures elapsed time.
                new BranchThread().start();
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {

            }
        });
        ivBottom.startAnimation(aa);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void initData() {

    }

    private class BranchThread extends Thread {
        @Override
        public void run() {

            Intent intent = new Intent();
            // LoginActivity stores this id after a successful salt request; 0 means none was
            // saved.
            if (UserInfo_SF_Util.getInt(mContext, R.string.GZTWOA_nUserId) != 0) {
                intent.setClass(mContext, MainActivity.class);
            } else {
                intent.setClass(mContext, LoginActivity.class);
            }
            endTime = System.currentTimeMillis();
            // Remaining wait, e.g. 50 ms already spent gives a 2950 ms sleep; if 3000 ms or more
            // have passed, the thread does not sleep.
            final long differenceTime = time - (endTime - startTime);
            if (differenceTime > 0) {
                try {
                    Thread.sleep(differenceTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            startActivity(intent);
            finish();
        }
    }

}
