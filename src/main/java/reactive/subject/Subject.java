/*
 * Base type that is both an Observable and an Observer. toSerialized returns this object if it is
 * already a SerializedSubject, so repeated calls never nest wrappers.
 */
package reactive.subject;

import io.reactivex.Observable;
import io.reactivex.Observer;

public abstract class Subject<T> extends Observable<T> implements Observer<T> {
    public final Subject<T> toSerialized() {
        if (this instanceof SerializedSubject) {
            return this;
        }
        return new SerializedSubject(this);
    }
}
