/*
 * Stand-in for RxBus2's RxDisposableManager: keeps subscriptions under a key until that key is
 * unsubscribed.
 */
package com.michaelflisar.rxbus2.rx;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import java.util.HashMap;
import java.util.Map;

public final class RxDisposableManager {
    private static final Map<Object, CompositeDisposable> DISPOSABLES = new HashMap<>();

    private RxDisposableManager() {
    }

    public static synchronized void addDisposable(Object key, Disposable disposable) {
        CompositeDisposable disposables = DISPOSABLES.get(key);
        if (disposables == null) {
            disposables = new CompositeDisposable();
            DISPOSABLES.put(key, disposables);
        }
        disposables.add(disposable);
    }

    public static synchronized void unsubscribe(Object key) {
        CompositeDisposable disposables = DISPOSABLES.remove(key);
        if (disposables != null) {
            disposables.dispose();
        }
    }
}
