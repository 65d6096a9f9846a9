/*
 * Base class for per-entity Hibernate services, which read and write one entity type through
 * sessions from the shared DatabaseSession. Each call opens its own session and transaction.
 * getById and getCount commit and close them before returning. getByIds, search and getAll pass
 * the open session and transaction to a RequestImpl, which commits and closes them when it is read
 * or closed. save and delete commit one entity, then fire OnSave or OnDelete. The bulk overloads
 * loop over the single-entity methods, so each entity gets its own transaction.
 */
package ru.cymebex.hibernate.commons;

import jakarta.persistence.NoResultException;

import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.StringJoiner;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

public abstract class AbstractService<E extends DatabaseEntity> implements DatabaseService<E> {
    protected DatabaseSession databaseSession;
    /**
     * HQL entity name used in every query, taken from the entity's simple class name.
     */
    protected String tableName;
    protected Class<E> entityClass;

    protected final Events<E> events = new Events<E>();

    @Override
    public Events<E> getEvents() {
        return events;
    }

    protected AbstractService(DatabaseSession databaseSession)
    {
        this.databaseSession = databaseSession;
        // Resolution needs the concrete subclass to extend AbstractService<Concrete> directly. For
        // example, UserService extends AbstractService<User> gives entityClass User and tableName
        // "User". Any other shape fails a cast and ends in the RuntimeException below.
        loadEntityClass();
    }

    // Resolves the entity class from the subclass's generic type argument
    private void loadEntityClass()
    {
        try {
            ParameterizedType parameterizedType = (ParameterizedType) this.getClass().getGenericSuperclass();
        	entityClass = (Class<E>) parameterizedType.getActualTypeArguments()[0];
            tableName = entityClass.getSimpleName();
        } catch (Exception e) {
        	throw new RuntimeException("Failed to import Entity class for Service<E>: " + this.getClass().getName());
        }
    }

    @Override
    public final Class<E> getEntityClass()
    {
        return entityClass;
    }


    @Override
    public final E getById(long id) {
        Session session = databaseSession.getSession();
        Transaction transaction = session.beginTransaction();
        try {
            // No entity found makes getSingleResult throw NoResultException, which becomes null.
            // The finally block still commits, and closes the session even if the commit throws.
            Query<E> q = session.createQuery("from " + tableName + " where id = :id", entityClass);
            q.setParameter("id", id);
            try {
                return q.getSingleResult();
            } catch (NoResultException e) {
                return null;
            }
        }finally
        {
            try {
                transaction.commit();
            } finally {
                session.close();
            }
        }
    }

    @Override
    public final Request<E> getByIds(Collection<Long> ids) {
        // A null or empty collection returns the shared empty request without opening a session,
        // which also avoids building "IN ()".
        if (ids==null || ids.size()==0)
        {
            return EmptyRequest.instance;
        }
        Session session = databaseSession.getSession();
        Transaction transaction = session.beginTransaction();
        StringJoiner joiner = new StringJoiner(", ");
        for (Long id : ids) {
            joiner.add(id.toString());
        }
        // Ids are written into the HQL text, so ids [3, 7] give "from User where id IN (3, 7)".
        // The caller must read or close the returned Request to commit and release the session.
        Query<E> q = session.createQuery("from " + tableName + " where id IN ("+joiner+")", entityClass);
        return new RequestImpl<E>(q, transaction, session);
    }

    protected final Request<E> searchEntities(String query, Object[] parameters) {
        Session session = databaseSession.getSession();
        Transaction transaction = session.beginTransaction();
        // The caller's text follows the table name, so it is a clause such as "where name = ?1",
        // with ?1, ?2 bound from parameters in order.
        Query<E> q = session.createQuery("from " + tableName + " " + query, entityClass);
        // Positional parameters are 1-based
        for (int index = 0; index < parameters.length; ++index) {
            q.setParameter(index + 1, parameters[index]);
        }
        return new RequestImpl<E>(q, transaction, session);
    }

    @Override
    public final Request<E> search(String query, Object... parameters) {
        return searchEntities(query, parameters);
    }

    @Override
    public final Request<E> getAll() {
        Session session = databaseSession.getSession();
        Transaction transaction = session.beginTransaction();
        return new RequestImpl<E>(session.createQuery("from " + tableName, entityClass), transaction, session);
    }

    @Override
    public final long getCount() {
        Session session = databaseSession.getSession();
        Transaction transaction = session.beginTransaction();
        try {
            // count(id) always yields one row, so uniqueResult is unboxed directly to the long
            // result.
            return session.createQuery("select count(id) as c from " + tableName, Long.class).uniqueResult();
        } finally {
            try {
                transaction.commit();
            } finally {
                session.close();
            }
        }
    }

    @Override
    public void save(E entity) {
        Session session = databaseSession.getSession();
        Transaction transaction = session.beginTransaction();
        try {
            // An id of 0 marks a new entity, which is persisted. Any other id is merged into the
            // stored row.
            if (entity.getId() == 0){
                session.persist(entity);
            }else {
                session.merge(entity);
            }
            transaction.commit();
        } catch (Exception e) {
            // On failure the change is rolled back, the session closed and the error rethrown, and
            // OnSave is never fired.
            transaction.rollback();
            session.close();
            throw new RuntimeException(e);
        }
        // The listener runs only after a successful commit, so a listener exception is rethrown
        // but does not undo the save. The finally block closes the session that the success path
        // left open.
        try {
            events.OnSave.invoke(entity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            session.close();
        }
    }

    @Override
    public final void save(Collection<E> entities) {
        // One transaction per entity, so if a later save throws, the earlier ones stay committed.
        for (E entity : entities) {
            save(entity);
        }
    }

    @SafeVarargs
    @Override
    public final void save(E... entities) {
        for (E entity : entities) {
            save(entity);
        }
    }

    @Override
    public void delete(E entity) {
        Session session = databaseSession.getSession();
        Transaction transaction = session.beginTransaction();
        try {
            // A failed remove is rolled back and rethrown like a failed save, and OnDelete is
            // never fired.
            session.remove(entity);
            transaction.commit();
        } catch (Exception e) {
            transaction.rollback();
            session.close();
            throw new RuntimeException(e);
        }
        try {
            events.OnDelete.invoke(entity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            session.close();
        }
    }

    @Override
    public final void delete(Collection<E> entities) {
        for (E entity : entities) {
            delete(entity);
        }
    }

    @SafeVarargs
    @Override
    public final void delete(E... entities) {
        for (E entity : entities) {
            delete(entity);
        }
    }
}
