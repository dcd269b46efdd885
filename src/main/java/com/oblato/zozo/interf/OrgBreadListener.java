/*
 * Callback asking to navigate to the department whose id is given.
 */
package com.oblato.zozo.interf;

public interface OrgBreadListener {
    public void breadNav2Depart(int did);
}
