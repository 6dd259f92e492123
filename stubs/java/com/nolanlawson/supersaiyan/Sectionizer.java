// Stand-in for the SuperSaiyanScrollView library's Sectionizer (not served): names the section an item belongs to.
package com.nolanlawson.supersaiyan;

public interface Sectionizer<E> {

    /** The section name for this item; "" is a valid section. */
    CharSequence toSection(E object);
}
