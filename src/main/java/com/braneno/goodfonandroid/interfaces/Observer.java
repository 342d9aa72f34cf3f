/*
 * Generic callback that receives each value pushed out by ObserverMan.
 */
package com.braneno.goodfonandroid.interfaces;

public interface Observer<T> {

    public void onChange(T data);

}
