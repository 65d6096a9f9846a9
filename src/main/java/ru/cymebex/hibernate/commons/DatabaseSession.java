/*
 * Owns the Hibernate Configuration, the SessionFactory and a registry from entity class to
 * service. Construction creates each service class reflectively, passing this object. It registers
 * the service's entity class as an annotated class and only then builds the SessionFactory, so
 * service constructors run before any session can be opened. The generic save, delete, getById and
 * getAllOfType methods find the registered service by the entity's exact class and delegate to it.
 */
package ru.cymebex.hibernate.commons;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public final class DatabaseSession implements Closeable {
    /**
     * Keyed by exact entity class. A second service for the same entity replaces the first.
     */
    private final Map<Class<? extends DatabaseEntity>, DatabaseService<?>> registry = new HashMap<>();
    private final Configuration configuration;
    private SessionFactory sessionFactory;
    private Session session = null;

    @SafeVarargs
    public DatabaseSession(Configuration configuration, Class<? extends DatabaseService<?>>... services) {
        this.configuration = configuration;

        addServicesToConfiguration(configuration, services);

        buildSessionFactory();
    }

    @SafeVarargs
    public DatabaseSession(String connectionUrl, Class<? extends DatabaseService<?>>... services) {

        this.configuration = new Configuration();

        // configure() loads the default Hibernate config resource. The given URL then replaces its
        // connection URL.
        configuration.configure();
        configuration.getProperties().setProperty("hibernate.connection.url", connectionUrl);

        addServicesToConfiguration(this.configuration, services);

        buildSessionFactory();
    }

    public Session getSession() {
        // Every call opens a new session that the caller owns and must close.
        return sessionFactory.openSession();
    }

    private SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    @SuppressWarnings("unchecked")
    private void addServicesToConfiguration(Configuration configuration, Class<? extends DatabaseService<?>>[] services) {
        for (Class<? extends DatabaseService<?>> serviceClass : services) {
            // Runs before buildSessionFactory, so sessionFactory is still null inside service
            // constructors.
            DatabaseService<?> service = instantiateService(serviceClass);
            Class<? extends DatabaseEntity> entityClass = service.getEntityClass();
            configuration.addAnnotatedClass(entityClass);
            registry.put(entityClass, service);
        }
    }

    // Services are expected to declare a constructor taking a DatabaseSession
    private DatabaseService<?> instantiateService(Class<? extends DatabaseService<?>> serviceClass) {
        try {
            // Each service must declare a constructor taking DatabaseSession. setAccessible lets
            // that constructor be non-public.
            Constructor<? extends DatabaseService<?>> constructor = serviceClass.getDeclaredConstructor(DatabaseSession.class);
            constructor.setAccessible(true);
            return constructor.newInstance(this);
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException |
                 IllegalAccessException e) {
            throw new RuntimeException("Failed to instantiate Service", e);
        }
    }

    private void buildSessionFactory() {
        for (Class<? extends DatabaseEntity> entityClass : registry.keySet()) {
            configuration.addAnnotatedClass(entityClass);
        }
        sessionFactory = configuration.buildSessionFactory();
    }

    @SuppressWarnings("unchecked")
    public <S extends DatabaseService<?>> S getServiceByClass(Class<S> cls) {
        synchronized (registry) {
            for (DatabaseService<?> service : registry.values()) {
                // Linear scan by exact class, so a subclass of cls does not match. Returns null
                // when nothing matches.
                if (service.getClass().equals(cls)) {
                    return (S) service;
                }
            }
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends DatabaseEntity, S extends DatabaseService<E>> S getServiceForEntityType(Class<E> entityClass) {
        synchronized (registry) {
            return (S) registry.get(entityClass);
        }
    }

    public void save(DatabaseEntity... entities) {
        saveAll(Arrays.stream(entities).toList());
    }

    @SuppressWarnings("unchecked")
    public void saveAll(Collection<DatabaseEntity> entities) {
        for (DatabaseEntity entity : entities) {
            // Lookup uses the runtime class, so an instance of a subclass of a registered entity
            // has no service and throws.
            DatabaseService<DatabaseEntity> service = getServiceForEntityType((Class<DatabaseEntity>) entity.getClass());
            if (service == null) {
                throw new IllegalStateException("Service fot entity type " + entity.getClass().getName() + " is not registered");
            }
            // Saved one at a time through the service, so entities before a failing one stay
            // committed.
            service.save(entity);
        }
    }

    public <E extends DatabaseEntity> Request<E> getAllOfType(Class<E> type) {
        DatabaseService<E> service = getServiceForEntityType(type);
        if (service == null) {
            throw new IllegalStateException("Service fot entity type " + type.getName() + " is not registered");
        }
        // The returned Request holds an open session until it is read or closed.
        return service.getAll();
    }

    public <E extends DatabaseEntity> E getById(long id, Class<E> type) {
        DatabaseService<E> service = getServiceForEntityType(type);
        if (service == null) {
            throw new IllegalStateException("Service fot entity type " + type.getName() + " is not registered");
        }
        return service.getById(id);
    }

    public void delete(DatabaseEntity... entities) {
        deleteAll(Arrays.stream(entities).toList());
    }

    @SuppressWarnings("unchecked")
    public void deleteAll(Collection<DatabaseEntity> entities) {
        for (DatabaseEntity entity : entities) {
            DatabaseService<DatabaseEntity> service = getServiceForEntityType((Class<DatabaseEntity>) entity.getClass());
            if (service == null) {
                throw new IllegalStateException("Service fot entity type " + entity.getClass().getName() + " is not registered");
            }
            service.delete(entity);
        }
    }

    @Override
    public void close() throws IOException {
        if (session != null) {
            session.close();
            session = null;
        }
        // Closes the factory. Sessions handed out by getSession are still the caller's to close.
        sessionFactory.close();
    }
}
