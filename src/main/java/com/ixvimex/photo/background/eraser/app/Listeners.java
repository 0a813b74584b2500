/*
 * Declares a single no-argument callback, onDrawChanged, for implementers to be notified through.
 */
package com.ixvimex.photo.background.eraser.app;

public class Listeners {

    public interface OnDrawChangedListener {
        void onDrawChanged();
    }
}
