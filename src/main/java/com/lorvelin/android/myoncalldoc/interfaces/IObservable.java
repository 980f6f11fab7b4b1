package com.lorvelin.android.myoncalldoc.interfaces;

/**
 * Source of events: keeps its observers and passes each event to all of them.
 */
public interface IObservable {

    void registerObserver(IObserver observer);

    void removeObserver(IObserver observer);

    void notifyObservers(Event event);
}
