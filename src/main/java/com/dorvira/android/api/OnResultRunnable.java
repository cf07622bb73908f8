package com.dorvira.android.api;

import com.dorvira.android.model.NObject;

/**
 * Receives the response body as an NObject after its code field has been checked.
 */
public interface OnResultRunnable<T extends NObject> {
    /**
     * function to be run by the caller.
     */
    public void run(T data);
}
