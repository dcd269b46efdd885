package com.oblato.zozo;

/**
 * Shared numeric codes. Other code compares against these exact values, so keep them stable.
 */
public class DBConst {

	/**
	 * Holder for constants only; never instantiated.
	 */
	private DBConst() {};
	
	//传入的版本号
	public static final int InvalidVer = 0;
	//CT
	public static final short CT_STRANGER = 1;//1-陌生人
	public static final short CT_FRIENDS  = 2;//2-朋友
	public static final short CT_ME       = 3;//3-我自己
	/**
	 * 16, 32 and 64 are single bits, while 1 to 3 are plain values in the low bits.
	 */
	public static final short CT_FOLLOW   = 16;//16-关注
	public static final short CT_FOLLOWED = 32;//32-被关注
	public static final short CT_BLACKLIST = 64;//64-黑名单
	public static final short CT_SYSTEM   = 9;//9-系统(透明消息)
	/**
	 * 255 covers every CT value above, including all three bit flags.
	 */
	public static final short CT_MAX      = 255;//255-代表所有
	
	//AFS
	public static final short AFS_BYSEARCH_NUMBER = 1;//1- 通过搜索账号添加
	public static final short AFS_BYLOCAL_PHONE   = 2;//2- 通过本地手机联系人添加
	public static final short AFS_RECOMMAND       = 3;//3- 好友推荐
	
	//FGT
	public static final short FGT_COMMERCIAL  = 1;//1-商务
	public static final short FGT_STAFF       = 2;//2-同事
	public static final short FGT_FAMILY      = 3;//3-家人
	public static final short FGT_NONEGROUP   = 4;//4-无分组
	public static final short FGT_SECRET      = 5;//5-保密
	/**
	 * Secret groups span 40 to 240, outside the custom range of 10 to 19.
	 */
	public static final short FGT_SECRET_1    = 40;//40-保密1
	public static final short FGT_SECRET_END  = 240;//240-保密20
	public static final short FGT_SELFDEF_1   = 10;//10-自定义开始
	public static final short FGT_SELFDEF_MAX = 19;//19-自定义结束
	public static final short FGT_STRANGER    = 32;//32-陌生人专用
	/**
	 * Follow (30) and followed (31) sit between the custom range and FGT_STRANGER (32).
	 */
	public static final short FGT_FOLLOW      = 30;//30-关注
	public static final short FGT_FOLLOWED    = 31;//31-被关注
	/**
	 * 255 is above every group code, so it can stand for all of them.
	 */
	public static final short FGT_MAX         = 255;//255-代表所有
	
	public static final short SEX_BOY        = 0;//0-男
	public static final short SEX_GIRL       = 1;//1-女
	
	/**
	 * Maximum lengths for a contact memo and a group name.
	 */
	public static final short USERMEMO_MAXLEN  = 20;
	public static final short GROUPNAME_MAXLEN  = 10;
	
	//DB用户信息变化类型(第一位固定)
	public static final int UBT_NICHENG  = 1 << 0;//0x0001
	/**
	 * Each UBT flag is one bit, so a change set is their OR, e.g. UBT_AVATAR|UBT_SEX = 0x0210.
	 */
	public static final int UBT_TRUENAME = 1 << 1;//0x0002
	public static final int UBT_COMPANYNAME = 1 << 2;//0x0004 
	public static final int UBT_JOB      = 1 << 3;//0x0008
	public static final int UBT_AVATAR   = 1 << 4;//0x0010
	public static final int UBT_GXQM     = 1 << 5;//0x0020  个性签名
	public static final int UBT_GRADE    = 1 << 6;//0x0040  等级
	public static final int UBT_CREDIT   = 1 << 7;//0x0080   信誉
	public static final int UBT_BIRTHDAY = 1 << 8;//0x0100
	public static final int UBT_SEX      = 1 << 9;//0x0200

	/**
	 * Bits 10 to 19 continue the same mask; the highest, 0x80000, fits easily in an int.
	 */
	public static final int UBT_AREA      = 1 << 10;//0x0400 位置
	public static final int UBT_PHONE     = 1 << 11;//0x0800 手机号
	public static final int UBT_GALLERY   = 1 << 12;//0x1000 画廊
	public static final int UBT_INDUSTRY  = 1 << 13;//0x2000 行业
	public static final int UBT_SUPPLYS   = 1 << 14;//0x4000 供应品
	public static final int UBT_NEEDS     = 1 << 15;//0x8000 需求品
	public static final int UBT_TELPHONE  = 1 << 16;//0x10000 电话
	public static final int UBT_EMAIL     = 1 << 17;//0x20000 email
	public static final int UBT_WEBSITE   = 1 << 18;//0x40000 网站
	public static final int UBT_INTEREST  = 1 << 19;//0x80000 爱好

	
	//DB用户时间信息类型(第一位固定)
	public static final int UUDT_GROUP      = 1 << 0;//0x0001
	/**
	 * UUDT is a separate mask from UBT: bit 0 means group here but nickname there.
	 */
	public static final int UUDT_MEMO       = 1 << 1;//0x0002
	public static final int UUDT_AUTH       = 1 << 2;//0x0004 
	public static final int UUDT_MEMOPHONE  = 1 << 3;//0x0008
	
