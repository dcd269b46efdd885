/*
 * Receives the Netty channel events and hands them to the manager from XFrameMgr.instance(null).
 * Connects, disconnects and connection failures become callbacks, and each frame buffer inside a
 * received XFramePacket is dispatched in turn.
 */
package com.oblato.zozo.xframe;

import android.util.Log;

import com.oblato.zozo.manager.XFrameMgr;

import java.nio.ByteBuffer;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class MsgChannelHandler  extends SimpleChannelHandler{

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
       	super.channelConnected(ctx, e);
       	Log.d("[ZOZO]","MsgChannelHandler#channelConnected");

    	//通知连接成功
    	XFrameMgr.instance(null).onConnected();

	}
	
	@Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		Log.d("[ZOZO]","channel#channelDisconnected");
		super.channelDisconnected(ctx, e);
        //通知下线
        XFrameMgr.instance(null).onDisconnected();
    }

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// The event is passed upstream first. The frames are then dispatched in bbList order, up
		// to the count in frames.
		super.messageReceived(ctx, e);
		Log.d("[ZOZO]","channel#messageReceived");
		// The message must be an XFramePacket, as PickupFrameDecoder produces; any other type
		// throws ClassCastException.
		XFramePacket xfp = (XFramePacket)e.getMessage();
		if(xfp != null)
		{
			for(int i=0; i<xfp.frames; i++)
			{
				ByteBuffer bb = xfp.bbList.get(i);
				if(bb != null)
				{
					XFrameMgr.instance(null).diapatchXFramePacket(bb);
				}
			}
		}
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		
	    super.exceptionCaught(ctx, e);
	    // An error on a channel that is missing or not connected counts as a failed connect;
	    // errors on a live channel are only logged.
	    if(e.getChannel() == null || !e.getChannel().isConnected())
	    {
		//通知连接失败
	    	XFrameMgr.instance(null).onConnectFail();
	    }
	    Log.e("[ZOZO]",String.format("channel#[网络异常了]exceptionCaught:%s", e.getCause().toString()));
	}
}
