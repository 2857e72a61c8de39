/*
 * Starts an endless, constant-speed spin of an ImageView about its own centre.
 */
package com.callatix.smartfurniture.util;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class AnimationUtil {

    /**
     * 图片绕中心持续旋转
     */
    public static void rotate(ImageView view) {
        // Pivot 0.5 of the view's own width and height is its centre. One full turn takes 1000 ms
        // and repeats until the view's animation is cleared.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        view.startAnimation(animation);
    }
}
