/*
 * Contract for a per-entity data service: lookups, queries that return a Request, save and delete
 * for single entities or bulk, and events for completed saves and deletes.
 */
package ru.cymebex.hibernate.commons;

import java.util.Collection;

import ru.cymebex.java.utils.events.ConcurrentEventHandler;
import ru.cymebex.java.utils.events.EventHandler;

public interface DatabaseService<E extends DatabaseEntity> {

    /**
     * Holds one OnSave and one OnDelete handler per service. AbstractService invokes them after
     * the matching transaction commits.
     */
    static final class Events<E extends DatabaseEntity> {
        public final EventHandler<E> OnSave = new ConcurrentEventHandler<E>();
        public final EventHandler<E> OnDelete = new ConcurrentEventHandler<E>();
    }

    Class<E> getEntityClass();

    E getById(long id);

    Request<E> getByIds(Collection<Long> ids);

    Events<E> getEvents();

    Request<E> search(String query, Object... parameters);

    Request<E> getAll();

    long getCount();

    void save(E entity);

    void save(Collection<E> entities);

    void save(E... entities);

    void delete(E entity);

    void delete(Collection<E> entities);

    void delete(E... entities);
}
