/*
 * Contract for objects that save to and load from a named file and have an initDefault method;
 * loadFromFile returns a boolean.
 */
package com.oblato.zozo.interf;

public interface LocalFileCache {
    public void saveToFile(String filename);
    public boolean loadFromFile(String filename);
    public void initDefault();
}
