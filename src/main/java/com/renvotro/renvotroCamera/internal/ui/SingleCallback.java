package com.renvotro.renvotroCamera.internal.ui;

/**
 * One callback carrying whether an item was selected, the item and its position.
 */
public interface SingleCallback<T, V, P> {
    void onSingleCallback(T selected, V item, P position);
}
