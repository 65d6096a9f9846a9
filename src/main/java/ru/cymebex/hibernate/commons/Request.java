/*
 * Result of an entity query that may hold an open session and transaction. Reading methods or
 * close release them.
 */
package ru.cymebex.hibernate.commons;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public interface Request<E> extends Closeable {
    E getFirst();

    Stream<E> stream();

    Iterator<E> toIterator();

    List<E> toList();

    Set<E> toSet();
}
