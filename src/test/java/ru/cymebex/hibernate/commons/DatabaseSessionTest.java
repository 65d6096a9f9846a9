/*
 * Exercises DatabaseSession and its services end to end against a fresh in-memory H2 database for
 * each test, with Product and the local Customer as the registered entity types. Each test builds
 * its data through a service or through the session, then checks counts, lookups, events, and that
 * a failing call leaves stored data unchanged. Session statistics are switched on so that
 * assertEverySessionClosed can compare how many Hibernate sessions were opened with how many were
 * closed, including after failed saves, deletes and requests.
 */
package ru.cymebex.hibernate.commons;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.hibernate.stat.Statistics;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.cymebex.hibernate.commons.example.Product;
import ru.cymebex.hibernate.commons.example.ProductService;

class DatabaseSessionTest {
    /**
     * A second registered entity type, so the session must choose between two services by an
     * entity's runtime class. Its id stays zero, which marks it as unsaved, until save assigns a
     * generated value.
     */
    @Entity(name = "Customer")
    static class Customer implements DatabaseEntity {
        @Id
        @GeneratedValue
        long id;

        @Override
        public long getId() {
            return id;
        }
    }

    static class CustomerService extends AbstractService<Customer> {
        CustomerService(DatabaseSession databaseSession) {
            super(databaseSession);
        }
    }

    /**
     * DerivedService and NoSessionService are only passed to the constructor in
     * refusesServicesThatCannotBeOpened, which expects the constructor to fail and to name the
     * class somewhere in the exception chain; NoSessionService hands null to its super
     * constructor.
     */
    static class DerivedService extends ProductService {
        DerivedService(DatabaseSession databaseSession) {
            super(databaseSession);
        }
    }

    static class NoSessionService extends AbstractService<Customer> {
        NoSessionService() {
            super(null);
        }
    }

    private DatabaseSession database;
    private ProductService products;

    @BeforeEach
    void open() {
        // create-drop builds the schema from the registered entity types, so each test starts from
        // empty tables; generate_statistics supplies the counts that assertEverySessionClosed
        // compares.
        Configuration configuration = new Configuration()
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:test")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .setProperty("hibernate.generate_statistics", "true");
        database = new DatabaseSession(configuration, ProductService.class, CustomerService.class);
        products = database.getServiceByClass(ProductService.class);
    }

    @AfterEach
    void close() throws Exception {
        database.close();
    }

    /**
     * Opens one more session only to reach the factory statistics. Try-with-resources closes it
     * before the counts are compared, so it appears in both the open and the close totals and does
     * not unbalance them.
     */
    private void assertEverySessionClosed() {
        Statistics statistics;
        try (Session session = database.getSession()) {
            statistics = session.getSessionFactory().getStatistics();
        }
        assertEquals(statistics.getSessionOpenCount(), statistics.getSessionCloseCount());
    }

    @Test
    void opensFromConnectionUrlWithDefaultConfigFile() throws Exception {
        // Opens from a JDBC URL alone, with no Configuration; the save followed by a count of 1
        // shows the schema was created.
        try (DatabaseSession byUrl = new DatabaseSession("jdbc:h2:mem:url", ProductService.class)) {
            ProductService service = byUrl.getServiceByClass(ProductService.class);
            service.save(new Product("tea", 3));
            assertEquals(1, service.getCount());
        }
    }

    @Test
    void looksUpServicesByExactClassAndEntityType() {
        assertNotNull(products);
        // assertSame shows that the lookup by entity type returns the same instance as the lookup
        // by class.
        assertSame(products, database.getServiceForEntityType(Product.class));
        assertInstanceOf(CustomerService.class, database.getServiceForEntityType(Customer.class));
        // AbstractService is not itself registered, so the exact-class lookup gives null rather
        // than matching one of its subclasses.
        assertNull(database.getServiceByClass(AbstractService.class));
    }

    @Test
    void saveInsertsNewEntityAndUpdatesSavedOne() {
        Product tea = new Product("tea", 3);
        products.save(tea);
        // A nonzero id shows the first save inserted the row. The second save of the same object
        // must update it, so the count stays 1 and the price becomes 7.
        assertNotEquals(0, tea.getId());
        tea.setPrice(7);
        products.save(tea);
        assertEquals(1, products.getCount());
        assertEquals(7, products.getById(tea.getId()).getPrice());

        // A 300-character name exceeds JPA's default 255-character string column, so the insert
        // fails. The unchanged count shows nothing was stored, and the session check shows the
        // failed save closed its session.
        assertThrows(RuntimeException.class, () -> products.save(new Product("x".repeat(300), 1)));
        assertEquals(1, products.getCount());
        assertEverySessionClosed();
    }

    @Test
    void sessionRoutesByRuntimeTypeAndRefusesUnregisteredTypes() {
        Customer customer = new Customer();
        // One varargs call holds two entity types, and each is routed by runtime class. Products
        // then total 2: tea from this line and coffee from saveAll.
        database.save(new Product("tea", 3), customer);
        database.saveAll(List.of(new Product("coffee", 5)));
        assertEquals(2, products.getCount());
        assertEquals(1, database.getServiceForEntityType(Customer.class).getCount());

        database.delete(customer);
        assertEquals(0, database.getServiceForEntityType(Customer.class).getCount());

        // A lambda implements DatabaseEntity, but no service is registered for its class, so both
        // save and delete are expected to throw IllegalStateException.
        DatabaseEntity unregistered = () -> 0;
        assertThrows(IllegalStateException.class, () -> database.save(unregistered));
        assertThrows(IllegalStateException.class, () -> database.delete(unregistered));
    }

