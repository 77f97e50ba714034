package com.cynovia.commercial.sales.cvp.util;

import android.content.Context;

import com.cynovia.commercial.sales.cvp.db.dao.FileCategoryRepo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Orders category names as the menu lists them: by the file categories' sort order in the current
 * language. Names not in the menu follow, alphabetically.
 */
public final class MenuOrderComparator implements Comparator<String> {

    private final List<String> menu;

    public MenuOrderComparator(Context context) {
        menu = Arrays.asList(FileCategoryRepo.getNames(LocaleManager.getCurrentLocale()));
    }

    @Override
    public int compare(String lhs, String rhs) {
        return compareByPosition(lhs, rhs);
    }

    public int compareByPosition(String lhs, String rhs) {
        int left = position(lhs);
        int right = position(rhs);
        return left != right ? Integer.compare(left, right) : lhs.compareToIgnoreCase(rhs);
    }

    private int position(String name) {
        int index = menu.indexOf(name);
        return index >= 0 ? index : Integer.MAX_VALUE;
    }
}
