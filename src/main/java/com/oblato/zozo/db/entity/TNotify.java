/*
 * Carries the same thirteen data fields as TMessage, with nid as its own id. It can be built
 * empty, from an id, from all fields, or from a TMessage. The TMessage-based constructor and
 * TMessage's TNotify-based constructor copy every field between the two types. They differ only in
 * how the id is set.
 */
package com.oblato.zozo.db.entity;

public class TNotify {

    /**
     * Boxed so it can be null: it is null after the no-arg constructor and after conversion from a
     * TMessage.
     */
    private Long nid;
    private long cid;
    private long messageid;
    private long fromgk;
    private long togk;
    private long msgdate;
    private long bereadtime;
    private String message;
    private short chattype;   // 会话类型
    private short msgstate;  // 消息状态
    private short msgtype;   // 消息类型
    private short msgdir;    // 消息方向
    private short control;   // 消息控制字段


    public TNotify() {
    }

    public TNotify(Long nid) {
        this.nid = nid;
    }

    /**
     * Uses the same argument order as the matching TMessage constructor: message sits between
     * msgdir and msgtype, and all shorts must be passed in that exact order.
     */
    public TNotify(Long nid, long cid, long messageid, long fromgk, long togk, short chattype, short msgstate, short msgdir, String message, short msgtype, short control, long msgdate, long bereadtime) {
        this.nid = nid;
        this.cid = cid;
        this.messageid = messageid;
        this.fromgk = fromgk;
        this.togk = togk;
        this.chattype = chattype;
        this.msgstate = msgstate;
        this.msgdir = msgdir;
        this.message = message;
        this.msgtype = msgtype;
        this.control = control;
        this.msgdate = msgdate;
        this.bereadtime = bereadtime;
    }

    public Long getNid() {
        return nid;
    }

    public void setNid(Long nid) {
        this.nid = nid;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public long getMessageid() {
        return messageid;
    }

    public void setMessageid(long messageid) {
        this.messageid = messageid;
    }

    public long getFromgk() {
        return fromgk;
    }

    public void setFromgk(long fromgk) {
        this.fromgk = fromgk;
    }

    public long getTogk() {
        return togk;
    }

    public void setTogk(long userid) {
        this.togk = userid;
    }

    public short getChattype() {
        return this.chattype;
    }

    public void setChattype(short chatType) {
        this.chattype = chatType;
    }

    public short getMsgstate() {
        return msgstate;
    }

    public void setMsgstate(short msgstate) {
        this.msgstate = msgstate;
    }

    public short getMsgdir() {
        return msgdir;
    }

    public void setMsgdir(short msgdir) {
        this.msgdir = msgdir;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public short getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(short msgtype) {
        this.msgtype = msgtype;
    }

    public short getControl() {
        return control;
    }

    public void setControl(short control) {
        this.control = control;
    }

    public long getMsgdate() {
        return msgdate;
    }

    public void setMsgdate(long msgdate) {
        this.msgdate = msgdate;
    }

    public long getBereadtime() {
        return bereadtime;
    }

    public void setBereadtime(long bereadtime) {
        this.bereadtime = bereadtime;
    }

    /**
     * Every field but the id is copied; nid is set to null, not 0L. A round trip TMessage to
     * TNotify to TMessage keeps all data fields, but the final mid is 0L.
     */
    public TNotify(TMessage msg) {
        this.nid = null;
        this.cid = msg.getCid();
        this.messageid = msg.getMessageid();
        this.fromgk = msg.getFromgk();
        this.togk = msg.getTogk();
        this.msgdate = msg.getMsgdate();
        this.bereadtime = msg.getBereadtime();
        this.message = msg.getMessage();
        this.chattype = msg.getChattype();
        this.msgstate = msg.getMsgstate();
        this.msgtype = msg.getMsgtype();
        this.msgdir = msg.getMsgdir();
        this.control = msg.getControl();
    }
}
