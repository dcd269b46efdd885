/*
 * A single callback invoked on logout.
 */
package com.oblato.zozo.interf;

public interface OnLogoutListener {
    public void onLogout();
}
