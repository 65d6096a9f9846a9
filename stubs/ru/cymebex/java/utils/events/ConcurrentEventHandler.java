// Stand-in for the maker's utility library (ru.cymebex.java.utils.events), which is not to be had.
package ru.cymebex.java.utils.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ConcurrentEventHandler<T> implements EventHandler<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void subscribe(Consumer<T> listener) {
        listeners.add(listener);
    }

    @Override
    public void invoke(T value) {
        for (Consumer<T> listener : listeners) {
            listener.accept(value);
        }
    }
}
