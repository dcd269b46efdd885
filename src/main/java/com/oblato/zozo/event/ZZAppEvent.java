/*
 * Lists the application's login and logout event tags.
 */
package com.oblato.zozo.event;

public enum ZZAppEvent {

    // LOGIN

    ZZE_LOGINING,
    ZZE_LOGIN,

    ZZE_LOGOUT,

}
