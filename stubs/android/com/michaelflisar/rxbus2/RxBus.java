/*
 * Stand-in for the RxBus2 event bus, which no registry here serves: one RxJava 2 subject that every
 * event sent passes through to the live subscribers of its type.
 */
package com.michaelflisar.rxbus2;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public final class RxBus {
    private static final RxBus INSTANCE = new RxBus();

    final Subject<Object> events = PublishSubject.create().toSerialized();

    public static RxBus get() {
        return INSTANCE;
    }

    public void send(Object event) {
        events.onNext(event);
    }
}
