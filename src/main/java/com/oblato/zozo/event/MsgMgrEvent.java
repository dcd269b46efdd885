/*
 * Carries a message-manager notification made of an MMEvent tag and an optional list of
 * parameters. A constructor or setEvent sets the tag. The one- and two-argument constructors fill
 * the parameter list, and addParams appends to it, creating the list on first use. Subscribers
 * such as B0_HomeFragment switch on getEvent() to decide what to do.
 */
package com.oblato.zozo.event;

import java.util.ArrayList;

public class MsgMgrEvent {

    public MMEvent event;
    public MMEvent getEvent() {
        return event;
    }

    public void setEvent(MMEvent event) {
        this.event = event;
    }


    /**
     * Stays null after the tag-only constructor until addParams is called, so getParams can return
     * null.
     */
    public ArrayList<Object> params;

    /**
     * Creates the list lazily and then appends, so parameters keep their insertion order.
     */
    public void addParams(Object ob) {
        if (this.params == null)
            this.params = new ArrayList<Object>(1);
        this.params.add(ob);
    }

    public ArrayList<Object> getParams() {
        return this.params;
    }

    public MsgMgrEvent(MMEvent e) {
        super();

        this.event = e;
    }

    public MsgMgrEvent(MMEvent e, Object param) {
        super();

        this.event = e;
        this.params = new ArrayList<Object>(1);
        this.params.add(param);
    }

    public MsgMgrEvent(MMEvent e, Object param1, Object param2) {
        super();

        this.event = e;
        this.params = new ArrayList<Object>(2);
        this.params.add(param1);
        this.params.add(param2);
    }


    /**
     * B0_HomeFragment reacts to MME_DIDUPDATELOCATION, MME_CALLUPDATEHOMEDATA,
     * MME_DIDUPDATESMARTMATCH and MME_DIDUPDATECOMPANY and ignores every other tag.
     */
    public enum MMEvent {

        MME_NONE,

        MME_DIDRECEIVEAMSG,
        MME_DIDRECEIVEOFFLINEMSG,
        MME_DIDSENDOUTAMSG,
        MME_DIDSENDRECIVEACK,

        MME_DIDOFFLINEMSGDOWNLOADED,
        MME_DIDOFFLINECHATDOWNLOADED,

        MME_DIDREMOVEAMESSAGE,
        MME_DIDREMOVEACHAT,

        MME_DIDRECEIVEAMSGREADSTATE,
        MME_DIDSETCHATREADSTATE,

        MME_DIDCHANGEXFRAMEMGRSTATE,

        MME_UNREADNUMCHANGED,

        MME_DIDRECEIVEBEREADMSG,
        MME_DIDSENDOUTREADSTATEMSG,


        MME_DIDMSGMGRFINISHEDINIT,

        MME_DIDLOADCHATS,

        MME_DIDWEBUPDATECONTACTS,

        MME_DIDUNLOCKCONTACTS,

        MME_DIDCHANGECONTACTSGROUP,

        MME_DIDAUTODESTROYMSGDIEWITHCID,
        MME_DIDAUTODESTROYMSGDIE,
        MME_NEEDREFRESHADDFRIEND,


        MME_DIDUPDATECOMPANY,
        MME_DIDUPDATELOCATION,
        MME_DIDUPDATECITY,

        MME_DIDUPDATESMARTMATCH,


        MME_CALLUPDATEHOMEDATA,
    }
}
