package com.lorvelin.android.myoncalldoc.interfaces;

/**
 * Base of everything an IObservable sends to its observers. Subclasses (WebEvent, SocketEvent)
 * declare their own code and data. token tells which request an event answers; 0 when unused.
 */
public abstract class Event {

    public int token;
}
