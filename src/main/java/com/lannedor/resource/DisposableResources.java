/*
 * A libGDX Array of Disposables that disposes each item in insertion order, then empties itself so
 * that a second dispose does nothing.
 */
package com.lannedor.resource;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/** Resources a screen owns, freed together when the screen is disposed. */
public class DisposableResources extends Array<Disposable> implements Disposable {
    @Override
    public void dispose() {
        for (int i = 0; i < this.size; i++) get(i).dispose();
        clear();
    }
}
