package com.alrerel.android.ui.interfaces;

/**
 * Generic over the item type, so each list's content gets its own sectioning rule.
 */
public interface Sectionizer<T> {
    //returns the section title for a particular item. Items with the same titles
    //will be grouped together.
    String getSectionTitleForItem(T item);
}
