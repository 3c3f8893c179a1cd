/*
 * Callback that hands a single value of type T to its implementer.
 */
package com.belvarex.mobile.util;

public interface Receiver<T> {

    void receive(T value);
}
