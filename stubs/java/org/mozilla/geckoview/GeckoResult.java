// Stand-in for the GeckoView renderer, which is not served: a result that is known at once.
package org.mozilla.geckoview;

public class GeckoResult<T> {
    public interface Consumer<V> { void accept(V value); }

    private final T value;
    private final Throwable error;

    private GeckoResult(T value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static <U> GeckoResult<U> fromValue(U value) { return new GeckoResult<>(value, null); }

    public static <U> GeckoResult<U> fromException(Throwable error) { return new GeckoResult<>(null, error); }

    public T getValue() { return value; }

    public void accept(Consumer<T> valueConsumer, Consumer<Throwable> errorConsumer) {
        if (error == null) {
            valueConsumer.accept(value);
        } else {
            errorConsumer.accept(error);
        }
    }
}
