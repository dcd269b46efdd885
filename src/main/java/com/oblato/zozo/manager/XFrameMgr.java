/*
 * Keeps one socket connection to a message server and drives it through a fixed sequence. A
 * connect request starts a SocketThread; onConnected sends a negotiation frame;
 * onHandleFrame_NegoRsp turns the stored password hash and the server's reply into a login frame;
 * onHandleFrame_LoginRsp saves the session and starts the heartbeat. Every state change made
 * through setSocketStatus is posted as a sticky EventBus event. Outgoing chat frames and
 * acknowledgements are sent only in the connected state. Incoming frames are passed to
 * ZzsecWrapper, and the onHandle overrides turn parsed frames into TMessage objects that are
 * posted to MsgMgr on the handler's thread.
 */
package com.oblato.zozo.manager;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.oblato.zozo.db.entity.TMessage;
import com.oblato.zozo.interf.XFrameHandler;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.xframe.MsgChannelHandler;
import com.oblato.zozo.xframe.XFMgrStateEvent;
import com.oblato.zozo.xframe.socket.SocketThread;
import com.oblato.zozocrypt.ZzcryptWrapper;
import com.oblato.zozoseckit.ZzsecWrapper;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements XFrameHandler, and each ZzsecWrapper lookup passes this instance, so the onHandle
 * methods below are where parsed frames enter the manager.
 */
public class XFrameMgr extends BaseManager implements XFrameHandler{
    /**
     * 1000 * 120 = 120000 ms, which is two minutes. It is both the delay before the first
     * heartbeat after login and the gap between later heartbeats.
     */
    private static final int DEFAULT_KEEPALIVE_INTERVAL  = 1000 * 120;

    /**
     * Login type byte placed in the login frame: manual when loginByManual is true, otherwise
     * auto.
     */
    private static final byte XFLT_Manual = 1;
    private static final byte XFLT_Auto = 2;
	
	private String hostName;
	private int hostPort;
	
	/**
	 * Current connection state, which starts as DISCONNECTED. disconnect() writes it directly
	 * without posting an event; all other changes go through setSocketStatus.
	 */
	private XFMgrStateEvent xfMgrState = XFMgrStateEvent.STATE_XFMGR_DISCONNECTED;
	private SocketThread socketThread;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that runs the constructor. Message
	 * delivery, kick-out handling and heartbeats all run on that thread.
	 */
	private Handler handler;
	private int keepAliveInterval;
	
	/**
	 * Three bytes: two session bytes followed by a zero. They are filled from the login response,
	 * sent with logout and outgoing message frames, and compared against kick-out frames.
	 */
	private byte[] xserversession;
	
	/**
	 * Selects the login type in doLogin. It is reset to false once a login response arrives.
	 */
	public boolean loginByManual;

	private static XFrameMgr inst;
	
	/**
	 * Creates the shared instance on first use. Later calls return it and only fill in the context
	 * if the instance has none.
	 */
	public static XFrameMgr instance(Context context) {
		if (inst == null) {
			synchronized (XFrameMgr.class) {
				inst = new XFrameMgr(context);
			}
		}
        if (inst.ctx == null) {
            inst.ctx = context;
        }
		return inst;
	}
	
    public XFrameMgr(Context context) {
    	
    	super(context);		
		// Must be created before any frame handler or heartbeat posts to it.
		handler = new Handler();
		
		// Puts the state and session bytes into their starting values before the instance is used.
		onInit();
		
		Log.d("[ZOZO]", "XFrameMgr#creating XFrameMgr");
	}

	@Override
	public void onInit(){
		xfMgrState = XFMgrStateEvent.STATE_XFMGR_DISCONNECTED;
		// two placeholder session bytes followed by a terminating zero
		xserversession = new byte[3];
		// Session bytes hold placeholder values until onHandleFrame_LoginRsp overwrites them with
		// the server's session.
		for (int i = 0; i < 2; i++) {
			xserversession[i] = 0x41;
		}
		xserversession[2] = 0;
		// Each fresh init defaults to an automatic login.
		loginByManual = false;
	}	
	
	@Override
	public void onLoginInit() {
		
	}
	
	@Override
	public void onLogoutFini() {
		// disconnect() changes the state silently, so the setSocketStatus call that follows is
		// what tells subscribers.
		disconnect();
		setSocketStatus(XFMgrStateEvent.STATE_XFMGR_DISCONNECTED);
	}
	
	@Override
	public void onFini() {

	}
	
	public void triggerEvent(XFMgrStateEvent event) {
		// A sticky post keeps the last event, so subscribers that register later still receive the
		// current state.
		EventBus.getDefault().postSticky(event);	
		Log.d("[ZOZO]", "XFrameMgr trigger event = " + event);
	}
	
