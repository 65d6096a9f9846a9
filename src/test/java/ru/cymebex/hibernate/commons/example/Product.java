/*
 * JPA entity with a generated long id, a name and a price. The id stays zero until the entity is
 * saved, and only the price can change after construction.
 */
package ru.cymebex.hibernate.commons.example;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import ru.cymebex.hibernate.commons.DatabaseEntity;

@Entity
public class Product implements DatabaseEntity {
    @Id
    @GeneratedValue
    private long id;
    private String name;
    private int price;

    /**
     * No-argument constructor for Hibernate to use when it loads rows.
     */
    protected Product() {
    }

    public Product(String name, int price) {
        this.name = name;
        this.price = price;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "Product#" + id + " " + name + " " + price;
    }
}
