package com.oblato.zozo.xframe.socket;

import android.util.Log;

import com.oblato.zozo.manager.XFrameMgr;
import com.oblato.zozo.xframe.MsgChannelHandler;
import com.oblato.zozo.xframe.PickupFrameDecoder;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * One TCP connection to the XServer. run() connects, with PickupFrameDecoder then the given
 * handler in the pipeline, and stays until the channel closes; then it frees Netty's threads. A
 * failed connect reaches the handler's exceptionCaught.
 */
public class SocketThread extends Thread
{
	private static final int CONNECT_TIMEOUT = 1000 * 15;

	private final String host;
	private final int port;
	private final MsgChannelHandler msgHandler;

	private volatile Channel channel;
	private volatile boolean closed = false;

	public SocketThread(String host, int port, MsgChannelHandler handler)
	{
		super("XFrameSocket");
		this.host = host;
		this.port = port;
		this.msgHandler = handler;
	}

	@Override
	public void run()
	{
		ClientBootstrap bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool(), 1, 1));
		bootstrap.setOption("tcpNoDelay", true);
		bootstrap.setOption("keepAlive", true);
		bootstrap.setOption("connectTimeoutMillis", CONNECT_TIMEOUT);
		bootstrap.setPipelineFactory(new ChannelPipelineFactory()
		{
			@Override
			public ChannelPipeline getPipeline() throws Exception
			{
				ChannelPipeline pipeline = Channels.pipeline();
				// The channel is known from channelOpen on, so writeData already works when the
				// handler's channelConnected sends the first frame.
				pipeline.addLast("opener", new SimpleChannelUpstreamHandler()
				{
					@Override
					public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
					{
						channel = e.getChannel();
						super.channelOpen(ctx, e);
					}
				});
				pipeline.addLast("decoder", new PickupFrameDecoder());
				pipeline.addLast("handler", msgHandler);
				return pipeline;
			}
		});

		Log.d("[ZOZO]", String.format("SocketThread connect -> (%s:%d)", host, port));
		try
		{
			Channel ch = bootstrap.connect(new InetSocketAddress(host, port)).getChannel();
			channel = ch;
			if (closed)
			{
				detachAndClose(ch);
			}
			ch.getCloseFuture().awaitUninterruptibly();
		}
		catch (Exception e)
		{
			Log.e("[ZOZO]", "SocketThread connect fail:" + e.toString());
			if (!closed)
			{
				XFrameMgr.instance(null).onConnectFail();
			}
		}
		finally
		{
			bootstrap.releaseExternalResources();
			Log.d("[ZOZO]", "SocketThread end");
		}
	}

	/**
	 * Writes one frame. Throws when the socket has no channel yet.
	 */
	public void writeData(byte[] frame, int len)
	{
		Channel ch = channel;
		if (ch == null)
		{
			throw new IllegalStateException("no channel");
		}
		ch.write(ChannelBuffers.wrappedBuffer(frame, 0, len));
	}

	/**
	 * Closes the connection. The handler is taken out first: the caller has already moved on, so
	 * late events of this socket must not reach XFrameMgr (it may be connecting again).
	 */
	public void close()
	{
		closed = true;
		Channel ch = channel;
		if (ch != null)
		{
			detachAndClose(ch);
		}
	}

	private void detachAndClose(Channel ch)
	{
		try
		{
			if (ch.getPipeline().get("handler") != null)
			{
				ch.getPipeline().remove("handler");
			}
		}
		catch (Exception e)
		{
			Log.e("[ZOZO]", "SocketThread detach:" + e.toString());
		}
		// closed once the frames written before (e.g. a logout frame) are out: writes complete in order
		ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
	}
}
