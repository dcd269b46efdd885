/*
 * Callback interface that receives the integer index of the selected item.
 */
package com.external.pickerview.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