	public XFMgrStateEvent getSocketStatus() {
		return xfMgrState;
	}
	
	/**
	 * The only path that both changes the state and notifies subscribers.
	 */
	public void setSocketStatus(XFMgrStateEvent socketStatus) {
		this.xfMgrState = socketStatus;
		this.triggerEvent(socketStatus);
	}
	
	public void setHostName(String host) {
		this.hostName = host;
	}
	
	public void setHostPort(int port) {
		this.hostPort = port;
	}
	
	public void doStartupConnect() {					

		// Does nothing without a host, with a zero globalkey, or when not disconnected. A repeated
		// call while a connection is in progress therefore cannot start a second socket thread.
		if (hostName == null || hostName.length() == 0 || Login.instance().globalkey == 0 || !isDisconnected()) {
			return;
		}
		
		// The state moves to CONNECTING before the thread starts, so any call that arrives
		// meanwhile fails the disconnected check above.
		setSocketStatus(XFMgrStateEvent.STATE_XFMGR_CONNECTING);
		
		Log.d("[ZOZO]", String.format("XFrameMgr#doStartupConnect -> (%s:%d)", hostName, hostPort));
		// A new SocketThread is built for every attempt. The previous reference is dropped by
		// disconnect().
		socketThread = new SocketThread(hostName, hostPort, new MsgChannelHandler());
		socketThread.start();
	}
	
	public void disconnect() {
		
		Log.d("[ZOZO]", "XFrameMgr#disconnect");
		
		if (socketThread != null) {
			// Closes the socket and clears the reference, so a later connect request builds a
			// fresh thread.
			socketThread.close();
			socketThread = null;
            Log.d("[ZOZO]", "XFrameMgr#disconnect ok");
		}
		
		// Set without an event. Callers that need subscribers told must call setSocketStatus
		// themselves, as onLogoutFini does.
		xfMgrState = XFMgrStateEvent.STATE_XFMGR_DISCONNECTED;
	}
	
	/**
	 * With renew true, drops the current connection, stores the new address and connects again.
	 * With renew false, it only stores the address for the next connect request.
	 */
	public void doSetXServerHost(String host, int port, boolean renew) {
		if (renew) {
			disconnect();
		}
		
		hostName = host;
		hostPort = port;
		
		if (renew) {
			// Reconnects only if doStartupConnect's guards pass, so a zero globalkey leaves the
			// manager disconnected at the new address.
			doStartupConnect();
		}
	}
	
	/**
	 * Same connect sequence as doStartupConnect, but logs which guard stopped it.
	 */
	public void doCheckCreateLogin() {
		
		Log.d("[ZOZO]", "call doCheckCreateLogin");
		
		if (hostName == null || hostName.length() == 0 || Login.instance().globalkey == 0) {
			Log.d("[ZOZO]", "doCheckCreateLogin gk == 0 || hostName == null");
			return;
		}
		
		if (!isDisconnected()) {
			Log.d("[ZOZO]", "doCheckCreateLogin not disconnect");
			return;
		}
		
		setSocketStatus(XFMgrStateEvent.STATE_XFMGR_CONNECTING);
		
		Log.d("[ZOZO]", String.format("XFrameMgr#doCheckCreateLogin -> (%s:%d)", hostName, hostPort));
		socketThread = new SocketThread(hostName, hostPort, new MsgChannelHandler());
		socketThread.start();
	}
	
	/**
	 * First step after the socket is up: the state moves to OPENING, which is the lowest state
	 * sendAFramePreConnected accepts. The negotiation frame is then sent for the current
	 * globalkey.
	 */
	public void onConnected() {
		Log.d("[ZOZO]", "XFrameMgr#onConnected");
		setSocketStatus(XFMgrStateEvent.STATE_XFMGR_OPENING);
		doNegotiation(Login.instance().globalkey);
	}
	
	public void onDisconnected() {		
		Log.d("[ZOZO]", "XFrameMgr#onDisconnected");
		setSocketStatus(XFMgrStateEvent.STATE_XFMGR_DISCONNECTED);
		// Cancels any pending heartbeat so the keepalive chain stops with the connection.
		handler.removeCallbacks(keepAliveRunable);
	}
	
	public void onConnectFail() {
		Log.d("[ZOZO]", "XFrameMgr#onConnectFail");
		setSocketStatus(XFMgrStateEvent.STATE_XFMGR_DISCONNECTED);
		// Same cleanup as onDisconnected for an attempt that never connected.
		handler.removeCallbacks(keepAliveRunable);
	}
	
	public boolean isDisconnected() {		
		return xfMgrState.equals(XFMgrStateEvent.STATE_XFMGR_DISCONNECTED);
	}
	
