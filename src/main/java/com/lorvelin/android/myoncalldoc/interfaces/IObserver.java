package com.lorvelin.android.myoncalldoc.interfaces;

/**
 * Receives the events of an IObservable it is registered with.
 */
public interface IObserver {

    void handleEvent(Event event);
}
