// Stand-in for support-v4 ViewPager, carrying both its real and its obfuscated member names (obfuscated ones hand on
// to the real ones). Pages sit side by side, one client width each; the current page is shown by scrolling.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {

    /** OnPageChangeListener under its obfuscated names. */
    public interface e {
        /** A page became selected. */
        void a(int position);
        /** The pages scrolled. */
        void a(int position, float positionOffset, int positionOffsetPixels);
        /** The scroll state changed. */
        void b(int state);
    }

    public interface OnPageChangeListener extends e {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageSelected(int position);
        void onPageScrollStateChanged(int state);

        default void a(int position) { onPageSelected(position); }
        default void a(int position, float positionOffset, int positionOffsetPixels) { onPageScrolled(position, positionOffset, positionOffsetPixels); }
        default void b(int state) { onPageScrollStateChanged(state); }
    }

    private static final class ItemInfo {
        final Object object;
        final int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final List<ItemInfo> items = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private final int touchSlop;
    private PagerAdapter adapter;
    private int curItem;
    private int offscreenPageLimit = 1;
    private e listener;
    private float downX;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            for (ItemInfo ii : items) adapter.destroyItem(this, ii.position, ii.object);
            items.clear();
            removeAllViews();
            curItem = 0;
            scrollTo(0, 0);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
        requestLayout();
    }

    /** setAdapter. */
    public void a(PagerAdapter newAdapter) {
        setAdapter(newAdapter);
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    /** getAdapter. */
    public PagerAdapter a() {
        return getAdapter();
    }

    public int getCurrentItem() {
        return curItem;
    }

    /** getCurrentItem. */
    public int b() {
        return getCurrentItem();
    }

    /** Shows the page, clamped to the adapter's range; listeners hear of it only when the page changes. */
    public void setCurrentItem(int item) {
        // Jumps straight to the page and reports one onPageScrolled with zero offset. The support
        // library's ViewPager instead scrolls smoothly once laid out, reports offsets through the
        // scroll and sends onPageScrollStateChanged, which this stub never calls.
        if (adapter == null || adapter.getCount() <= 0) return;
        int count = adapter.getCount();
        item = Math.max(0, Math.min(item, count - 1));
        if (item == curItem && !items.isEmpty()) return;
        boolean changed = item != curItem;
        curItem = item;
        populate();
        scrollTo(item * getClientWidth(), 0);
        if (listener != null) {
            if (changed) listener.a(item);
            listener.a(item, 0f, 0);
        }
    }

    /** setCurrentItem. */
    public void a(int item) {
        setCurrentItem(item);
    }

    public void setOffscreenPageLimit(int limit) {
        if (limit < 1) limit = 1;
        if (limit != offscreenPageLimit) {
            offscreenPageLimit = limit;
            populate();
        }
    }

    /** setOffscreenPageLimit. */
    public void b(int limit) {
        setOffscreenPageLimit(limit);
    }

    /** setOnPageChangeListener: a single listener. */
    public void a(e pageChangeListener) {
        listener = pageChangeListener;
    }

    /** Destroys the pages the adapter reports as POSITION_NONE, then populates again. */
    void dataSetChanged() {
        if (adapter == null) return;
        int count = adapter.getCount();
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            // Only POSITION_NONE is acted on. Any other new position the adapter returns is
            // ignored and the page keeps its old position, whereas the support library moves the
            // page to it.
            if (adapter.getItemPosition(ii.object) == PagerAdapter.POSITION_NONE) {
                it.remove();
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        if (curItem >= count) curItem = Math.max(0, count - 1);
        populate();
        scrollTo(curItem * getClientWidth(), 0);
    }

    /** Keeps the current page and offscreenPageLimit pages on each side instantiated, the others destroyed. */
    void populate() {
        if (adapter == null) return;
        int count = adapter.getCount();
        int start = Math.max(0, curItem - offscreenPageLimit);
        int end = Math.min(count - 1, curItem + offscreenPageLimit);
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (ii.position < start || ii.position > end) {
                it.remove();
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = start; pos <= end; pos++) {
            if (infoForPosition(pos) == null) items.add(new ItemInfo(adapter.instantiateItem(this, pos), pos));
        }
        requestLayout();
        invalidate();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) if (ii.position == position) return ii;
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) if (adapter != null && adapter.isViewFromObject(child, ii.object)) return ii;
        return null;
    }

    private int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int w = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int h = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        int ws = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) child.measure(ws, hs);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getClientWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            ItemInfo ii = infoForChild(child);
            int left = getPaddingLeft() + (ii != null ? ii.position : 0) * width;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        scrollTo(curItem * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) dragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                // Changes page only on release, by one page, when the drag went past a quarter of
                // the client width. The support library also moves the pages with the finger while
                // dragging and uses fling velocity.
                float dx = ev.getX() - downX;
                if (dx < -getClientWidth() / 4f) setCurrentItem(curItem + 1);
                else if (dx > getClientWidth() / 4f) setCurrentItem(curItem - 1);
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }
}