	/**
	 * Writes the first len bytes of frame, but only in the CONNECTED state. Write failures are
	 * logged and swallowed, so callers get no sign that a frame was lost.
	 */
	public void sendAFrame(byte[] frame, int len) {
		if (frame.length == 0 || len == 0) {
			return;
		}
		if (!xfMgrState.equals(XFMgrStateEvent.STATE_XFMGR_CONNECTED) ) {
			return;
		}
		
		try {
			socketThread.writeData(frame, len);
		} catch (Exception e) {
			Log.e("[ZOZO]", "#sendAFrame#channel is close!");
		}
		
	}

	/**
	 * Allows any state whose ordinal is at least OPENING's, so negotiation and login frames can go
	 * out before CONNECTED. This depends on the declaration order of XFMgrStateEvent.
	 */
	public void sendAFramePreConnected(byte[] frame, int len) {		
		if (frame.length == 0 || len == 0) {
			return;
		}
		if (xfMgrState.ordinal() < XFMgrStateEvent.STATE_XFMGR_OPENING.ordinal()) {
			return;
		}
		
		try {
			socketThread.writeData(frame, len);
		} catch (Exception e) {
			Log.e("[ZOZO]", "#sendAFrame#channel is close!");
		}
		
	}
	
	/**
	 * md5pwd here is the hash made in onHandleFrame_NegoRsp, not the stored one. Both it and the
	 * device uuid are converted with the platform default charset.
	 */
	protected void doLogin(long gk, String md5pwd) {


		byte[] pwds = md5pwd.getBytes();
		byte[] uuids = SettingMgr.instance(ctx).uuid().getBytes();
		byte logintype;
		if (loginByManual) {
			logintype = XFLT_Manual;
		} else {
			logintype = XFLT_Auto;
		}

		byte[] frame = ZzsecWrapper.instance(this).prepareLoginFrame(gk, pwds, pwds.length,
				logintype, Login.instance().deviceType, uuids, uuids.length);
       
		// If the frame could not be built, the state stays at NEGOTIATING and nothing is sent.
		if (frame.length == 0) {
			Log.d("[ZOZO]", "prepareLoginFrame FAILED");
			return;
		}
		
        // LOGINING is set before sending, so the state has already moved when
        // onHandleFrame_LoginRsp runs.
        setSocketStatus(XFMgrStateEvent.STATE_XFMGR_LOGINING);
		sendAFramePreConnected(frame, frame.length);
        Log.d("[ZOZO]", "doLogin send login frame");
		
	}
	
	/**
	 * Only sent while CONNECTED. The current session bytes are included in the logout frame.
	 */
	public void doLogout(long gk) {
		
		if (xfMgrState != XFMgrStateEvent.STATE_XFMGR_CONNECTED) {
			return;
		}
		
		byte[] frame = ZzsecWrapper.instance(this).prepareLogoutFrame(gk, xserversession);
		
		if (frame.length == 0) {
			Log.d("[ZOZO]", "prepareLogoutFrame FAILED");
			return;
		}
		
		sendAFrame(frame, frame.length);
        Log.d("[ZOZO]", "doLogout send logout frame");
		
	}
	
	/**
	 * The negotiation frame carries only the globalkey. Its reply arrives through
	 * onHandleFrame_NegoRsp.
	 */
	protected void doNegotiation(long gk) {
		byte[] frame = ZzsecWrapper.instance(this).prepareNegotiationFrame(gk);
		
		if (frame.length == 0) {
			Log.d("[ZOZO]", "prepareNegotiationFrame FAILED");
			return;
		}

		// NEGOTIATING is at or above OPENING in ordinal only if XFMgrStateEvent declares it after
		// OPENING; sendAFramePreConnected relies on that order.
		setSocketStatus(XFMgrStateEvent.STATE_XFMGR_NEGOTIATING);
		sendAFramePreConnected(frame, frame.length);
        Log.d("[ZOZO]", "doNegotiation send nego frame");
		
	}	
	