    @Test
    void readsOneByIdAndNullForMissingId() {
        Product tea = new Product("tea", 3);
        products.save(tea);
        assertEquals("tea", products.getById(tea.getId()).getName());
        assertEquals("tea", database.getById(tea.getId(), Product.class).getName());
        // An id 100 past the only saved row gives null rather than an exception.
        assertNull(products.getById(tea.getId() + 100));
    }

    @Test
    void readsManyAndCounts() {
        Product tea = new Product("tea", 3);
        Product coffee = new Product("coffee", 5);
        products.save(List.of(tea, coffee, new Product("cocoa", 4)));
        assertEquals(3, products.getCount());
        assertEquals(3, products.getAll().toList().size());
        assertEquals(3, database.getAllOfType(Product.class).toList().size());
        assertEquals(Set.of("tea", "coffee"), products.getByIds(List.of(tea.getId(), coffee.getId()))
                .toSet().stream().map(Product::getName).collect(Collectors.toSet()));
        // A null id list and an empty id list both give an empty result.
        assertTrue(products.getByIds(null).toList().isEmpty());
        assertTrue(products.getByIds(List.of()).toList().isEmpty());
    }

    @Test
    void searchesWithPositionalParameters() {
        products.save(new Product("tea", 3), new Product("coffee", 5), new Product("cocoa", 4));
        // ?1 and ?2 are bound in order from the trailing arguments. price > 3 keeps coffee (5) and
        // cocoa (4), and name <> coffee leaves only cocoa.
        List<Product> found = products.search("where price > ?1 and name <> ?2", 3, "coffee").toList();
        assertEquals(1, found.size());
        assertEquals("cocoa", found.get(0).getName());
    }

    @Test
    void requestIsConsumedInEveryFormAndClosesTwice() throws Exception {
        products.save(new Product("tea", 3), new Product("coffee", 5));
        // No product costs more than 10, so getFirst yields null.
        assertNull(products.search("where price > ?1", 10).getFirst());
        assertNotNull(products.getAll().getFirst());
        assertEquals(2, products.getAll().toSet().size());

        Request<Product> request = products.getAll();
        List<Product> iterated = new ArrayList<>();
        Iterator<Product> iterator = request.toIterator();
        iterator.forEachRemaining(iterated::add);
        // Closing the same request a second time is expected to be harmless.
        request.close();
        request.close();
        assertEquals(2, iterated.size());

        try (Request<Product> streamed = products.getAll()) {
            // 3 + 5 = 8, summed over both stored products.
            assertEquals(8, streamed.stream().mapToInt(Product::getPrice).sum());
        }

        // An entity read through a still-open request is changed and then deleted through the
        // service. Closing that request afterwards is expected to throw, and the session check
        // confirms its session was closed anyway.
        Request<Product> stale = products.getAll();
        Product changed = stale.toIterator().next();
        changed.setPrice(9);
        products.delete(changed);
        assertThrows(RuntimeException.class, stale::close);
        assertEverySessionClosed();
    }

    @Test
    void deletesOneCollectionAndVarargs() {
        Product tea = new Product("tea", 3);
        Product coffee = new Product("coffee", 5);
        Product cocoa = new Product("cocoa", 4);
        Product milk = new Product("milk", 1);
        Product juice = new Product("juice", 2);
        // Five products, so each delete form used below removes one, leaving only juice.
        products.save(tea, coffee, cocoa, milk, juice);
        products.delete(tea);
        products.delete(List.of(coffee));
        products.delete(cocoa);
        database.deleteAll(List.of(milk));
        assertEquals(List.of("juice"), products.getAll().toList().stream().map(Product::getName).toList());
        assertNull(products.getById(tea.getId()));
    }

    @Test
    void firesSaveAndDeleteEventsAfterEachOne() {
        List<String> fired = new ArrayList<>();
        // Each listener reads getCount while it runs. The recorded values 1 and 0 show that each
        // event fires once the change is already visible. The failing second delete adds no entry.
        products.getEvents().OnSave.subscribe(p -> fired.add("saved " + products.getCount()));
        products.getEvents().OnDelete.subscribe(p -> fired.add("deleted " + products.getCount()));
        Product tea = new Product("tea", 3);
        products.save(tea);
        products.delete(tea);
        assertThrows(RuntimeException.class, () -> products.delete(tea));
        assertEquals(List.of("saved 1", "deleted 0"), fired);
        assertEverySessionClosed();
    }

    @Test
    void closeReleasesTheSessionFactory() throws Exception {
        // The @AfterEach method closes this session again, so a second close must not throw.
        database.close();
        assertThrows(IllegalStateException.class, () -> database.getSession());
    }

    @Test
    void refusesServicesThatCannotBeOpened() {
        // messages joins the text of the exception and of every cause, so the class name may
        // appear at any depth of wrapping.
        for (Class<? extends DatabaseService<?>> bad : List.of(DerivedService.class, NoSessionService.class)) {
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> new DatabaseSession(new Configuration(), bad));
            String messages = e.toString();
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                messages += cause;
            }
            assertTrue(messages.contains(bad.getName()), messages);
        }
    }
}