	//CMT会话消息type
	public static final short CMT_P2P           = 1;     //1-P2P个人
	public static final short CMT_P2Q           = 2;     //2-群聊
	public static final short CMT_P2P_NOTIMSG   = 3;     //3-P2P陌生人透明消息
	public static final short CMT_S2P_NOTIMSG   = 4;     //4-系统透明消息
	public static final short CMT_P2P_MSGCENTER = 5;     //5-P2P消息中心
	public static final short CMT_P2P_COMPANY   = 6;     //6-公司
	public static final short CMT_P2P_SHIFU     = 7;     //7-师傅
	/**
	 * 8 is one past the last type, 7.
	 */
	public static final short CMT_MAX           = 8;     //8-所有消息
	
	//MMT消息类型
	public static final short MMT_NOTI_START    = 20;
	/**
	 * Content types use 1 to 9; notification types start at MMT_NOTI_START (20).
	 */
	public static final short MMT_TEXT     = 1;   //1-文本
	public static final short MMT_VOICE    = 2;   //2-语音
	public static final short MMT_EMOTION  = 3;   //3-表情
	public static final short MMT_PICTURE  = 4;   //4-图片
	public static final short MMT_VIDEO    = 5;   //5-视频
	public static final short MMT_FILE     = 6;   //6-文件
	public static final short MMT_MAP      = 7;   //7-地图
	public static final short MMT_NAMECARD = 8;   //8-名片
	public static final short MMT_GIF      = 9;   //9-GIF
	
	public static final short MMT_NOTI_ADDFRIEND = 22;   //申请加好友
	/**
	 * Each answer code is its request code plus one, e.g. 22 and 23, 100 and 101.
	 */
	public static final short MMT_NOTI_ADDFRIEND_ANSWER = 23;   //答复
	/**
	 * Shares value 20 with MMT_NOTI_START, so a check on 20 matches both names.
	 */
	public static final short MMT_NOTI_READ = 20;   //读 
	public static final short MMT_NOTI_DELFRIEND = 25;   //删除好友
	public static final short MMT_NOTI_DELFRIEND_ANSWER = 26;   //答复
	
	public static final short MMT_NOTI_RETREATMSG = 28;   //撤回消息
	public static final short MMT_NOTI_RETREATMSG_ANSWER = 29;   //答复
	public static final short MMT_NOTI_DESTROYMSG = 31;   //销毁消息
	public static final short MMT_NOTI_DESTROYMSG_ANSWER = 32;   //答复
	
	public static final short MMT_NOTI_COM_APPROVE = 81;   //公司审批
	public static final short MMT_NOTI_COM_NOTICE = 82;   //公司通知
	public static final short MMT_NOTI_COM_MEETING = 83;   //公司会议
	public static final short MMT_NOTI_COM_EVENT = 84;   //公司事件
	/**
	 * Company codes span 80 to 86; review (80) is listed out of numeric order.
	 */
	public static final short MMT_NOTI_COM_REVIEW = 80;  //审核
	public static final short MMT_NOTI_COM_VOTE = 85;  //投票
	public static final short MMT_NOTI_COM_WORKLOG = 86;  //工作日志 
	
	public static final short MMT_NOTI_COMPANY_APPLY = 100; //申请加入 
	public static final short MMT_NOTI_COMPANY_APPLY_ANSWER = 101; //申请加入 答复
	public static final short MMT_NOTI_COMPANY_INVITE = 102; //邀请加入
	public static final short MMT_NOTI_COMPANY_INVITE_ANSWER = 103; //邀请加入 答复 
	public static final short MMT_NOTI_COMPANY_EXIT = 104; //退群  
	public static final short MMT_NOTI_COMPANY_KICKOFF = 105; //踢人  
	
	public static final short MMT_NOTI_APPLY_ORDER = 120; //抢单    
	public static final short MMT_NOTI_APPLY_ORDER_ANSWER = 121; //抢单答复   
	public static final short MMT_NOTI_CANCEL_ORDER = 122; //取消订单   
	public static final short MMT_NOTI_CANCEL_ORDER_ANSWER = 123; //取消订单答复  
	public static final short MMT_NOTI_ORDER_STATUS_CHANGE = 124; // 订单进度变化 
	public static final short MMT_NOTI_NEWORDER_BROADCAST = 125;   //新订单出现 
	public static final short MMT_NOTI_CHECKIN_B = 126;   //签到消息 
	public static final short MMT_NOTI_RENZHEN_RESULT = 127;   //认证结果信息 
	
