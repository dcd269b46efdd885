/*
 * Callbacks for a click on a QiangPeople item, or for a click on a view inside it that carries a
 * touid.
 */
package com.oblato.zozo.interf;

import com.oblato.zozo.model.QiangPeople;

public interface QiangPeopleListener {
    public void onItemClick(QiangPeople item);
    public void onItemViewClick(QiangPeople item, int touid);
}
