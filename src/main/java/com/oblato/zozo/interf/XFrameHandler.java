/*
 * Callbacks for incoming frames, one per kind: heartbeat, ack with its sequence number, error
 * code, negotiation response and login response bytes, and kick-out with an error code, a username
 * and a privacy byte. Unknown frames get their raw bytes. onHandleGenerelFrame carries the parsed
 * header fields plus the body array and an offset into it.
 */
package com.oblato.zozo.interf;

public interface XFrameHandler {
    public void onHandleHeartFrame();
    public void onHandleAckFrame(long mseq);
    public void onHandleErrorFrame(int errCode);
    public void onHandleFrame_NegoRsp(byte[] data);
    public void onHandleFrame_LoginRsp(byte[] data);
    public void onHandleFrame_KickOut(long errorcode, byte[] username, byte privacy);
    public void onHandleUnknownFrame(byte[] data);

    /**
     * 通用的消息底层接口
     */
    public void onHandleGenerelFrame(byte cmdtype, byte opera, long errorcode, long respseq,
                                     long keyid, long extend, byte privacy, byte[] body,
                                     int offset);
}
