package com.oblato.zozo.common;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.twotoasters.jazzylistview.JazzyEffect;

/**
 * List rows coming into view slide up from below half their height and fade in.
 */
public class UpSlideInEffect implements JazzyEffect {

    @Override
    public void initView(View item, int position, int scrollDirection) {
        item.setTranslationY(item.getHeight() / 2f);
        item.setAlpha(0f);
    }

    @Override
    public void setupAnimation(View item, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.translationY(0f).alpha(1f);
    }
}
