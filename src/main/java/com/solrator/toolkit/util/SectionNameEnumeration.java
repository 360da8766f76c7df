/*
 * Enumerates the names of IniSection objects in the order the given collection iterates them,
 * leaving out sections whose name is null. The names are copied into a private list by the
 * constructor, so sections added to the collection afterwards are not seen.
 */
package com.solrator.toolkit.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Internal utility class providing an enumeration over section names.
 */
final class SectionNameEnumeration implements Enumeration {
    Iterator iterator;
    List names;

    SectionNameEnumeration(Collection sections) {
        names = new LinkedList();

        for (Iterator i = sections.iterator(); i.hasNext();) {
            IniSection section = (IniSection) i.next();

            // sections without a name are skipped
            String name = section.getName();
            if (name != null)
                names.add(name);
        }

        iterator = names.iterator();
    }

    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    public Object nextElement() {
        // Past the end, the list iterator throws NoSuchElementException.
        return iterator.next();
    }
}
