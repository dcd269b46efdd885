/*
 * Carries an SFEvent tag with an optional parameter list, built the same way as MsgMgrEvent. The
 * tag-only constructor leaves params null, the other constructors fill one or two entries, and
 * addParams creates the list on first use.
 */
package com.oblato.zozo.event;

import java.util.ArrayList;

public class ShifuEvent {

    public SFEvent event;
    public SFEvent getEvent() {
        return event;
    }

    public void setEvent(SFEvent event) {
        this.event = event;
    }


    /**
     * Null until a parameter is added, so callers of getParams must allow for null.
     */
    public ArrayList<Object> params;

    public void addParams(Object ob) {
        if (this.params == null)
            this.params = new ArrayList<Object>(1);
        this.params.add(ob);
    }

    public ArrayList<Object> getParams() {
        return this.params;
    }

    public ShifuEvent(SFEvent e) {
        super();

        this.event = e;
    }

    public ShifuEvent(SFEvent e, Object param) {
        super();

        this.event = e;
        this.params = new ArrayList<Object>(1);
        this.params.add(param);
    }

    public ShifuEvent(SFEvent e, Object param1, Object param2) {
        super();

        this.event = e;
        this.params = new ArrayList<Object>(2);
        this.params.add(param1);
        this.params.add(param2);
    }



    public enum SFEvent {

        SFE_DATACHANGED,
        SFE_NEEDWEBUPDATE,
        SFE_ITEMCHAGED,
        SFE_ITEMPUBED,

    }
}
