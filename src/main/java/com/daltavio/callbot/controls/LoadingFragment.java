/*
 * Plays the intro: the robot image tilts a little while a welcome sound starts, then swings and
 * slides left and is hidden, then the background slides up off the screen, and finally
 * MainActivity shows the home screen. Each step is started from the end callback of the step
 * before, so the steps always run in that order. The player field also marks that the sequence has
 * begun.
 */
package com.daltavio.callbot.controls;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.R;
import com.daltavio.callbot.util.ScreenUtil;

public class LoadingFragment extends Fragment {

    /**
     * Stays null until the tilt starts and is never reset, even after release, so onResume starts
     * the intro only once per fragment instance.
     */
    private MediaPlayer player;
    private ImageView robot;
    private View background;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clears whatever the container held before; the layout is not attached here because the
        // fragment framework adds the returned view itself.
        container.removeAllViews();
        View v = inflater.inflate(R.layout.loading, container, false);

        robot = (ImageView)v.findViewById(R.id.robot);
        background = v.findViewById(R.id.background);

        return v;
    }

    @Override
    public void onResume() {

        super.onResume();

        if (player == null) {
            animate();
        }
    }

    private void animate() {

        // The pivot is the robot's centre, taken from its size once it is laid out.
        RotateAnimation tilt = new RotateAnimation(0, 6, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        tilt.setFillAfter(true);
        // Waits 750 ms, then turns from 0 to 6 degrees over 200 ms; fill-after keeps the 6 degree
        // pose so the next rotation, which starts at 6, carries on without a jump.
        tilt.setStartOffset(750);
        tilt.setDuration(200);
        tilt.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationRepeat(Animation animation) {  }
            public void onAnimationStart(Animation animation) {
                // The player releases itself in its completion callback, but the field keeps
                // pointing at it as the started marker.
                player = MediaPlayer.create(getActivity(), R.raw.welcome);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            }
            @Override
            public void onAnimationEnd(Animation animation) {

                final TranslateAnimation moveLeft = new TranslateAnimation(0, ScreenUtil.dotsToPixels(-80),0,ScreenUtil.dotsToPixels(5));
                moveLeft.setFillAfter(true);

                // The pivot is given in pixels from the robot's laid-out width and height, which
                // are known by now because the tilt has already been drawn.
                RotateAnimation turnBack = new RotateAnimation(6,-42, robot.getWidth() / 2, robot.getHeight() / 2);
                turnBack.setFillAfter(true);

                // The turn and the slide share one interpolator and play together; the set's 600
                // ms duration applies to both children, which set none of their own.
                AnimationSet rotateAndTranslate = new AnimationSet(true);
                rotateAndTranslate.setDuration(600);
                rotateAndTranslate.addAnimation(turnBack);
                rotateAndTranslate.addAnimation(moveLeft);
                rotateAndTranslate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hiding the robot removes the end pose that fill-after would otherwise
                        // leave on screen while the background moves.
                        robot.setVisibility(View.GONE);
                        slideUp();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                robot.startAnimation(rotateAndTranslate);
            }
        });

        robot.startAnimation(tilt);
    }

    private void slideUp() {

        DisplayMetrics display = getResources().getDisplayMetrics();
        // Moving up by the full display height in pixels takes the background wholly past the top
        // edge, and fill-after holds it there until the home screen takes over.
        final TranslateAnimation moveUp = new TranslateAnimation(0, 0, 0, -display.heightPixels);
        moveUp.setDuration(500);
        moveUp.setFillAfter(true);

        moveUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MainActivity.getInstance().showHome();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        background.startAnimation(moveUp);
    }

    @Override
    public void onPause() {

        super.onPause();

    }

}
