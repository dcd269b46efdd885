/*
 * Connects a native frame codec in the zozosec library to Java code through an XFrameHandler. The
 * native prepare* methods build outgoing frames as byte arrays, and processFrame hands a received
 * frame to native code. Each onHandle* method logs its arguments under the tag [ZZSECJNI] and
 * forwards them unchanged to the stored handler, doing nothing more when that handler is null. A
 * shared instance is created lazily, but the constructor is also public.
 */
package com.oblato.zozoseckit;

import android.util.Log;

import com.oblato.zozo.interf.XFrameHandler;

public class ZzsecWrapper {
    private static ZzsecWrapper inst;

    /**
     * Only the handler from the first call is kept; later calls return the existing instance and
     * ignore their argument.
     */
    public static ZzsecWrapper instance(XFrameHandler haler){
        if(inst==null){
            inst=new ZzsecWrapper(haler);
        }
        return inst;
    }

    static {
        System.loadLibrary("zozosec");
    }

    /**
     * Instances built directly hold their own handler and are separate from the shared instance.
     */
    public ZzsecWrapper(XFrameHandler handler){
        xFrameHandler=handler;
    }
    public native void processFrame(byte[] frame,int frameLen);

    public static final int FRAME_ERROR_CHECKSUM = 1;
    public static final int FRAME_ERROR_BADFORMAT = 2;

    public void onHandleAckFrame(long msgid){
        Log.d("[ZZSECJNI]",String.format("onHandleAckFrame msgid=%d",msgid));
        if(xFrameHandler!=null)
            xFrameHandler.onHandleAckFrame(msgid);
    }
    public void onHandleHeartFrame(){
        Log.d("[ZZSECJNI]",String.format("onHandleHeartFrame"));
        if(xFrameHandler!=null){
            xFrameHandler.onHandleHeartFrame();
        }
    }
    /**
     * The error code is forwarded as is; nothing here checks it against FRAME_ERROR_CHECKSUM or
     * FRAME_ERROR_BADFORMAT.
     */
    public void onHandleErrorFrame(int error){
        Log.d("[ZZSECJNI]",String.format("onHandleErrorFrame error=%d",error));
        if(xFrameHandler!=null){
            xFrameHandler.onHandleErrorFrame(error);
        }
    }
    public  void onHandleUnknownFrame(byte[] frame){
        // frame.length is read for the log before the handler check, so a null frame throws even
        // when no handler is set.
        Log.d("[ZZSECJNI]",String.format("onHandleUnknownFrame len=%d",frame.length));
        if(xFrameHandler!=null){
            xFrameHandler.onHandleUnknownFrame(frame);
        }
    }
    public   void onHandleFrame_NegoRsp(byte[] negostring){
        // The bytes are decoded with the platform default charset only for the log; the handler
        // still gets the original array.
        Log.d("[ZZSECJNI]",String.format("onHandleFrame_NegoRsp nego = %s,len=%d",new String(negostring),negostring.length));
        if(xFrameHandler!=null){
            xFrameHandler.onHandleFrame_NegoRsp(negostring);
        }
    }
    public   void onHandleFrame_LoginRsp(byte[] session){
        Log.d("[ZZSECJNI]",String.format("onHandleFrame_LoginRsp len=%d",session.length));
        if(xFrameHandler!=null){
            xFrameHandler.onHandleFrame_LoginRsp(session);
        }
    }
    public   void onHandleFrame_KickOut(long gk,byte[] session,byte devicetype){
        Log.d("[ZZSECJNI]",String.format("onHandleFrame_KickOut gk=%d len=%d devictype=%d",gk,session.length,devicetype));
        if(xFrameHandler!=null){
            xFrameHandler.onHandleFrame_KickOut(gk,session,devicetype);
        }
    }
    public   void onHandleGenerelFrame(byte frametype,byte encodetype,long messageid,long fromgk,long togk,long msgdate,byte control,byte[] utf8string,int utf8len){
        // The log shows utf8string.length, while both the array and the separate utf8len are
        // passed on unchanged.
        Log.d("[ZZSECJNI]",String.format("onHandleGenerelFrame frametype=%d encodetype=%d messageid=%d fromgk=%d togk=%d msgdate=%d control=%d utf8string=%s utf8len=%d"
                ,frametype,encodetype,messageid,fromgk,togk,msgdate,control,new String(utf8string),utf8string.length));
        if(xFrameHandler!=null){
            xFrameHandler.onHandleGenerelFrame(frametype,encodetype,messageid,fromgk,togk,msgdate,control,utf8string,utf8len);
        }
    }
    private XFrameHandler xFrameHandler;

    public native byte[] prepareOutFrame(long fromgk,
                                         long togk,
                                         long messageid,
                                         byte frametype,
                                         byte encodetype,
                                         byte[] utf8string,
                                         byte[] bytes,
                                         int byteslen,
                                         byte control,
                                         long msgdate);

    public native byte[] prepareNegotiationFrame(long gk);

    public native byte[] prepareHeartFrame();

    public native byte[] prepareAckFrame(long msgid);

    public native byte[] prepareLoginFrame(long gk,byte[] session,int sessionLen,byte devictype,byte clientType,byte[] password,int passwordLen);

    public native byte[] prepareLogoutFrame(long gk,byte[] session);


    public native byte[] decodeD1(byte[] outString,int srcstrlen);
    public native byte[] encodeD1(byte[] outString,int srcstrlen);

}
