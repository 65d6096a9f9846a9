/*
 * Wraps a Hibernate query together with the session and transaction it was created in. getFirst,
 * toList and toSet run the query and then close the request, committing and closing the session.
 * stream and toIterator leave it open, so the caller must close the request after consuming them.
 */
package ru.cymebex.hibernate.commons;

import jakarta.persistence.NoResultException;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

final class RequestImpl<E> implements Request<E> {
    private final Query<E> query;
    private final Transaction transaction;
    private final Session session;

    public RequestImpl(Query<E> query, Transaction transaction, Session session) {
        this.query = query;
        this.transaction = transaction;
        this.session = session;
    }

    @Override
    public E getFirst() {
        try
        {
            // The first element is taken from the query stream, then the finally block commits and
            // closes even when no row exists.
            Optional<E> first = stream().findFirst();
            if (first.isEmpty())
            {
                return null;
            }
            return first.get();
        }finally
        {
            try {
                this.close();
            }catch (IOException ignored){}
        }
    }

    @Override
    public Stream<E> stream()
    {
        // Not closed here. The stream must be consumed before close, which ends the session.
        return query.stream();
    }

    @Override
    public Iterator<E> toIterator() {
        return stream().iterator();
    }

    @Override
    public List<E> toList()
    {
        try{
            // An empty result normally comes back as an empty list. The catch maps
            // NoResultException to the same.
            return query.getResultList();
        }catch (NoResultException nre){
            return Collections.emptyList();
        }finally {
            try {
                this.close();
            }catch (IOException ignored){}
        }
    }

    @Override
    public Set<E> toSet()
    {
        try{
            // Collected through the entities' equals and hashCode, so rows that compare equal
            // collapse into one.
            return query.getResultStream().collect(Collectors.toSet());
        }catch (NoResultException nre){
            return Collections.emptySet();
        }finally {
            try {
                this.close();
            }catch (IOException ignored){}
        }
    }

    // Commits the pending transaction and releases the session
    @Override
    public void close() throws IOException {
        try {
            // Commits only a live transaction. The finally block closes the session even if the
            // commit throws, and a repeat close finds nothing active or open.
            if (transaction != null && transaction.isActive()) {
                transaction.commit();
            }
        } finally {
            if (session.isOpen()) {
                session.close();
            }
        }
    }
}
