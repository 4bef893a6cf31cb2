package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.animation.animator;

import android.animation.ObjectAnimator;
import android.view.View;

import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.animation.ViewTransformAnimation;

/**
 * Property animation of a view, such as "rotationX". Platforms without view properties animate
 * the ViewTransformAnimation that stands in for them.
 */
public class AnimatorHelper {
    public static ObjectAnimator animate(View view, String property, float[] values) {
        Object target = ViewTransformAnimation.legacySdk ? ViewTransformAnimation.attachTo(view) : view;
        return ObjectAnimator.ofFloat(target, property, values);
    }
}
