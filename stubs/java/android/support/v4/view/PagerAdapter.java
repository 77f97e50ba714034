// Stand-in for support-v4 PagerAdapter, carrying both its real and its obfuscated member names.
// Each pair delegates both ways; a concrete adapter overrides one name of each pair.
package android.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    private final DataSetObservable observable = new DataSetObservable();

    public PagerAdapter() {
    }

    /** Number of pages (obfuscated name of getCount). */
    public int a() {
        return getCount();
    }

    public int getCount() {
        return a();
    }

    /** Creates the page at a position (obfuscated name of instantiateItem). */
    public Object a(View container, int position) {
        return instantiateItem(container, position);
    }

    public Object instantiateItem(View container, int position) {
        return a(container, position);
    }

    /** Whether a page view belongs to the object (obfuscated name of isViewFromObject). */
    public boolean b(View view, Object object) {
        return isViewFromObject(view, object);
    }

    public boolean isViewFromObject(View view, Object object) {
        return b(view, object);
    }

    /** Removes a page. */
    public void a(View container, Object object) {
    }

    public void destroyItem(View container, int position, Object object) {
        a(container, object);
        if (object instanceof View && container instanceof ViewGroup) ((ViewGroup) container).removeView((View) object);
    }

    /** Where the page's object now sits; POSITION_NONE has the pager destroy and rebuild the page on a refresh. */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    /** Tells the attached pager that the data changed (obfuscated name of notifyDataSetChanged). */
    public void b() {
        observable.notifyChanged();
    }

    public void notifyDataSetChanged() {
        b();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
