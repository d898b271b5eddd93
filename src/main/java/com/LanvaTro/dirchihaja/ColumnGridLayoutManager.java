package com.LanvaTro.dirchihaja;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** A LayoutManager that produces similarly-sized columns */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /* * * PROTECTED * * */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * No initializer here. One would run after super() and overwrite any value an overriding
     * setSpanCount stored during superclass construction.
     */
    protected int spanCount;

    /** Constructor identical to GridLayoutManager(Context context, int spanCount) */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount); }

    /** Computes the span count for the given RecyclerView
     * that will result in the most similar size for each column;
     * all items are assumed to be equal, and the given spanCount is the smallest count tried */
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView;
        if ((recyclerView = recyclerRef.get()) == null) return spanCount; // No RecyclerView to work with

        final int recyclerViewWidth;
        if ((recyclerViewWidth = recyclerView.getWidth()) == 0) {
            // RecyclerView hasn't been measured yet, but we need it's width:
            // observe it until it's ready, then initialize the grid's spanCount
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount; }

        final Context c = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(c)) {
            final int recyclerViewSpace = recyclerViewWidth;
            final int itemTotalPadding = 0; // Not available
            // Target width per item: screen width divided by the base count. For example, a 1200
            // px screen with a count of 3 gives 400.
            final int itemDefaultWidth = ScreenUtils.getScreenWidth(c) / spanCount;

            int maxDiff = Integer.MAX_VALUE;

            /* Keep looking for a smaller diff until we've tried enough span counts */
            for (int i = 0, count = spanCount, lastDiff = Integer.MAX_VALUE;
                 i < 9; i++, count++) {
                int tempDiff = Math.abs( (recyclerViewSpace / count) - (itemTotalPadding + itemDefaultWidth) );
                if (tempDiff < maxDiff) { maxDiff = tempDiff; spanCount = count; }
                else if (tempDiff > lastDiff) break;
                lastDiff = tempDiff; }
        } else {
            recyclerView.getWidth(); }

        return spanCount; }

    @Override
    public void onAttachedToWindow (RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference keeps a detached RecyclerView from being held by this manager.
        recyclerRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount)); }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null); }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount); this.spanCount = spanCount; }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView rv;

        public SpanUpdateListener(RecyclerView rv) { this.rv = rv; }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it fires once. If the width is still 0,
            // computeSpanCount registers a fresh one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this); }
            else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this); }

            // Assumes the view still uses a GridLayoutManager. The count is computed by this outer
            // manager but applied to whichever manager the view holds.
            GridLayoutManager manager = ((GridLayoutManager) rv.getLayoutManager());

            manager.setSpanCount(computeSpanCount(spanCount)); }}}
