/*
 * Groups documents under a category title for display, keeping them in an ordered list that can be
 * sorted by title or by published date, newest first.
 */
package com.cynovia.commercial.sales.cvp.db.models;

import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LibraryGroupObject {
	private List<AbstractDocument> children;
	private String categoryName;

	/**
	 * A null name throws NullPointerException after the list is created, so hashCode and getTitle
	 * never see null.
	 */
	public LibraryGroupObject(String categoryName) {
		children = new ArrayList<AbstractDocument>();
		this.categoryName = categoryName;
		if (categoryName == null)
			throw new NullPointerException("categoryName = null");
	}

	@Override
	public boolean equals(Object o) {
		// Equal when titles match and the child lists hold equal documents in the same order;
		// hashCode uses only the title, which stays consistent with this.
		if (o instanceof LibraryGroupObject) {
			LibraryGroupObject slgd = (LibraryGroupObject) o;
			if (slgd.categoryName != null) {
				if (!slgd.categoryName.equals(categoryName)) {
					return false;
				}
			}
			return slgd.children.equals(children);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return categoryName.hashCode();
	}

	public void sortDocuments() {
		Collections.sort(children, new Comparator<AbstractDocument>() {
			@Override
			public int compare(AbstractDocument lhs, AbstractDocument rhs) {
				return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
			}
		});
	}

	/**
	 * The arguments are swapped, so larger published dates come first; for example, 200 sorts
	 * before 100.
	 */
	public void sortDocumentsByDate() {

		Collections.sort(children, new Comparator<AbstractDocument>() {
			@Override
			public int compare(AbstractDocument lhs, AbstractDocument rhs) {
				return Long.valueOf(rhs.getPublishedDateIfExists()).compareTo(Long.valueOf(lhs.getPublishedDateIfExists()));
			}
		});
	}

	public String getTitle() {
		return categoryName;
	}

	public void addChild(AbstractDocument child) {
		children.add(child);
	}

	/**
	 * An index outside 0 to getChildCount() - 1 throws IndexOutOfBoundsException.
	 */
	public AbstractDocument getChild(int i) {
		return children.get(i);
	}

	public int getChildCount() {
		return children.size();
	}

}
