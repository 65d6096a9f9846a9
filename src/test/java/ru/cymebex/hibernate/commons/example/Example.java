/*
 * Saves, reads, searches and deletes products in an in-memory H2 database through ProductService,
 * printing each result. Listeners subscribed to the save and delete events print each entity as it
 * is saved or deleted. Try-with-resources closes the session at the end.
 */
package ru.cymebex.hibernate.commons.example;

import java.util.List;

import ru.cymebex.hibernate.commons.DatabaseSession;

public class Example {
    public static void main(String[] args) throws Exception {
        try (DatabaseSession database = new DatabaseSession("jdbc:h2:mem:example", ProductService.class)) {
            ProductService products = database.getServiceByClass(ProductService.class);
            products.getEvents().OnSave.subscribe(p -> System.out.println("saved: " + p));
            products.getEvents().OnDelete.subscribe(p -> System.out.println("deleted: " + p));

            Product tea = new Product("tea", 3);
            products.save(tea, new Product("coffee", 5), new Product("cocoa", 4));

            System.out.println("by id: " + products.getById(tea.getId()));
            // Only coffee (5) and cocoa (4) cost more than 3, and they print cheapest first.
            System.out.println("price over 3: " + products.search("where price > ?1 order by price", 3).toList());
            List<Product> all = products.getAll().toList();
            System.out.println("all: " + all);
            System.out.println("count: " + products.getCount());

            // Deletes through the session, which routes by runtime type to ProductService; the
            // count drops from 3 to 2.
            database.delete(tea);
            System.out.println("count after delete: " + products.getCount());
        }
    }
}
