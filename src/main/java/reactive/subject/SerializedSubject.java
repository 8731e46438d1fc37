/*
 * Wraps another Subject so that calls from several threads reach it one at a time. The first
 * caller takes the emitter role by setting emitting under the lock; other callers store their
 * event in NotificationLite form in a queue, and the emitter delivers that queue through
 * drainLoop. The volatile done flag gives a lock-free early exit and is checked again under the
 * lock. Subscriptions go straight to the wrapped subject.
 */
package reactive.subject;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.util.AppendOnlyLinkedArrayList;
import io.reactivex.internal.util.AppendOnlyLinkedArrayList.NonThrowingPredicate;
import io.reactivex.internal.util.NotificationLite;
import io.reactivex.plugins.RxJavaPlugins;

final class SerializedSubject<T> extends Subject<T> implements NonThrowingPredicate<Object> {
    final Subject<T> downstream;
    /**
     * emitting and queue are only read and written under synchronized(this).
     */
    boolean emitting;
    AppendOnlyLinkedArrayList<Object> queue;
    volatile boolean done;

    SerializedSubject(Subject<T> actual) {
        this.downstream = actual;
    }

    protected void subscribeActual(Observer<? super T> observer) {
        this.downstream.subscribe(observer);
    }

    /**
     * Once done is set, the incoming Disposable is disposed rather than passed on.
     */
    public void onSubscribe(Disposable d) {
        boolean needDispose = true;
        if (!this.done) {
            synchronized (this) {
                if (!this.done) {
                    if (this.emitting) {
                        // another thread is emitting: queue the event for it
                        AppendOnlyLinkedArrayList<Object> q = this.queue;
                        if (q == null) {
                            q = new AppendOnlyLinkedArrayList(4);
                            this.queue = q;
                        }
                        q.add(NotificationLite.disposable(d));
                        return;
                    }
                    this.emitting = true;
                    needDispose = false;
                }
            }
        }
        if (needDispose) {
            d.dispose();
            return;
        }
        this.downstream.onSubscribe(d);
        drainLoop();
    }

    /**
     * Events that arrive after done are dropped without notice.
     */
    public void onNext(T t) {
        if (!this.done) {
            synchronized (this) {
                if (this.done) {
                    return;
                } else if (this.emitting) {
                    AppendOnlyLinkedArrayList<Object> q = this.queue;
                    if (q == null) {
                        q = new AppendOnlyLinkedArrayList(4);
                        this.queue = q;
                    }
                    q.add(NotificationLite.next(t));
                    return;
                } else {
                    this.emitting = true;
                }
            }
            this.downstream.onNext(t);
            drainLoop();
        }
    }

    /**
     * If done is already set, the error goes to RxJavaPlugins. reportError stays true when another
     * thread sets done between the volatile read and taking the lock.
     */
    public void onError(Throwable t) {
        boolean reportError = true;
        if (this.done) {
            RxJavaPlugins.onError(t);
            return;
        }
        synchronized (this) {
            if (!this.done) {
                this.done = true;
                if (this.emitting) {
                    AppendOnlyLinkedArrayList<Object> q = this.queue;
                    if (q == null) {
                        q = new AppendOnlyLinkedArrayList(4);
                        this.queue = q;
                    }
                    // the error replaces whatever is still queued
                    q.setFirst(NotificationLite.error(t));
                    return;
                }
                this.emitting = true;
                reportError = false;
            }
        }
        if (reportError) {
            RxJavaPlugins.onError(t);
        } else {
            this.downstream.onError(t);
        }
    }

    /**
     * Unlike an error, completion is appended to the queue, so onNext events already queued are
     * delivered before it.
     */
    public void onComplete() {
        if (!this.done) {
            synchronized (this) {
                if (this.done) {
                    return;
                }
                this.done = true;
                if (this.emitting) {
                    AppendOnlyLinkedArrayList<Object> q = this.queue;
                    if (q == null) {
                        q = new AppendOnlyLinkedArrayList(4);
                        this.queue = q;
                    }
                    q.add(NotificationLite.complete());
                    return;
                }
                this.emitting = true;
            }
            this.downstream.onComplete();
        }
    }

    // delivers queued events until the queue is empty, then releases the emitter role
    void drainLoop() {
        while (true) {
            AppendOnlyLinkedArrayList q;
            synchronized (this) {
                q = this.queue;
                if (q == null) {
                    this.emitting = false;
                    return;
                }
                // Clearing the queue under the lock lets other threads start a new queue while
                // this batch is delivered outside the lock.
                this.queue = null;
            }
            // forEachWhile stops once test returns true, which acceptFull reports for terminal
            // notifications.
            q.forEachWhile(this);
        }
    }

    /**
     * Returns true for terminal notifications, which makes forEachWhile stop early.
     */
    public boolean test(Object o) {
        return NotificationLite.acceptFull(o, this.downstream);
    }
}
