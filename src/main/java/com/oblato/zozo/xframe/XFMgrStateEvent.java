/*
 * Names the six connection states of the message manager, from disconnected to connected.
 */
package com.oblato.zozo.xframe;

/**
 * @enum XFMgrStateEvent
 * @brief 消息管理状态.
 */
public enum XFMgrStateEvent {
    STATE_XFMGR_DISCONNECTED,
    STATE_XFMGR_CONNECTING,
    STATE_XFMGR_OPENING,	
    STATE_XFMGR_NEGOTIATING,
    STATE_XFMGR_LOGINING,
    STATE_XFMGR_CONNECTED,
}
