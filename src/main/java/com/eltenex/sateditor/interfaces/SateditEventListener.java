/*
 * Single-method callback that receives an info text string.
 */
package com.eltenex.sateditor.interfaces;

public interface SateditEventListener {
    void updateInfo(String infoText);
}
