// Stand-in for com.mikepenz.crossfader.Crossfader (Crossfader library, not served here), built on the support
// SlidingPaneLayout: the content slides over a pane holding the wide drawer (first) and the mini drawer (second);
// closed shows the mini drawer beside the content, open (crossfaded) the wide one.
package com.mikepenz.crossfader;

import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Crossfader<T extends SlidingPaneLayout> {

    private ViewGroup content;
    private View first;
    private View second;
    private int firstWidth;
    private int secondWidth;
    private T slidingPaneLayout;
    private boolean crossFaded;

    public Crossfader<T> withContent(View content) {
        this.content = (ViewGroup) content;
        return this;
    }

    public Crossfader<T> withFirst(View first, int widthPx) {
        this.first = first;
        this.firstWidth = widthPx;
        return this;
    }

    public Crossfader<T> withSecond(View second, int widthPx) {
        this.second = second;
        this.secondWidth = widthPx;
        return this;
    }

    /** Moves the content's children into the sliding pane, which becomes the content's only child. */
    @SuppressWarnings("unchecked")
    public Crossfader<T> build() {
        slidingPaneLayout = (T) new SlidingPaneLayout(content.getContext());
        FrameLayout panes = new FrameLayout(content.getContext());
        panes.addView(detach(first), new FrameLayout.LayoutParams(firstWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        panes.addView(detach(second), new FrameLayout.LayoutParams(secondWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout main = new FrameLayout(content.getContext());
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            main.addView(child);
        }
        slidingPaneLayout.addView(panes, new SlidingPaneLayout.LayoutParams(firstWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        SlidingPaneLayout.LayoutParams mainParams = new SlidingPaneLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainParams.leftMargin = secondWidth;
        slidingPaneLayout.addView(main, mainParams);
        slidingPaneLayout.setPanelSlideListener(new SlidingPaneLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                fade(slideOffset);
            }

            @Override
            public void onPanelOpened(View panel) {
                crossFaded = true;
                fade(1);
            }

            @Override
            public void onPanelClosed(View panel) {
                crossFaded = false;
                fade(0);
            }
        });
        content.addView(slidingPaneLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fade(0);
        return this;
    }

    private static View detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    private void fade(float openness) {
        first.setAlpha(openness);
        second.setAlpha(1 - openness);
        first.setVisibility(openness > 0 ? View.VISIBLE : View.GONE);
        second.setVisibility(openness < 1 ? View.VISIBLE : View.GONE);
    }

    public void crossFade() {
        crossFaded = !crossFaded;
        if (crossFaded) {
            slidingPaneLayout.openPane();
        } else {
            slidingPaneLayout.closePane();
        }
        fade(crossFaded ? 1 : 0);
    }

    public boolean isCrossFaded() {
        return crossFaded;
    }

    public View getFirst() {
        return first;
    }

    public View getSecond() {
        return second;
    }

    public T getCrossFadeSlidingPaneLayout() {
        return slidingPaneLayout;
    }
}
