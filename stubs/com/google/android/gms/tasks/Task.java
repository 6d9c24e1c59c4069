// Stand-in for Google Play services tasks (com.google.android.gms.tasks), not served by any registry:
// a result that is already there when the task is handed out (the stand-ins do their work at once).
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    /** The listener runs at once, on the calling thread: the task is always complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
