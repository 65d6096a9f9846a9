// Stand-in for the maker's utility library (ru.cymebex.java.utils.events), which is not to be had.
package ru.cymebex.java.utils.events;

import java.util.function.Consumer;

public interface EventHandler<T> {
    void subscribe(Consumer<T> listener);

    void invoke(T value);
}
