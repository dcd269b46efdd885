package com.external.pickerview.adapter;

/**
 * Wheel adapter interface
 */

public interface WheelAdapter<T> {

    /**
     * Gets items count
     *
     * @return the count of wheel items
     */
    public int getItemsCount();

    /**
     * Gets a wheel item by index.
     *
     * @param index the item index
     * @return the wheel item
     */
    public T getItem(int index);

    /**
     * Gets the index of an item.
     *
     * @return the item index
     */
    public int indexOf(T o);
}
