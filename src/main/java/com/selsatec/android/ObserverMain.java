package com.selsatec.android;

import java.util.Observable;
import java.util.Observer;

import net.renvovan.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * Provides an {@link Observer} to notify Observers on the Main Thread
 * <p>
 * Implementers must implement {@link #updateInMain(Observable, Object)}
 */
public abstract class ObserverMain implements Observer {

    @Override
    public void update(final Observable eventBus, final Object eventObject) {
        // Both arguments are passed on unchanged, and updateInMain is run through runOnMainThread
        // so subclasses can touch UI.
        MBThreadPoolExecutor.runOnMainThread(() -> updateInMain(eventBus, eventObject));
    }

    protected abstract void updateInMain(final Observable o, final Object arg);
}