	//MMS消息显示状态
	public static final short MS_DRAFT      = 0;  //0-草稿
	public static final short MS_SENDING    = 1;  //1-发送中
	public static final short MS_UPLOADING  = 2;  //2-发送中,上传中
	public static final short MS_UPLOADED   = 3;  //3-消息或语音本地已经上传
	public static final short MS_UPLOAD_FAIL= 4;  //4-消息或语音本地上传失败
	public static final short MS_UPLOADING2 = 6;  //6-消息转发中, 上传中
	public static final short MS_UPLOADED2  = 7;  //7-消息转发, 上传到七牛成功
	public static final short MS_UPLOAD_FAIL2  = 8;//8-消息转发, 上传到七牛失败
	/**
	 * Outgoing states stay below 20, received states run 20 to 26, and destroy states are 30 and
	 * 31.
	 */
	public static final short MS_SENT       = 10; //10-已发出,白色
	public static final short MS_RCVACK     = 11; //11-服务器已经接受到消息
	public static final short MS_BE_READ    = 13; //13-已读
	public static final short MS_BE_DESTROYED   = 15; //15-被销毁
	
	public static final short MS_RECEIVED   = 20; //20-已接收
	public static final short MS_READ_CLEAR_BADGE = 23;   //23-已接收, 读了清除badge显示
	public static final short MS_READMSG= 24;   //24-已接收, 点击了播放按钮
	public static final short MS_VOICEMSG_READ= 26;
	
	public static final short MS_DESTROYING= 30;   //30-销毁中
	public static final short MS_DESTROYED = 31;   //31-销毁完成
	
	/**
	 * 60 and 62 are handling outcomes, not message display states.
	 */
	public static final short MS_HANDLING = 60;  //60-处理中,非消息状态
	public static final short MS_HANDLED = 62;   //62-处理成功,非消息状态
	/**
	 * 63 lies above every MS value, including MS_REMOVED below.
	 */
	public static final short MS_MAX  = 63; 
	
    /**
     * Declared after MS_MAX but still below it (35 < 63).
     */
    public static final short MS_REMOVED   = 35; //35-消息从会话中移除
	
	//MC消息过期标记(client)
	public static final short MC_NORMAL   = 1;  //1-正常
	public static final short MC_DESTROY  = 2;  //2-已销毁(无效内容)
	/**
	 * 1, 2 and 4 are single bits; MC_MAX (255) covers any combination of them.
	 */
	public static final short MC_SENDFAIL = 4;  //4-发送失败
	public static final short MC_MAX      = 255; 
	
	//MD_MSG_DIRECTION消息方向(0: draft, server)
	public static final short MD_FROMME   = 1;  //1-发给他人的消息
	public static final short MD_TOME     = 2;  //2-来自别人的消息
	/**
	 * 3 is one past the last direction, 2.
	 */
	public static final short MD_MAX      = 3;  
	
	//CAT会话属性
	public static final int CAT_READ_PYQ         = 1;   //1-会话已读过朋友圈
	/**
	 * CAT values are single bits that can be OR-ed into one attribute mask, e.g.
	 * CAT_MUTE|CAT_JOBSHOW = 12.
	 */
	public static final int CAT_BEREAD_PYQ       = 2;   //2-被读过朋友圈
	public static final int CAT_MUTE             = 4;   //4-会话静音
	public static final int CAT_JOBSHOW          = 8;  //8-任务进度展示
	//AFP添加好友过程
	public static final short AFP_NOTBEGIN      = 1;  //1-未开始
	/**
	 * Codes do not follow the order of the process; compare them for equality, not by range.
	 */
	public static final short AFP_SENDREQUEST   = 2;  //2-主动发起请求，未收到答复
	public static final short AFP_BERECEIVED    = 3;  //3-被动收到请求，未回答
	public static final short AFP_RECEIVEREQUEST = 16; //16-收到添加请求
	public static final short AFP_ACCEPT        = 20; //20-被别人被动接受
	public static final short AFP_REJECT        = 21; //21-被别人被动拒绝
	public static final short AFP_BEACCEPT      = 5;  //5-接受了别人的邀请
	public static final short AFP_BEREJECT      = 6;  //6-拒绝了别人的邀请
	
	//HST历史消息是否删除
	public static final short HST_TIIME         = 1;  //1-存在时间
	public static final short HST_DESTROY       = 2;  //2-销毁
	public static final short HST_EXIT_DESTROY  = 3;  //3-退出后立即删除
	/**
	 * 4 is one past the last mode, 3.
	 */
	public static final short HST_MAX = 4;  
	
	public static final short MESSAGE_READ_PERTIME = 20;   
	
	public static final String JMK_A			= "a";
	public static final String JMK_C			= "c";
	public static final String JMK_D			= "d";
	public static final String JMK_P			= "p";
	public static final String JMK_R			= "r";
	public static final String JMK_S			= "s";
	public static final String JMK_I			= "i";
	public static final String JMK_T			= "t";
	public static final String JMK_U			= "u";
}
