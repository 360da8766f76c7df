package com.solrator.toolkit.credentials;

import java.util.Collection;
import java.util.Iterator;

/**
 * Read-only wrapper over a collection's iterator, so callers cannot remove identities through it.
 */
class CapiIdentityIterator implements Iterator<CapiIdentity> {

    private Iterator<CapiIdentity> delegate;

    CapiIdentityIterator(Collection<CapiIdentity> c) {
        // The iterator is taken once here, so changes to the collection afterwards follow the
        // collection iterator's own rules.
        delegate = c.iterator();
    }

    /**
     * Returns {@code true} if the iteration has more elements. (In other
     * words, returns {@code true} if {@link #next} would return an element
     * rather than throwing an exception.)
     *
     * @return {@code true} if the iteration has more elements.
     */
    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    /**
     * Generates the next element in the iteration.
     *
     * @return the next element in the iteration.
     * @throws java.util.NoSuchElementException iteration has no more elements.
     */
    @Override
    public CapiIdentity next() {
        return delegate.next();
    }

    /**
     * Private iterator does not support remove operation
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove not supported for CapiIdentities");
    }
}
