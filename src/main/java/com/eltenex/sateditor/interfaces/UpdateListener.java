/*
 * Single-method callback that delivers one updated String value.
 */
package com.eltenex.sateditor.interfaces;

public interface UpdateListener {
    void onUpdated(String value);
}
