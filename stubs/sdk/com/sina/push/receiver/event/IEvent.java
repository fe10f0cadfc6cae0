// Stand-in for the Sina push SDK's IEvent: an event with a type and a payload.
package com.sina.push.receiver.event;

public interface IEvent<T> {
    int getType();

    T getPayload();
}
