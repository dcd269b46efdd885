/*
 * Holds one chat message record and converts into it from three sources: another TMessage, a
 * TNotify, or an offline-message JSON object. fromOfflineMsg turns a numeric wire "type" into a
 * chattype/msgtype pair. For wire types 76 and 77, the first character of the message text picks
 * the msgtype instead. chatWith and isMyMessage read the direction, the two globalkeys and the
 * chat type. They tell who the other party is and whether the record concerns the current user.
 * Both fromOfflineMsg and isMyMessage read the current globalkey from the shared Login singleton,
 * so their results depend on who is logged in at call time.
 */
package com.oblato.zozo.db.entity;

import android.util.Log;

import com.oblato.zozo.model.Login;

import org.json.JSONObject;

public class TMessage {

    /**
     * Boxed so it can be null: the no-arg constructor leaves it null, while the TNotify
     * constructor sets it to 0L.
     */
    private Long mid;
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


    public TMessage() {
    }

    public TMessage(Long mid) {
        this.mid = mid;
    }

    /**
     * Argument order differs from field order: chattype, msgstate and msgdir come before message,
     * and msgtype and control follow it. Swapped short arguments still compile, so callers must
     * match this exact sequence.
     */
    public TMessage(Long mid, long cid, long messageid, long fromgk, long togk, short chattype, short msgstate, short msgdir, String message, short msgtype, short control, long msgdate, long bereadtime) {
        this.mid = mid;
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

    public Long getMid() {
        return mid;
    }

    public void setMid(Long mid) {
        this.mid = mid;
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
        return this.msgstate;
    }

    public void setMsgstate(short msgstate) {
        this.msgstate = msgstate;
    }

    public short getMsgdir() {
        return this.msgdir;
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
     * Copies field by field, so the copy has the same mid as the source, including null.
     */
    public TMessage(TMessage msg) {
        this.mid = msg.getMid();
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

    /**
     * Copies every field from the notification except its nid; the new message's id is always 0L.
     */
    public TMessage(TNotify noti) {
        this.mid = 0L;
        this.cid = noti.getCid();
        this.messageid = noti.getMessageid();
        this.fromgk = noti.getFromgk();
        this.togk = noti.getTogk();
        this.msgdate = noti.getMsgdate();
        this.bereadtime = noti.getBereadtime();

        this.message = noti.getMessage();
        this.chattype = noti.getChattype();
        this.msgstate = noti.getMsgstate();
        this.msgtype = noti.getMsgtype();
        this.msgdir = noti.getMsgdir();
        this.control = noti.getControl();
    }

    /**
     * optLong, optInt and optString return 0 or "" for missing keys, so absent fields become zero
     * or empty instead of throwing. mid, cid and bereadtime are not touched and keep their earlier
     * values.
     */
    public void fromOfflineMsg(JSONObject obj) {
        this.fromgk = obj.optLong("globalkey");
        // Every offline message is addressed to the logged-in user and gets direction 2, so
        // chatWith on it returns the sender's fromgk.
        this.togk = Login.instance().globalkey;
        this.messageid = obj.optLong("msgid");
        this.msgdate = obj.optLong("date");
        this.message = obj.optString("msg");
        this.msgstate = 20;
        this.msgdir = 2;
        this.control = (short) obj.optInt("control");

        // The type is narrowed to short before the switch: for example, 65584 becomes 48 and takes
        // case 48. A missing "type" reads as 0 and falls to the default branch.
        switch ((short) obj.optInt("type")) {
            case 48:
                this.chattype = 1;
                this.msgtype = 20;
                break;

            case 65:
                this.chattype = 1;
                this.msgtype = 22;
                break;

            case 66:
                this.chattype = 1;
                this.msgtype = 23;
                break;

            // Wire type 76 fixes chattype at 6 and picks msgtype from the first letter of the
            // text; for example, a message starting with 'c' gets msgtype 83.
            case 76:
                this.chattype = 6;
                // 根据消息类型转换sdk内部的消息类型
                char charmt = this.message.charAt(0);
                switch (charmt) {
                    case 'a':
                        this.msgtype = 82;
                        break;
                    case 'b':
                        this.msgtype = 86;
                        break;
                    case 'c':
                        this.msgtype = 83;
                        break;
                    case 'd':
                        this.msgtype = 84;
                        break;
                    case 'e':
                        this.msgtype = 85;
                        break;
                    case 'f':
                        this.msgtype = 80;
                        break;
                    case 'g':
                        this.msgtype = 81;
                        break;
                    // An unknown leading character still produces a record, with msgtype 1 and
                    // chattype 6, and logs an error.
                    default:
                        this.msgtype = 1;
                        Log.e("[ZOZO]", "BAD COM FRAME FOUND");
                        break;
                }
                break;

            // Here the first letter sets both fields: 'a' to 'f' give chattype 5 with msgtype 100
            // to 105, not in letter order ('a' is 102, 'c' is 100). 'g' to 'n' give chattype 7
            // with msgtype 120 to 127 in order.
            case 77:
                char charst = this.message.charAt(0);
                switch (charst) {
                    case 'a':
                        this.msgtype = 102;
                        this.chattype = 5;
                        break;

                    case 'b':
                        this.msgtype = 103;
                        this.chattype = 5;
                        break;

                    case 'c':
                        this.msgtype = 100;
                        this.chattype = 5;
                        break;

                    case 'd':
                        this.msgtype = 101;
                        this.chattype = 5;
                        break;

                    case 'e':
                        this.msgtype = 104;
                        this.chattype = 5;
                        break;

                    case 'f':
                        this.msgtype = 105;
                        this.chattype = 5;
                        break;

                    case 'g':
                        this.msgtype = 120;
                        this.chattype = 7;
                        break;

                    case 'h':
                        this.msgtype = 121;
                        this.chattype = 7;
                        break;

                    case 'i':
                        this.msgtype = 122;
                        this.chattype = 7;
                        break;

                    case 'j':
                        this.msgtype = 123;
                        this.chattype = 7;
                        break;

                    case 'k':
                        this.msgtype = 124;
                        this.chattype = 7;
                        break;

                    case 'l':
                        this.msgtype = 125;
                        this.chattype = 7;
                        break;

                    case 'm':
                        this.msgtype = 126;
                        this.chattype = 7;
                        break;

                    case 'n':
                        this.msgtype = 127;
                        this.chattype = 7;
                        break;

                    // Only msgtype is assigned here, so chattype keeps whatever value it had
                    // before the call (0 on a new object).
                    default:
                        this.msgtype = 1;
                        Log.e("[ZOZO]", "BAD MSGCENTER FRAME FOUND");
                        break;
                }
                break;

            // Wire codes 97 to 104 map to chattype 1, with msgtype equal to the code minus 96; for
            // example, 99 gives 3.
            case 97:
                this.chattype = 1;
                this.msgtype = 1;
                break;

            case 98:
                this.chattype = 1;
                this.msgtype = 2;
                break;

            case 99:
                this.chattype = 1;
                this.msgtype = 3;
                break;

            case 100:
                this.chattype = 1;
                this.msgtype = 4;
                break;

            case 101:
                this.chattype = 1;
                this.msgtype = 5;
                break;

            case 102:
                this.chattype = 1;
                this.msgtype = 6;
                break;

            case 103:
                this.chattype = 1;
                this.msgtype = 7;
                break;

            case 104:
                this.chattype = 1;
                this.msgtype = 8;
                break;

            // Wire codes 110 to 117 map to chattype 2, with msgtype equal to the code minus 109;
            // for example, 112 gives 3.
            case 110:
                this.chattype = 2;
                this.msgtype = 1;
                break;

            case 111:
                this.chattype = 2;
                this.msgtype = 2;
                break;

            case 112:
                this.chattype = 2;
                this.msgtype = 3;
                break;

            case 113:
                this.chattype = 2;
                this.msgtype = 4;
                break;

            case 114:
                this.chattype = 2;
                this.msgtype = 5;
                break;

            case 115:
                this.chattype = 2;
                this.msgtype = 6;
                break;

            case 116:
                this.chattype = 2;
                this.msgtype = 7;
                break;

            case 117:
                this.chattype = 2;
                this.msgtype = 8;
                break;

            // Any unlisted code, including a missing type, becomes a chattype 1, msgtype 1 record
            // and logs an error instead of being rejected.
            default:
                this.chattype = 1;
                this.msgtype = 1;
                Log.e("[ZOZO]", "Error ! 未知类型的消息");
                break;
        }
    }

    /**
     * Only msgdir 1 returns the recipient. Every other value, including 0 and the 2 set by
     * fromOfflineMsg, returns the sender.
     */
    public long chatWith() {
        return msgdir == 1 ? togk : fromgk;
    }

    /**
     * True for every chattype 2 record whoever the recipient is; otherwise true only when togk
     * matches the globalkey of whoever is logged in right now.
     */
    public boolean isMyMessage() {
        return this.chattype == 2 || this.togk == Login.instance().globalkey;
    }
}
