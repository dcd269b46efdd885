/*
 * Holds the wire constants of the frame format: head and end bytes, fixed lengths, offsets from
 * the head byte, and the function and frame-type characters that the decoder compares against.
 */
package com.oblato.zozo.xframe;

public class XFrameConst {
	private XFrameConst() {};
	
	//定长
	public static final int MAX_FRAME_SIZE = 8192; 
	/**
	 * Equals FRAME_FUNC_HEART_LEN: a head byte, a function character and an end byte make up the
	 * shortest frame the decoder accepts.
	 */
	public static final int MIN_FRAME_SIZE = 3;

	public static final int FRAME_SESSIONID_LEN = 2;
	
	public static final int FRAME_SESSION_LEN = 2;
	
	/**
	 * The fields at offsets 5, 10, 15 and 20 are this many bytes apart, the same count that
	 * XFrameUtil.PACKDATA writes.
	 */
	public static final int FRAME_ID_COMPRESS_LEN = 5;
	
	public static final int FRAME_NORMAL_EXTRA_LEN = 29;
	
	/**
	 * Protocol frames shorter than this are never searched for an end byte.
	 */
	public static final int FRAME_PROT_EXTRA_LEN = 6;
	
	public static final int FRAME_FUNC_HEART_LEN = 3;
	/**
	 * An ACK frame is complete only when the byte at head+7 is FRAME_END.
	 */
	public static final int FRAME_FUNC_ACK_LEN = 8;
	
	public static final int FRAME_NEGOSTRING_LEN = 4;
	//帧尾
	public static final byte FRAME_END = 0x00;
	//帧头
	public static final byte FRAME_HEAD = (byte)0xFF;
	
	//功能字符类
	public static final byte FRAME_FUNC_CAT_MIN = (byte)0xF0;
	/**
	 * A byte at FRAME_FUNC_OFFSET inside this signed range marks a function frame, and FRAME_HEAD
	 * lies outside it. FRAME_STX and FRAME_C2S_HEART_CHAR share 0xFE, just as FRAME_SDX and
	 * FRAME_S2C_HEART_CHAR share 0xFD.
	 */
	public static final byte FRAME_FUNC_CAT_MAX = (byte)0xFE;
	//电信帧首
	public static final byte FRAME_STX =  (byte)0xFE;
	//联通帧头
	public static final byte FRAME_SDX = (byte)0xFD;
	//ACK字符
	public static final byte FRAME_ACK_CHAR = (byte)0xFC;
	//C2S心跳字符
	public static final byte FRAME_C2S_HEART_CHAR = (byte)0xFE;
	//S2C心跳字符
	public static final byte FRAME_S2C_HEART_CHAR = (byte)0xFD;
	
	public static final byte FRAME_ENCODE_D1 = (byte)0xD1;		/*dIce opt*/
	public static final byte FRAME_ENCODE_PLAIN = (byte)0xA1;	/*plain text opt*/
	
	//帧内偏移
	public static final int FRAME_FUNC_OFFSET = 1;
	/**
	 * Some offsets share a value, such as 1, 5 and 10, so one position goes by several names.
	 */
	public static final int FRAME_ENCODETYPE_OFFSET = 1; 
	public static final int FRAME_CHECKSUM1_OFFSET = 2;
	public static final int FRAME_CHECKSUM2_OFFSET = 3;
	public static final int FRAME_FRAMETYPE_OFFSET = 4; 
	public static final int FRAME_GLOBALKEY_OFFSET = 5;
	public static final int FRAME_MESSAGEID_OFFSET = 5;
	public static final int FRAME_FROMGK_OFFSET = 10;
	public static final int FRAME_PWD_OFFSET = 10;
	public static final int FRAME_SESSION_OFFSET = 10;
	public static final int FRAME_TOGK_OFFSET = 15;
	public static final int FRAME_TIME_OFFSET = 20;
	/**
	 * FRAME_SESSIONID_OFFSET plus FRAME_SESSIONID_LEN gives 27, the control byte, and the content
	 * follows at 28.
	 */
	public static final int FRAME_SESSIONID_OFFSET = 25;
	public static final int FRAME_MSG_CONTROLBIT_OFFSET = 27;	/*预留控制字节*/
	public static final int FRAME_MSG_UTF8_OFFSET = 28;		/*消息内容区*/
	
