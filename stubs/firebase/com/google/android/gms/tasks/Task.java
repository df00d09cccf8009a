// Stand-in for Play services' Task: the result of FirebaseMessaging.getToken, already complete.
package com.google.android.gms.tasks;

public final class Task<T> {
  private final T result;
  private final Exception error;

  private Task(T result, Exception error) { this.result = result; this.error = error; }

  public static <T> Task<T> done(T result) { return new Task<>(result, null); }

  public static <T> Task<T> failed(Exception error) { return new Task<>(null, error); }

  public boolean isSuccessful() { return error == null; }

  public T getResult() {
    // A failed task throws IllegalStateException here, where Play services throws
    // RuntimeExecutionException.
    if (error != null) throw new IllegalStateException(error);
    return result;
  }

  /** The task is already complete, so the listener runs at once. */
  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    listener.onComplete(this);
    return this;
  }
}
