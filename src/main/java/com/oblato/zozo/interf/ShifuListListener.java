/*
 * Callbacks for a Shifu list: pull to load more, an item click, a chat request with a shifu uid,
 * and onQiangClicked.
 */
package com.oblato.zozo.interf;

import com.oblato.zozo.model.Shifu;

public interface ShifuListListener {
    public void onPullloadMore();
    public void onItemClicked(Shifu item);
    public void onChatClicked(long shifuuid);
    public void onQiangClicked(Shifu item);
}
