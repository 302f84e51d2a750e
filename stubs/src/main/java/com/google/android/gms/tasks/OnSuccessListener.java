// Stand-in for Google Play services tasks (com.google.android.gms.tasks): a result that is already there.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
