/*
 * Holds one chat entry: a nullable Long cid key, the value chatwith and a chattype code, set
 * through constructors or setters with no further logic.
 */
package com.oblato.zozo.db.entity;

public class TChat {

    /**
     * cid stays null until a key is assigned.
     */
    private Long cid;
    private long chatwith;
    private short chattype;

    public TChat() {
    }

    public TChat(Long cid) {
        this.cid = cid;
    }

    public TChat(Long cid, long chatwith, short chattype) {
        this.cid = cid;
        this.chatwith = chatwith;
        this.chattype = chattype;
    }

    public Long getCid() {
        return cid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public long getChatwith() {
        return chatwith;
    }

    public void setChatwith(long chatwith) {
        this.chatwith = chatwith;
    }

    public short getChattype() {
        return chattype;
    }

    public void setChattype(short chattype) {
        this.chattype = chattype;
    }

}
