package com.renvotro.renvotroCamera.internal.ui;

/**
 * One callback carrying a result, an error and a progress value together.
 */
public interface SingleCallback<T, V, P> {
    void onSingleCallback(T returnType, V error, P progress);
}
