/*
 * Callback interface that receives a single untyped object when a dismissal is reported.
 */
package com.external.pickerview.listener;

public interface OnDismissListener {
    void onDismiss(Object obj);
}
