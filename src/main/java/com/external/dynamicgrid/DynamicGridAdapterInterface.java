/*
 * Contract for a grid adapter that moves an item between positions and reports column count.
 */
package com.external.dynamicgrid;

public interface DynamicGridAdapterInterface {

    void reorderItems(int originalPosition, int newPosition);

    boolean canReorder(int position);

    int getColumnCount();
}
