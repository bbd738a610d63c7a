// Stand-in for Google Play services' Task: the outcome of a check that is already
// done, handed to each listener on the given activity's UI thread.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T>
{
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception)
    {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> addOnSuccessListener(Activity activity, final OnSuccessListener<? super T> listener)
    {
        if (exception == null)
        {
            activity.runOnUiThread(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, final OnFailureListener listener)
    {
        if (exception != null)
        {
            activity.runOnUiThread(() -> listener.onFailure(exception));
        }
        return this;
    }
}
