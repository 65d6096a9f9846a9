package ru.cymebex.hibernate.commons;

/**
 * An entity handled by a service; a zero id marks an entity that is not saved yet.
 */
public interface DatabaseEntity {
    /**
     * The entities shown generate this on first save, so it stays zero until then.
     */
    long getId();
}
