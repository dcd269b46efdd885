/*
 * Splits the incoming byte stream into frames that open with FRAME_HEAD and close with FRAME_END
 * or have a fixed function length. decode calls readAFrame repeatedly, and each call takes one
 * frame into a ByteBuffer, drops garbage, or leaves a partial frame buffered. Every frame found in
 * one decode call goes into a single XFramePacket.
 */
package com.oblato.zozo.xframe;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class PickupFrameDecoder extends FrameDecoder {

    @Override
    protected Object decode(ChannelHandlerContext channelHandlerContext, Channel channel, ChannelBuffer channelBuffer) throws Exception {
    	// With fewer bytes than the shortest frame, returning null makes FrameDecoder wait for
    	// more data.
    	if(channelBuffer.readableBytes() >= XFrameConst.MIN_FRAME_SIZE)
		{
    		XFramePacket xfp = new XFramePacket();
    		xfp.frames = 0;
    		xfp.bbList = new ArrayList<>();

    		while(true)
    		{
	    		int nread = readAFrame(channelBuffer, xfp);
	    		// A return of 0 means nothing more can be taken now; -1 (bytes dropped) and
	    		// positive lengths keep the loop running.
	    		if(nread == 0)
	    		{
	    			break;
	    		}
	    		else
	    		{
	    			Log.d("[ZOZO]", String.format("readAFrame len=%d", nread));
	    		}
    		}
    		if(xfp.frames <= 0)
    		{
    			xfp = null;
    		}
    		return xfp;
		}
		else
		{
			return null;
		}
    }
    
    private int readAFrame(ChannelBuffer incb, XFramePacket xfp)
    {
    	int nqueued = incb.readableBytes();
    	if(nqueued <= 0)
    	{
    		return 0;
    	}
    	
    	int nread = 0;
    	
    	byte[] pread = new byte[nqueued];
    	// getBytes copies without moving the reader index, so only the skipBytes and readBytes
    	// calls below consume input.
    	incb.getBytes(incb.readerIndex(), pread);
    	
		/*寻找下一个包头*/
		int headoffset = -1;
		for (int i=0; i<nqueued; i++)
		{
			if (pread[i] == XFrameConst.FRAME_HEAD)
			{
				headoffset = i;
				break;
			}
		}
		
		if (headoffset < 0)
		{
			/*丢弃所有数据*/
			int dcsize = nqueued;
			incb.skipBytes(dcsize);
			return 0;
		}
		
		/*寻找第二个包头*/
		int nextheadoffset = -1;
		for (int i=headoffset+1; i<nqueued; i++)
		{
			if (pread[i] == XFrameConst.FRAME_HEAD)
			{
				nextheadoffset = i;
				break;
			}
		}

		int fulltype = -1;
		int fullframelen = 0;
		
		int frametail = 0;
		// Type 1 means another head follows, so the frame ends just before it; type 2 means the
		// frame may still be growing at the buffer's end. Example: FF FC 01 FF gives head 0, next
		// head 3, tail 2 and framelen 3.
		if (nextheadoffset > 0)
		{
			fulltype = 1;
			frametail = nextheadoffset - 1;
		}
		else
		{
			fulltype = 2;
			frametail = nqueued - 1;
		}
		
		int framelen = frametail - headoffset + 1;
		
		if (framelen < XFrameConst.MIN_FRAME_SIZE)
		{
			// Example: a buffer holding FF 20 keeps both bytes for later, while FF 20 FF drops the
			// first two and returns -1 so the loop retries.
			if (nextheadoffset < 0)
			{
				return 0;	// only the start of a frame so far: it stays for the next read
			}
			/*丢弃数据*/
			int dcsize = frametail + 1;
			incb.skipBytes(dcsize);
			
			if (nextheadoffset > 0)
			{
				return -1;
			}
			return 0;
		}

		byte framtype = pread[headoffset+1];
		if(framtype >= XFrameConst.FRAME_FUNC_CAT_MIN && framtype <= XFrameConst.FRAME_FUNC_CAT_MAX)
		{
			switch(framtype)
			{
				case XFrameConst.FRAME_C2S_HEART_CHAR:
				case XFrameConst.FRAME_S2C_HEART_CHAR:
					// framelen is at least 3 here, so the byte two past the head is in range.
					if(pread[headoffset+XFrameConst.FRAME_FUNC_HEART_LEN-1] == XFrameConst.FRAME_END)
					{
						fullframelen = XFrameConst.FRAME_FUNC_HEART_LEN;
					}
					break;
				case XFrameConst.FRAME_ACK_CHAR:
					if(framelen >= XFrameConst.FRAME_FUNC_ACK_LEN && pread[headoffset+XFrameConst.FRAME_FUNC_ACK_LEN-1] == XFrameConst.FRAME_END)
					{
						fullframelen = XFrameConst.FRAME_FUNC_ACK_LEN;
					}
					break;
				default:
			}
		}
		else
		{
			/*各种帧格式*/
			if(framelen >= XFrameConst.FRAME_PROT_EXTRA_LEN)
			{
				/*按帧类型确定帧尾的扫描起点*/
				byte frameType = pread[headoffset+XFrameConst.FRAME_FRAMETYPE_OFFSET];
				int scanstart = 0;
				// frameType is a signed byte, so values 0x80 and above fall below '0' and reach
				// the switch's default.
				if(frameType >= XFrameConst.FRAME_FORM_NORMAL_START)
				{
					scanstart = XFrameConst.FRAME_MSG_CONTROLBIT_OFFSET;
				}
				else
				{
					switch(frameType)
					{
						case XFrameConst.FRAME_TYPE_KICK:
						case XFrameConst.FRAME_TYPE_LOGIN:
						case XFrameConst.FRAME_TYPE_LOGOUT:
							scanstart = XFrameConst.FRAME_GLOBALKEY_OFFSET + XFrameConst.FRAME_ID_COMPRESS_LEN;
							break;
						case XFrameConst.FRAME_TYPE_NEGO_RSP:
						case XFrameConst.FRAME_TYPE_LOGIN_RSP:
						    scanstart = XFrameConst.FRAME_FRAMETYPE_OFFSET;
						    break;
						default:
						    scanstart = XFrameConst.FRAME_GLOBALKEY_OFFSET;
					}
				}
				
				// If the scan start lies past frametail, no end is found and fullframelen stays 0.
				for(int i=headoffset+scanstart; i<=frametail; i++)
				{
					if(pread[i] == XFrameConst.FRAME_END)
					{
						fullframelen = i - headoffset + 1;
						break;
					}

				}
			}
		}
		
		// Bytes before the head are skipped, then exactly fullframelen bytes are read into the new
		// buffer.
		if(fullframelen > 0)
		{
			if(headoffset > 0)
			{
				incb.skipBytes(headoffset);
			}
			nread = fullframelen;
			ByteBuffer bb = ByteBuffer.allocate(nread);
			incb.readBytes(bb);
			xfp.frames++;
			xfp.bbList.add(bb);
		}
		else
		{
			// A frame bounded by a next head but with no valid end can never complete, so it is
			// dropped up to that head; an unbounded one stays buffered.
			if(fulltype == 1)
			{
				int dcsize = frametail + 1;
				incb.skipBytes(dcsize);
				return -1;
			}
		}
		
		return nread;
    }

}
