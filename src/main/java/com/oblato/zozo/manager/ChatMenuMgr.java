/*
 * Defines the chat attachment menu: six integer ids and a fixed array that pairs each id with an
 * icon drawable and a label.
 */
package com.oblato.zozo.manager;

import com.oblato.zozo.R;
import com.oblato.zozo.model.ChatMenuModel;

public class ChatMenuMgr {
    public static final int CHATMENU_GALLERY = 0;
    public static final int CHATMENU_CAMERA = 1;
    public static final int CHATMENU_CONTACT = 2;
    public static final int CHATMENU_FILE = 3;
    public static final int CHATMENU_LOCATION = 4;
    public static final int CHATMENU_JIFEN = 5;
    /**
     * Entries are listed in ascending id order, so each CHATMENU_ id equals its index in this
     * array.
     */
    public static final ChatMenuModel[] MENUDATA = {
            ChatMenuModel.createInstance(R.drawable.shareitem_gallery, "照片", CHATMENU_GALLERY),
            ChatMenuModel.createInstance(R.drawable.shareitem_camera, "拍摄", CHATMENU_CAMERA),
            ChatMenuModel.createInstance(R.drawable.shareitem_contact, "名片", CHATMENU_CONTACT),
            ChatMenuModel.createInstance(R.drawable.shareitem_file, "文件", CHATMENU_FILE),
            ChatMenuModel.createInstance(R.drawable.shareitem_location, "位置", CHATMENU_LOCATION),
            ChatMenuModel.createInstance(R.drawable.shareitem_jifen, "积分", CHATMENU_JIFEN),
    };
}
