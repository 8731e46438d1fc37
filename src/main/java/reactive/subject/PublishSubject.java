/*
 * Multicasts events to every current subscriber without locks. Subscribers live in a copy-on-write
 * array inside an AtomicReference, and add and remove retry compare-and-set until they win. After
 * onError or onComplete the array is swapped for TERMINATED, and later subscribers receive the
 * stored error or a completion at once. Each subscriber is wrapped in a PublishDisposable, whose
 * AtomicBoolean state is its disposed flag.
 */
package reactive.subject;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class PublishSubject<T> extends Subject<T> {
    /**
     * TERMINATED and EMPTY are separate zero-length arrays compared by identity; keeping them
     * distinct is what lets add and remove tell a finished subject from one that has no
     * subscribers.
     */
    static final PublishDisposable[] TERMINATED = new PublishDisposable[0];
    static final PublishDisposable[] EMPTY = new PublishDisposable[0];
    /**
     * Written before getAndSet(TERMINATED) in onError, and read in subscribeActual only after add
     * has seen TERMINATED, so the atomic reference orders the write before the read.
     */
    Throwable error;
    final AtomicReference<PublishDisposable<T>[]> subscribers = new AtomicReference<PublishDisposable<T>[]>(EMPTY);

    static final class PublishDisposable<T> extends AtomicBoolean implements Disposable {
        final Observer<? super T> actual;
        final PublishSubject<T> parent;

        PublishDisposable(Observer<? super T> actual, PublishSubject<T> parent) {
            this.actual = actual;
            this.parent = parent;
        }

        public void onNext(T t) {
            if (!get()) actual.onNext(t);
        }

        /**
         * An error that reaches a disposed subscriber is sent to RxJavaPlugins.onError rather than
         * dropped.
         */
        public void onError(Throwable t) {
            if (get()) RxJavaPlugins.onError(t);
            else actual.onError(t);
        }

        public void onComplete() {
            if (!get()) actual.onComplete();
        }

        /**
         * compareAndSet ensures remove runs at most once, even when dispose is called
         * concurrently.
         */
        public void dispose() {
            if (compareAndSet(false, true)) {
                parent.remove(this);
            }
        }

        public boolean isDisposed() {
            return get();
        }

    }

    public static <T> PublishSubject<T> create() {
        return new PublishSubject<T>();
    }

    PublishSubject() {
    }

    /**
     * onSubscribe runs before add, so the observer may dispose during that call; the check after
     * add then removes it again. If add fails, the subject has already terminated.
     */
    protected void subscribeActual(Observer<? super T> observer) {
        PublishDisposable<T> ps = new PublishDisposable<T>(observer, this);
        observer.onSubscribe(ps);
        if (add(ps)) {
            if (ps.isDisposed()) {
                remove(ps);
            }
        } else {
            Throwable ex = error;
            if (ex != null) {
                observer.onError(ex);
            } else {
                observer.onComplete();
            }
        }
    }

    /**
     * Each attempt copies the current array with the new subscriber appended (2 entries become 3);
     * if another thread swapped the array first, the loop retries with the new one.
     */
    boolean add(PublishDisposable<T> ps) {
        for (; ; ) {
            PublishDisposable[] current = this.subscribers.get();
            if (current == TERMINATED) {
                return false;
            }

            int n = current.length;

            @SuppressWarnings("unchecked") PublishDisposable<T>[] updated = new PublishDisposable[n + 1];
            System.arraycopy(current, 0, updated, 0, n);
            updated[n] = ps;

            if (this.subscribers.compareAndSet(current, updated)) {
                return true;
            }
        }
    }

    /**
     * Matches by identity and returns quietly if the subscriber is absent. A single-entry array
     * becomes the shared EMPTY; otherwise the entries around j are copied, so with n = 3 and j =
     * 1, slot 0 is kept and slot 2 moves into slot 1.
     */
    @SuppressWarnings("unchecked")
    void remove(PublishDisposable<T> ps) {
        for (; ; ) {
            PublishDisposable[] current = this.subscribers.get();
            if (current == TERMINATED || current == EMPTY) {
                return;
            }

            int n = current.length;
            int j = -1;

            for (int i = 0; i < n; i++) {
                if (current[i] == ps) {
                    j = i;
                    break;
                }
            }

            if (j < 0) {
                return;
            }

            PublishDisposable<T>[] updated;

            if (n == 1) {
                updated = EMPTY;
            } else {
                updated = new PublishDisposable[n - 1];

                System.arraycopy(current, 0, updated, 0, j);
                System.arraycopy(current, j + 1, updated, j, n - j - 1);
            }

            if (this.subscribers.compareAndSet(current, updated)) {
                return;
            }
        }
    }

    /**
     * Upstream is disposed only when this subject has already terminated.
     */
    public void onSubscribe(Disposable s) {
        if (this.subscribers.get() == TERMINATED) {
            s.dispose();
        }
    }

    /**
     * Iterates a snapshot of the array, so an observer added during the loop does not receive t.
     */
    public void onNext(T t) {
        ObjectHelper.requireNonNull(t, "onNext called with null. Null values are generally not allowed in 2.x operators and sources.");
        PublishDisposable[] current = this.subscribers.get();
        for (PublishDisposable publishDisposable : current) {
            publishDisposable.onNext(t);
        }
    }

    /**
     * If two threads both pass the TERMINATED check, the second getAndSet returns TERMINATED,
     * which is empty, so no subscriber gets a second terminal event.
     */
    public void onError(Throwable t) {
        ObjectHelper.requireNonNull(t, "onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        if (this.subscribers.get() == TERMINATED) {
            RxJavaPlugins.onError(t);
            return;
        }
        this.error = t;
        for (PublishDisposable publishDisposable : this.subscribers.getAndSet(TERMINATED)) {
            publishDisposable.onError(t);
        }
    }

    public void onComplete() {
        if (this.subscribers.get() != TERMINATED) {
            for (PublishDisposable publishDisposable : this.subscribers.getAndSet(TERMINATED)) {
                publishDisposable.onComplete();
            }
        }
    }
}
