/*
 * Service for Product that inherits all of its operations from AbstractService without adding any.
 */
package ru.cymebex.hibernate.commons.example;

import ru.cymebex.hibernate.commons.AbstractService;
import ru.cymebex.hibernate.commons.DatabaseSession;

public class ProductService extends AbstractService<Product> {
    protected ProductService(DatabaseSession databaseSession) {
        super(databaseSession);
    }
}