	/**
	 * Builds and sends one outgoing message frame. Nothing is sent unless CONNECTED, the text fits
	 * the size limit and the frame builds.
	 */
	public void doSendNormalMessage(long fromgk, long togk, long msgid, byte frametype, String message, byte control) {
		if (xfMgrState != XFMgrStateEvent.STATE_XFMGR_CONNECTED) {
			return;
		}
		
		
		byte[] utf8String;
		try {
			utf8String = message.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
		// The UTF-8 length plus 29 must not exceed 8192, so 8163 bytes is the largest payload
		// accepted. For example, 8164 bytes gives 8193 and is rejected.
		if (utf8String.length + 29 > 8192) {
			Log.d("[ZOZO]", "doSendNormalMessage exceeds max frame size.");
			return;
		}
		
		// Every frame type uses this encoding byte, except types 97 and 104, which take the one
		// set in the switch.
		byte encodetype = -95;
		
		switch (frametype) {
		case 97:
		case 104:
			encodetype = -47;
			break;
		}
		
		// Send time in whole seconds since the epoch.
		long t = System.currentTimeMillis() / 1000;
		
		byte[] frame = ZzsecWrapper.instance(this).prepareOutFrame(fromgk, togk, msgid, frametype, encodetype, xserversession, 
				utf8String, utf8String.length, control, t);
		
		if (frame.length == 0) {
			Log.d("[ZOZO]", "prepareOutFrame FAILED");
			return;
		}

		Log.d("[ZOZO]", String.format("XFRAMEMGR SEND A MESSAGE msgid=%d", msgid));

		sendAFrame(frame, frame.length);
	}
	
	public void diapatchXFramePacket(ByteBuffer buffer) {
		
        // Uses the buffer's whole backing array and ignores its position and limit. The logged
        // length is therefore the array size.
        byte[] frame = buffer.array();

        Log.d("[ZOZO]", String.format("diapatchXFramePacket len=%d", frame.length));

        // Frames shorter than three bytes are dropped before parsing.
        if (frame.length < 3)
        {
            return;
        }

		ZzsecWrapper.instance(this).processFrame(frame, frame.length);
		
	}
	
	/**
	 * Builds an incoming text message with type 1, chat type 1, state 20 and direction 2. Only the
	 * first utf8len bytes are decoded. An empty or undecodable payload is dropped without
	 * delivery.
	 */
	private void handleFrame_P2PTextMessage(byte frametype, byte encodetype, 
			long messageid,	long fromgk, long togk, long msgdate, byte control, 
			byte[] utf8string,  int utf8len) {
		
		final TMessage msg = new TMessage();

        msg.setMsgtype((short) 1);
		msg.setMessageid(messageid);
		msg.setFromgk(fromgk);
		msg.setTogk(togk);
		msg.setMsgdate(msgdate);
		msg.setControl((short)control);

        msg.setChattype((short) 1);
		msg.setMsgstate((short) 20);
		msg.setMsgdir((short) 2);
		String message = null;
		try {
			message = new String(utf8string, 0, utf8len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (message == null || message.length() == 0) {
			return;
		}
		
		msg.setMessage(message);
		
		// Delivery is posted, so MsgMgr handles the message on the handler's thread rather than
		// the thread that parsed the frame.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MsgMgr.instance(ctx).didReceiveAMessage(msg, true);
			}
		});

    }
	
