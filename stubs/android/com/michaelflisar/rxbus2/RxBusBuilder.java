/*
 * Stand-in for RxBus2's RxBusBuilder: subscribes a consumer to the events of one type.
 */
package com.michaelflisar.rxbus2;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public final class RxBusBuilder<T> {
    private final Class<T> type;

    private RxBusBuilder(Class<T> type) {
        this.type = type;
    }

    public static <T> RxBusBuilder<T> create(Class<T> type) {
        return new RxBusBuilder<>(type);
    }

    public Disposable subscribe(Consumer<T> consumer) {
        return RxBus.get().events.ofType(type).subscribe(consumer);
    }
}
