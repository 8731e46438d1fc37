/*
 * Exercises the project's PublishSubject and its serialized wrapper with RxJava 2 observers. The
 * tests cover delivery to current subscribers, removal of one observer among several, terminal
 * events reaching late subscribers, and reentrant emission. Recorder logs begin and end markers
 * around each onNext and can run a one-shot action from inside the first call. That action is how
 * the tests emit while another emission is still in progress. The after-method resets RxJava's
 * plugins because one test installs a global error handler.
 */
package reactive.subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubjectTest {

    /** Records every event; re-emits through a subject from inside onNext when told to. */
    static class Recorder implements Observer<String> {
        final List<String> events = new ArrayList<String>();
        Runnable onFirst;

        @Override public void onSubscribe(Disposable d) { }

        @Override public void onNext(String s) {
            events.add("begin " + s);
            if (onFirst != null) {
                // The field is cleared before the action runs, so the action fires for only one
                // onNext even when it emits again.
                Runnable r = onFirst;
                onFirst = null;
                r.run();
            }
            events.add("end " + s);
        }

        @Override public void onError(Throwable e) { events.add("error " + e.getMessage()); }
        @Override public void onComplete() { events.add("complete"); }
    }

    @After
    public void resetPlugins() {
        RxJavaPlugins.reset();
    }

    @Test
    public void publishDeliversToSubscribedObserversUntilDisposed() {
        PublishSubject<String> subject = PublishSubject.create();
        // test() subscribes a TestObserver, so both observers receive a.
        TestObserver<String> kept = subject.test();
        TestObserver<String> disposed = subject.test();

        subject.onNext("a");
        disposed.dispose();
        subject.onNext("b");
        subject.onComplete();

        kept.assertValues("a", "b").assertComplete();
        // Once disposed, the observer gets neither b nor the completion.
        disposed.assertValues("a").assertNotComplete();
    }

    @Test
    public void serializedSubjectDeliversReentrantEventsInOrder() {
        PublishSubject<String> subject = PublishSubject.create();
        final Subject<String> serialized = subject.toSerialized();
        // Serializing a subject that is already serialized returns the same instance.
        assertSame(serialized, serialized.toSerialized());

        Recorder recorder = new Recorder();
        serialized.subscribe(recorder);
        recorder.onFirst = new Runnable() {
            @Override public void run() {
                // queued while "1" is emitted: the upstream goes to onSubscribe, not onNext
                serialized.onSubscribe(Disposables.empty());
                // Because of serialization, 2 is queued and delivered after end 1 instead of being
                // nested inside the handling of 1.
                serialized.onNext("2");
            }
        };
        serialized.onNext("1");
        serialized.onComplete();

        assertEquals(Arrays.asList("begin 1", "end 1", "begin 2", "end 2", "complete"), recorder.events);
    }

    @Test
    public void removingAnObserverKeepsTheOthers() {
        PublishSubject<String> subject = PublishSubject.create();
        TestObserver<String> first = subject.test();
        TestObserver<String> middle = subject.test();
        TestObserver<String> last = subject.test();
        // Disposing the middle of three observers must leave the first and the last still
        // subscribed.
        middle.dispose();
        subject.onNext("a");

        first.assertValues("a");
        middle.assertNoValues();
        last.assertValues("a");
    }

    @Test
    public void terminalEventsReachLateObserversAndEndTheSubject() {
        final List<Throwable> undelivered = new ArrayList<Throwable>();
        // Collects errors that reach the global handler instead of an observer.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override public void accept(Throwable t) {
                undelivered.add(t);
            }
        });

        PublishSubject<String> failed = PublishSubject.create();
        TestObserver<String> early = failed.test();
        IllegalStateException error = new IllegalStateException("boom");
        failed.onError(error);
        early.assertError(error);
        // A subscriber arriving after the error receives that same error at once and no values.
        failed.test().assertError(error).assertNoValues();
        IllegalStateException second = new IllegalStateException("again");
        failed.onError(second);
        // The second onError has no observer to go to, so the global handler gets it as its only
        // entry.
        assertEquals(Arrays.<Throwable>asList(second), undelivered);

        PublishSubject<String> completed = PublishSubject.create();
        completed.onComplete();
        // onNext after completion is dropped, so the late subscriber sees only the completion.
        completed.onNext("late");
        completed.test().assertComplete().assertNoValues();
        Disposable upstream = Disposables.empty();
        completed.onSubscribe(upstream);
        // Offering an upstream to a terminated subject disposes that upstream at once.
        assertTrue(upstream.isDisposed());
    }

    @Test
    public void terminalEventsWhileEmittingFollowOrReplaceTheQueue() {
        final Subject<String> completing = PublishSubject.<String>create().toSerialized();
        Recorder recorder = new Recorder();
        completing.subscribe(recorder);
        recorder.onFirst = new Runnable() {
            @Override public void run() {
                completing.onNext("2");
                completing.onComplete();
            }
        };
        completing.onNext("1");
        // Both the queued 2 and the completion wait until 1 finishes, then arrive in the order
        // they were sent.
        assertEquals(Arrays.asList("begin 1", "end 1", "begin 2", "end 2", "complete"), recorder.events);

        final Subject<String> failing = PublishSubject.<String>create().toSerialized();
        Recorder failed = new Recorder();
        failing.subscribe(failed);
        failed.onFirst = new Runnable() {
            @Override public void run() {
                failing.onNext("2");
                failing.onError(new IllegalStateException("boom"));
            }
        };
        failing.onNext("1");
        // The error was queued after 2, yet 2 is never delivered: a queued error replaces the
        // pending values.
        assertEquals(Arrays.asList("begin 1", "end 1", "error boom"), failed.events);
    }
}
