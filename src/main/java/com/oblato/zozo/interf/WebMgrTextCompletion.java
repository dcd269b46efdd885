/*
 * Web request callbacks: done, and parseText with the response text and an int tag.
 */
package com.oblato.zozo.interf;

public interface WebMgrTextCompletion {
    public void done();
    public void parseText(String text, int tag);
}