	//包类型定义(包类型,第1个字符)
	public static final byte FRAME_TYPE_TEXT_MSG_P2P = 'a';		//P2P, message类型=text
	public static final byte FRAME_TYPE_VOICE_MSG_P2P = 'b';	//P2P, message类型=voice
	public static final byte FRAME_TYPE_PICTURE_MSG_P2P = 'd';	//P2P, message类型=picture
	public static final byte FRAME_TYPE_VIDEO_MSG_P2P = 'e';	//P2P, message类型=video
	public static final byte FRAME_TYPE_FILE_MSG_P2P = 'f';		//P2P, message类型=file
	public static final byte FRAME_TYPE_MAP_MSG_P2P = 'g';		//P2P, message类型=map
	public static final byte FRAME_TYPE_NAMECARD_MSG_P2P = 'h';	//P2P, message类型=namecard
	public static final byte FRAME_TYPE_EMOTION_MSG_P2P = 'c';	//P2P, message类型=emotion
	public static final byte FRAME_TYPE_TEXT_MSG_Q2P = 'n';		//Q2P, message类型=text
	public static final byte FRAME_TYPE_VOICE_MSG_Q2P = 'o';	//Q2P, message类型=voice
	public static final byte FRAME_TYPE_PICTURE_MSG_Q2P = 'q';	//Q2P, message类型=picture
	public static final byte FRAME_TYPE_VIDEO_MSG_Q2P = 'r';	//Q2P, message类型=video
	public static final byte FRAME_TYPE_FILE_MSG_Q2P = 's';		//Q2P, message类型=file
	public static final byte FRAME_TYPE_MAP_MSG_Q2P = 't';		//Q2P, message类型=map
	public static final byte FRAME_TYPE_NAMECARD_MSG_Q2P = 'u';	//Q2P, message类型=namecard
	public static final byte FRAME_TYPE_EMOTION_MSG_Q2P = 'p';	//Q2P, message类型=emotion
	public static final byte FRAME_TYPE_NOTI_COMPANY = 'L';		//Q2SVR, message类型=加公司消息
	public static final byte FRAME_TYPE_NOTI_MSGCENTER = 'M';	//Q2SVR, message类型=消息中心消息
	public static final byte FRAME_TYPE_NOTI_ADDFRIEND = 'A';	//Q2SVR, message类型=加好友请求 
	public static final byte FRAME_TYPE_NOTI_ANSWERADDFRIEND = 'B';	//Q2SVR, message类型=加好友请求应答	
	public static final byte FRAME_TYPE_NOTI_READ = '0';		//Q2SVR, message类型=notiread  
	public static final byte FRAME_TYPE_NOTI_START = '0';
	public static final byte FRAME_TYPE_NOTI_END = 'Z'; 		/* 登录成功后请求消息包结束 */
	/**
	 * The decoder treats any frame-type byte at or above '0' as a normal message and scans for its
	 * end from FRAME_MSG_CONTROLBIT_OFFSET. Every message and notification type here qualifies,
	 * while the control types below are all under '0'.
	 */
	public static final byte FRAME_FORM_NORMAL_START = '0';
	
	public static final byte FRAME_TYPE_KICK = '!'; 	//S2C
	
	public static final byte FRAME_TYPE_LOGIN = '('; 	//C2SVR
	public static final byte FRAME_TYPE_LOGOUT = ')'; 	//C2SVR
	public static final byte FRAME_TYPE_LOGIN_RSP = '*';//SVR2C
	
	/**
	 * The decoder has no case for this type, so its end scan starts at FRAME_GLOBALKEY_OFFSET.
	 */
	public static final byte FRAME_TYPE_NEGOTIATION = '%'; //C2S
	public static final byte FRAME_TYPE_NEGO_RSP = '&'; 	//S2C
}
