/*
 * Orders tags by name, ignoring case, as a raw Comparator that casts both arguments to Tag; the
 * RefreshTagsTask it holds plays no part in compare.
 */
package com.cynovia.commercial.sales.cvp.ui.libraryfilter;

import com.cynovia.commercial.sales.cvp.db.models.Tag;

import java.util.Comparator;

final class TagNameComparator implements Comparator {

    final RefreshTagsTask task;

    TagNameComparator(RefreshTagsTask task) {
        this.task = task;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        Tag t1 = (Tag) lhs;
        Tag t2 = (Tag) rhs;
        return t1.getName().compareToIgnoreCase(t2.getName());
    }
}
