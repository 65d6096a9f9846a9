package ru.cymebex.hibernate.commons;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

final class EmptyRequest<E> implements Request<E>{
    /**
     * Raw shared instance. It holds no state, so one object serves every element type.
     */
    static final  EmptyRequest instance = new EmptyRequest();

    private EmptyRequest(){

    }

    @Override
    public E getFirst() {
        return null;
    }

    @Override
    public Stream<E> stream() {
        return toList().stream();
    }

    @Override
    public Iterator<E> toIterator() {
        return stream().iterator();
    }

    @Override
    public List<E> toList() {
        return Collections.emptyList();
    }

    @Override
    public Set<E> toSet() {
        return Collections.emptySet();
    }

    /**
     * Nothing was opened, so there is nothing to commit or close.
     */
    @Override
    public void close() {

    }
}
