package com.dallavan.weatherapp.callbacks;

/**
 * Process-wide holder for the one listener that hears about a failed location lookup; registering
 * a new listener replaces the previous one.
 */
public class CallbackRegistry {
    private static CallbackRegistry instance;

    private LoadFailureListener loadFailureListener;

    private CallbackRegistry() {
    }

    public static CallbackRegistry getInstance() {
        if (instance == null) {
            instance = new CallbackRegistry();
        }
        return instance;
    }

    public void register(LoadFailureListener listener) {
        this.loadFailureListener = listener;
    }

    public LoadFailureListener getLoadFailureListener() {
        return loadFailureListener;
    }

    public interface LoadFailureListener {
        void onLocationFailed();
    }
}
