/*
 * Keeps observers in a list and passes an argument to each one in the order they were registered;
 * add and remove refuse null with a warning.
 */
package com.selsatec.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class Observers {
    private static final String TAG = "Observers";

    /**
     * Not synchronized. Duplicates are allowed, and remove takes out only the first match.
     */
    private final List<Observer> observers = new ArrayList<>();

    public void add(Observer o) {
        if(o != null)
            observers.add(o);
        else
            Log.w(TAG, "无效的参数，o=null！");
    }

    public void remove(Observer o) {
        if(o != null)
            observers.remove(o);
        else
            Log.w(TAG, "无效的参数，o=null！");
    }

    public void clear() {
        observers.clear();
    }

    public void notifyAll(Object arg) {
        for (Observer observer : observers)
        {
            if(observer != null) {
                // The Observable argument is always null here, so observers must work from arg
                // alone.
                observer.update(null, arg);
            }
        }
    }
    public List<Observer> getObservers() {
        // Returns the live list, so the caller's changes decide who is notified.
        return observers;
    }
}
