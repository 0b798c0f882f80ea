package com.fenvavio.hmadanashawati;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Flexible grid layout manager for adaptive content.
 * Allows setting the number of columns depending on the screen size.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;

    /**
     * The second argument goes to GridLayoutManager as its initial span count.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int givenSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return givenSpanCount;
        }
        // Each call made while the width is still 0 adds another listener.
        if (recyclerView.getWidth() == 0) {
            // Not yet measured.
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(
                    new SpanUpdateListener(recyclerView));
            return givenSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            // Determine the spanCount whose column width is closest to the one the
            // given span count would have on the full screen.
            int optimalColumnWidth = ScreenUtils.getScreenWidth(context) / givenSpanCount;
            int bestSpanCount = givenSpanCount; // Least possible number of columns.
            int lastDistance = Integer.MAX_VALUE;
            int minDistance = Integer.MAX_VALUE;
            // Try up to nine span counts, starting at the given one.
            int maxSpanCount = givenSpanCount + 9;
            for (int spanCount = givenSpanCount; spanCount < maxSpanCount; spanCount++) {
                int spanWidth = recyclerView.getWidth() / spanCount;
                int distance = Math.abs(spanWidth - optimalColumnWidth);
                if (distance < minDistance) {
                    minDistance = distance;
                    bestSpanCount = spanCount;
                }
                if (distance > lastDistance) {
                    // We have reached a local minimum.
                    break;
                }
                lastDistance = distance;
            }
            return bestSpanCount;
        }
        // Non-tablets keep the given span count.
        return givenSpanCount;
    }

    /**
     * Set the span count at startup.
     * @param recyclerView     The recycler view.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // spanCount holds the last value set, so a repeated attach starts from the previous
        // result.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrored here so computeSpanCount and SpanUpdateListener have an input.
        this.spanCount = spanCount;
    }

    /**
     * View tree observer, which updates the span count once the view has been laid out.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once. Below API 16, only
            // removeGlobalOnLayoutListener exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            // This cast assumes the view's layout manager is a GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int newSpanCount = computeSpanCount(spanCount);
            layoutManager.setSpanCount(newSpanCount);
        }
    }
}