	/**
	 * Same steps as the text handler, but with message type 2.
	 */
	private void handleFrame_P2PVoiceMessage(byte frametype, byte encodetype, 
			long messageid,	long fromgk, long togk, long msgdate, byte control, 
			byte[] utf8string,  int utf8len) {
		
		final TMessage msg = new TMessage();

        msg.setMsgtype((short) 2);
		msg.setMessageid(messageid);
		msg.setFromgk(fromgk);
		msg.setTogk(togk);
		msg.setMsgdate(msgdate);
		msg.setControl((short)control);

        msg.setChattype((short) 1);
		msg.setMsgstate((short) 20);
		msg.setMsgdir((short) 2);
		String message = null;
		try {
			message = new String(utf8string, 0, utf8len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (message == null || message.length() == 0) {
			return;
		}
		
		msg.setMessage(message);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MsgMgr.instance(ctx).didReceiveAMessage(msg, true);
			}
		});

    }
	
	/**
	 * Same steps as the text handler, but with message type 4.
	 */
	private void handleFrame_P2PPictureMessage(byte frametype, byte encodetype, 
			long messageid,	long fromgk, long togk, long msgdate, byte control, 
			byte[] utf8string,  int utf8len) {
		
		final TMessage msg = new TMessage();

        msg.setMsgtype((short) 4);
		msg.setMessageid(messageid);
		msg.setFromgk(fromgk);
		msg.setTogk(togk);
		msg.setMsgdate(msgdate);
		msg.setControl((short)control);

        msg.setChattype((short) 1);
		msg.setMsgstate((short) 20);
		msg.setMsgdir((short) 2);
		String message = null;
		try {
			message = new String(utf8string, 0, utf8len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (message == null || message.length() == 0) {
			return;
		}
		
		msg.setMessage(message);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MsgMgr.instance(ctx).didReceiveAMessage(msg, true);
			}
		});

    }
	
	/**
	 * Same steps as the text handler, but with message type 3.
	 */
	private void handleFrame_P2PEmotionMessage(byte frametype, byte encodetype, 
			long messageid,	long fromgk, long togk, long msgdate, byte control, 
			byte[] utf8string,  int utf8len) {
		
		final TMessage msg = new TMessage();

        msg.setMsgtype((short) 3);
		msg.setMessageid(messageid);
		msg.setFromgk(fromgk);
		msg.setTogk(togk);
		msg.setMsgdate(msgdate);
		msg.setControl((short)control);

        msg.setChattype((short) 1);
		msg.setMsgstate((short) 20);
		msg.setMsgdir((short) 2);
		String message = null;
		try {
			message = new String(utf8string, 0, utf8len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (message == null || message.length() == 0) {
			return;
		}
		
		msg.setMessage(message);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MsgMgr.instance(ctx).didReceiveAMessage(msg, true);
			}
		});

    }
	
	/**
	 * Same steps as the text handler, but with message type 8.
	 */
	private void handleFrame_P2PNamecardMessage(byte frametype, byte encodetype, 
			long messageid,	long fromgk, long togk, long msgdate, byte control, 
			byte[] utf8string,  int utf8len) {
		
		final TMessage msg = new TMessage();

        msg.setMsgtype((short) 8);
		msg.setMessageid(messageid);
		msg.setFromgk(fromgk);
		msg.setTogk(togk);
		msg.setMsgdate(msgdate);
		msg.setControl((short)control);

        msg.setChattype((short) 1);
		msg.setMsgstate((short) 20);
		msg.setMsgdir((short) 2);
		String message = null;
		try {
			message = new String(utf8string, 0, utf8len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (message == null || message.length() == 0) {
			return;
		}
		
		msg.setMessage(message);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MsgMgr.instance(ctx).didReceiveAMessage(msg, true);
			}
		});

    }
	
	/**
	 * Same steps as the text handler, but with message type 7.
	 */
	private void handleFrame_P2PMapMessage(byte frametype, byte encodetype, 
			long messageid,	long fromgk, long togk, long msgdate, byte control, 
			byte[] utf8string,  int utf8len) {
		
		final TMessage msg = new TMessage();

        msg.setMsgtype((short) 7);
		msg.setMessageid(messageid);
		msg.setFromgk(fromgk);
		msg.setTogk(togk);
		msg.setMsgdate(msgdate);
		msg.setControl((short)control);

        msg.setChattype((short) 1);
		msg.setMsgstate((short) 20);
		msg.setMsgdir((short) 2);
		String message = null;
		try {
			message = new String(utf8string, 0, utf8len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (message == null || message.length() == 0) {
			return;
		}
		
		msg.setMessage(message);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MsgMgr.instance(ctx).didReceiveAMessage(msg, true);
			}
		});

    }
	
	/**
	 * Builds message type 20 and delivers it through didReceiveANotify instead of
	 * didReceiveAMessage.
	 */
	private void handleFrame_Notify_Read(byte frametype, byte encodetype, 
			long messageid,	long fromgk, long togk, long msgdate, byte control, 
			byte[] utf8string,  int utf8len) {
		
		final TMessage msg = new TMessage();

        msg.setMsgtype((short) 20);
		msg.setMessageid(messageid);
		msg.setFromgk(fromgk);
		msg.setTogk(togk);
		msg.setMsgdate(msgdate);
		msg.setControl((short)control);

        msg.setChattype((short) 1);
		msg.setMsgstate((short) 20);
		msg.setMsgdir((short) 2);
		String message = null;
		try {
			message = new String(utf8string, 0, utf8len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (message == null || message.length() == 0) {
			return;
		}
		
		msg.setMessage(message);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MsgMgr.instance(ctx).didReceiveANotify(msg, true);
			}
		});

    }
	
	/**
	 * Notification with message type 22, delivered through didReceiveANotify.
	 */
	private void handleFrame_Notify_AddFriend(byte frametype, byte encodetype, 
			long messageid,	long fromgk, long togk, long msgdate, byte control, 
			byte[] utf8string,  int utf8len) {
		
		final TMessage msg = new TMessage();

        msg.setMsgtype((short) 22);
		msg.setMessageid(messageid);
		msg.setFromgk(fromgk);
		msg.setTogk(togk);
		msg.setMsgdate(msgdate);
		msg.setControl((short)control);

        msg.setChattype((short) 1);
		msg.setMsgstate((short) 20);
		msg.setMsgdir((short) 2);
		String message = null;
		try {
			message = new String(utf8string, 0, utf8len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (message == null || message.length() == 0) {
			return;
		}
		
		msg.setMessage(message);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MsgMgr.instance(ctx).didReceiveANotify(msg, true);
			}
		});

    }
	
	/**
	 * Notification with message type 23, delivered through didReceiveANotify.
	 */
	private void handleFrame_Notify_AnswerAddFriend(byte frametype, byte encodetype, 
			long messageid,	long fromgk, long togk, long msgdate, byte control, 
			byte[] utf8string,  int utf8len) {
		
		final TMessage msg = new TMessage();

        msg.setMsgtype((short) 23);
		msg.setMessageid(messageid);
		msg.setFromgk(fromgk);
		msg.setTogk(togk);
		msg.setMsgdate(msgdate);
		msg.setControl((short)control);

        msg.setChattype((short) 1);
		msg.setMsgstate((short) 20);
		msg.setMsgdir((short) 2);
		String message = null;
		try {
			message = new String(utf8string, 0, utf8len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (message == null || message.length() == 0) {
			return;
		}
		
		msg.setMessage(message);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MsgMgr.instance(ctx).didReceiveANotify(msg, true);
			}
		});

    }
	
	/**
	 * Notification whose message type comes from the payload's first character, sent with chat
	 * type 6. For example, a payload starting with 'c' becomes type 83.
	 */
	private void handleFrame_Notify_Company(byte frametype, byte encodetype, 
			long messageid,	long fromgk, long togk, long msgdate, byte control, 
			byte[] utf8string,  int utf8len) {
		
		
		String message = null;
		try {
			message = new String(utf8string, 0, utf8len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (message == null || message.length() == 0) {
			return;
		}
		
		Log.d("[ZOZO]", "RCV COMPANY:" + message);
		
		// the first character of the payload selects the message type
		char charmt = message.charAt(0);
		short mt = 0;
		switch (charmt) {
		case 'a':
			mt = 82;
			break;
		case 'b':
			mt = 86;
			break;
		case 'c':
			mt = 83;
			break;
		case 'd':
			mt = 84;
			break;
		case 'e':
			mt = 85;
			break;
		case 'f':
			mt = 80;
			break;
		case 'g':
			mt = 81;
			break;
		// An unmatched first character only logs. The default breaks instead of returning, so the
		// message is still delivered with type 0.
		default:
			Log.e("[ZOZO]", "BAD COM FRAME FOUND");
			break;
		}
		
		final TMessage msg = new TMessage();

        msg.setMsgtype(mt);
		msg.setMessageid(messageid);
		msg.setFromgk(fromgk);
		msg.setTogk(togk);
		msg.setMsgdate(msgdate);
		msg.setControl((short)control);

        msg.setChattype((short) 6);
		msg.setMsgstate((short) 20);
		msg.setMsgdir((short) 2);
		
		msg.setMessage(message);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MsgMgr.instance(ctx).didReceiveANotify(msg, true);
			}
		});

    }
	
	/**
	 * Notification whose first character selects both types: 'a' to 'f' map to chat type 5, and
	 * 'g' to 'n' to chat type 7. For example, 'h' gives type 121 with chat type 7.
	 */
	private void handleFrame_Notify_MsgCenter(byte frametype, byte encodetype, 
			long messageid,	long fromgk, long togk, long msgdate, byte control, 
			byte[] utf8string,  int utf8len) {
		
		
		String message = null;
		try {
			message = new String(utf8string, 0, utf8len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (message == null || message.length() == 0) {
			return;
		}
		
		Log.d("[ZOZO]", "RCV MSGCENTER:" + message);
		
		// the first character of the payload selects message type and chat type
		char charmt = message.charAt(0);
		short mt = 0, ct = 0;
		switch (charmt) {
		case 'a':
			mt = 102;
            ct = 5;
			break;
		case 'b':
			mt = 103;
            ct = 5;
			break;
		case 'c':
			mt = 100;
            ct = 5;
			break;
		case 'd':
			mt = 101;
            ct = 5;
			break;
		case 'e':
			mt = 104;
            ct = 5;
			break;
		case 'f':
			mt = 105;
            ct = 5;
			break;
		case 'g':
			mt = 120;
            ct = 7;
			break;
		case 'h':
			mt = 121;
            ct = 7;
			break;
		case 'i':
			mt = 122;
            ct = 7;
			break;
		case 'j':
			mt = 123;
            ct = 7;
			break;
		case 'k':
			mt = 124;
            ct = 7;
			break;
		case 'l':
			mt = 125;
            ct = 7;
			break;
		case 'm':
			mt = 126;
            ct = 7;
			break;
		case 'n':
			mt = 127;
            ct = 7;
			break;
		// Unlike the company handler, an unmatched first character returns here, so nothing is
		// delivered.
		default:
			Log.e("[ZOZO]", "BAD MSGCENTER FRAME FOUND");
			return;
		}
		
		final TMessage msg = new TMessage();

        msg.setMsgtype(mt);
		msg.setMessageid(messageid);
		msg.setFromgk(fromgk);
		msg.setTogk(togk);
		msg.setMsgdate(msgdate);
		msg.setControl((short)control);

        msg.setChattype(ct);
		msg.setMsgstate((short) 20);
		msg.setMsgdir((short) 2);
		
		msg.setMessage(message);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MsgMgr.instance(ctx).didReceiveANotify(msg, true);
			}
		});

    }

	/**
	 * Sends a heartbeat and schedules itself again, but only while CONNECTED. Once the state
	 * leaves CONNECTED, the next run schedules nothing and the chain ends.
	 */
	private Runnable keepAliveRunable = new Runnable() {
		
		@Override
		public void run() {
			try {
				
		
				if (xfMgrState.equals(XFMgrStateEvent.STATE_XFMGR_CONNECTED)) {
					
					byte[] frame = ZzsecWrapper.instance(null).prepareHeartFrame();
					
					// If the heartbeat frame builds empty, no frame is sent, but the next run is
					// still scheduled.
					if (frame.length > 0) {
						sendAFrame(frame, frame.length);	
						Log.d("[ZOZO]", "SEND KEEP ALIVE");
					}
					
					// Scheduling happens inside the CONNECTED branch, so a run in any other state
					// ends the chain.
					handler.postDelayed(this, DEFAULT_KEEPALIVE_INTERVAL);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};	

	@Override
	public void onHandleAckFrame(long msgid) {

        Log.d("[ZOZO]", String.format("XFRAME RECEIVE A ACK = %d", msgid));

		// Called directly rather than posted, so MsgMgr sees the acknowledgement on whichever
		// thread invoked this callback.
		MsgMgr.instance(ctx).didReceiveACK(msgid);
	}

	@Override
	public void onHandleHeartFrame() {
		Log.d("[ZOZO]", "RECEIVE HEART FRAME");
	}

	@Override
	public void onHandleErrorFrame(int error) {
		Log.d("[ZOZO]", String.format("RECEIVE ERROR FRAME error = %d", error));
	}

	@Override
	public void onHandleUnknownFrame(byte[] frame) {
		Log.d("[ZOZO]", "RECEIVE UNKNOWN FRAME");
	}

	@Override
	public void onHandleFrame_NegoRsp(byte[] negostring) {
		// Joins the stored password hash with the first four bytes of the server's reply, decoded
		// in the default charset. The reply must hold at least four bytes.
		String nego = String.format("%s%s", Login.instance().md5pwd, new String(negostring, 0, 4));
		String negomd5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(nego);
		// The re-hashed value becomes the login password, so login always follows a completed
		// negotiation.
		doLogin(Login.instance().globalkey, negomd5pwd);
	}

	@Override
	public void onHandleFrame_LoginRsp(byte[] session) {
		Log.d("[ZOZO]", "handleFrame_LoginRsp");
		// After a successful login, a later reconnect defaults to an automatic login.
		loginByManual = false;
		// Only the first two session bytes are kept. The response must hold at least two, and the
		// trailing zero is restored afterwards.
		for (int i = 0; i < 2; i++) {
			xserversession[i] = session[i];
		}
		xserversession[2] = 0;
		setSocketStatus(XFMgrStateEvent.STATE_XFMGR_CONNECTED);
		
		// The first heartbeat fires two minutes after login, and keepAliveRunable schedules the
		// rest itself.
		handler.postDelayed(keepAliveRunable, DEFAULT_KEEPALIVE_INTERVAL);
		
		// Half a second later, offline messages are fetched, but only if WebMgr's state is 2 or
		// higher at that moment. Otherwise the fetch is skipped.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (WebMgr.instance().webState >= 2) {
					MsgMgr mgr = MsgMgr.instance(ctx);
					Log.d("[ZOZO]", "onHandleFrame_LoginRsp 离线消息 min=" + mgr._offmsgMinID + ", max=" + mgr._offmsgMaxID);
					mgr.fetchOfflineMsg(mgr._offmsgMinID, mgr._offmsgMaxID);
				} 
			}
			
		}, 500);
	}

	@Override
	public void onHandleFrame_KickOut(long gk, byte[] session, byte devicetype) {
		// A kick-out counts only when both session bytes match the current session. The globalkey
		// check follows below.
		boolean match = true;
		for (int i = 0; i < 2; i++) {
			if (session[i] != xserversession[i] ) {
				match = false;
				break;
			}
		}
		
		Log.d("[ZOZO]", "被踢 devicetype=" + devicetype);
		
		// If either the session or the globalkey differs, the frame is ignored apart from the log
		// line above.
		if (match && gk == Login.instance().globalkey ) {
			final JSONObject json = new JSONObject();
			try {
				Log.d("[ZOZO]", "被踢 2  devicetype=" + devicetype);
				json.put("devtype", (short)devicetype);
				json.put("time", System.currentTimeMillis()/1000);
				json.put("devid", "hello");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			handler.post(new Runnable() {
				
				@Override
				public void run() {
			        Log.d("[ZOZO]", "onHandleFrame_KickOut ");
					MsgMgr.instance(ctx).beKickOut(json);
					
				}
			});
		}
	}

	@Override
	public void onHandleGenerelFrame(byte frametype, byte encodetype, long messageid, long fromgk, long togk, long msgdate,
			byte control, byte[] utf8string, int utf8len) {
		// Frame type bytes pick the handler. Unknown types are logged and still fall through to
		// the acknowledgement below.
		switch (frametype) {
		case 97:
			handleFrame_P2PTextMessage(frametype, encodetype, messageid, fromgk, togk, msgdate, control, utf8string, utf8len);
			break;
		case 98:
			handleFrame_P2PVoiceMessage(frametype, encodetype, messageid, fromgk, togk, msgdate, control, utf8string, utf8len);
			break;
		case 100:
			handleFrame_P2PPictureMessage(frametype, encodetype, messageid, fromgk, togk, msgdate, control, utf8string, utf8len);
			break;
		case 99:
			handleFrame_P2PEmotionMessage(frametype, encodetype, messageid, fromgk, togk, msgdate, control, utf8string, utf8len);
			break;
		case 104:
			handleFrame_P2PNamecardMessage(frametype, encodetype, messageid, fromgk, togk, msgdate, control, utf8string, utf8len);
			break;
		case 103:
			handleFrame_P2PMapMessage(frametype, encodetype, messageid, fromgk, togk, msgdate, control, utf8string, utf8len);
			break;
		case 48:
			handleFrame_Notify_Read(frametype, encodetype, messageid, fromgk, togk, msgdate, control, utf8string, utf8len);
			break;
		case 65:
			handleFrame_Notify_AddFriend(frametype, encodetype, messageid, fromgk, togk, msgdate, control, utf8string, utf8len);
			break;
		case 66:
			handleFrame_Notify_AnswerAddFriend(frametype, encodetype, messageid, fromgk, togk, msgdate, control, utf8string, utf8len);
			break;
		case 76:
			handleFrame_Notify_Company(frametype, encodetype, messageid, fromgk, togk, msgdate, control, utf8string, utf8len);
			break;
		case 77:
			handleFrame_Notify_MsgCenter(frametype, encodetype, messageid, fromgk, togk, msgdate, control, utf8string, utf8len);
			break;
		default:
			Log.e("[ZOZO]", "handleframe unknown frame found!");
			break;
		}
		
		// An acknowledgement for messageid is built after every general frame, even one that was
		// dropped or unknown. sendAFrame discards it unless the state is CONNECTED.
		byte[] ackframe = ZzsecWrapper.instance(this).prepareAckFrame(messageid);
		if (ackframe.length > 0) {
			sendAFrame(ackframe, ackframe.length);
		}
	}
	
	/**
	 * Null or empty input gives an empty string. If encodeD1 returns null or nothing, the input
	 * string is returned unchanged rather than encoded.
	 */
	public String encryptTypeD1AndBase64(String s) {
		
		if (s == null || s.length() == 0) {
			return "";
		}
		
		try {
			byte[] utf8s = s.getBytes("UTF-8");
			byte[] buffer = ZzsecWrapper.instance(this).encodeD1(utf8s, utf8s.length);
		
			if (buffer != null && buffer.length != 0 ) {
				// Base64.DEFAULT inserts line breaks into long output, and decryptTypeD1AndBase64
				// decodes with the same flag.
				byte[]	b64s = Base64.encode(buffer, Base64.DEFAULT); 
				s = new String(b64s);
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			s = "";
		}		
		return s;
	}
	
	/**
	 * Reverses encryptTypeD1AndBase64. Null, empty or empty-decoding input gives an empty string
	 * before decodeD1 is reached.
	 */
	public String decryptTypeD1AndBase64(String encrypt) {
		
		if (encrypt == null || encrypt.length() == 0) {
			
			return "";
		}
		
		String s;
		
		byte[]	b64s = Base64.decode(encrypt, Base64.DEFAULT);
		
		if (b64s == null || b64s.length == 0) {
			return "";
		}
		
		byte[]  plain = ZzsecWrapper.instance(this).decodeD1(b64s, b64s.length);
		
		try {
			// The decoded bytes are read as UTF-8, the same charset encryptTypeD1AndBase64 encodes
			// with.
			s = new String(plain, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			s = "";
		}
	
		return s;
	}
}
