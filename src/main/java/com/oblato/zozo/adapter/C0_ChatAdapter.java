/*
 * Binds conversation rows. Each getView fills a new or recycled row from one XChatModel, picks the
 * name and avatar by chat type, and then attaches fresh click handlers tied to that row's chat.
 * For ordinary chats, the local contact record from MsgMgr overrides the name and avatar carried
 * by the chat when that record is found. The rows are a private copy, refreshed through
 * resetChatsArray.
 */
package com.oblato.zozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.db.entity.TMessage;
import com.oblato.zozo.interf.ChatCellDelegate;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.message.XChatModel;
import com.oblato.zozo.view.AvatarCacheView;
import com.oblato.zozo.view.emoji.EmojiconTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversation rows of the Messages tab: avatar with unread count, name, time and a summary of
 * the last message. A tap goes to the delegate's didClickCell, a long press to needPopMenu.
 */
public class C0_ChatAdapter extends BaseAdapter {

	private Context ctx;
	private LayoutInflater mLayoutInflater;
	private ChatCellDelegate delegate;
	private ArrayList<XChatModel> chatsArray = new ArrayList<XChatModel>();

	/**
	 * The rows are copied; later changes to the list show after resetChatsArray.
	 */
	public C0_ChatAdapter(Context context, ChatCellDelegate deleg, ArrayList<XChatModel> chats) {
		ctx = context;
		mLayoutInflater = LayoutInflater.from(context);
		delegate = deleg;
		resetChatsArray(chats);
	}

	/**
	 * A null list keeps the current rows. The caller calls notifyDataSetChanged.
	 */
	public void resetChatsArray(ArrayList<XChatModel> chats) {
		if (chats != null) {
			chatsArray.clear();
			chatsArray.addAll(chats);
		}
	}

	@Override
	public int getCount() {
		return chatsArray.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		return position >= 0 && position < chatsArray.size() ? chatsArray.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.c0_chat_item, parent, false);
			vh = new ViewHolder();
			vh.avatar = (AvatarCacheView) convertView.findViewById(R.id.avatar);
			vh.unread = (TextView) convertView.findViewById(R.id.unread);
			vh.name = (EmojiconTextView) convertView.findViewById(R.id.name);
			vh.time = (TextView) convertView.findViewById(R.id.time);
			vh.content = (EmojiconTextView) convertView.findViewById(R.id.content);
			vh.unread.setBackgroundResource(R.drawable.message_notify);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final XChatModel chat = chatsArray.get(position);

		// Types 5 and 7 use fixed icons and titles and never look up a contact.
		if (chat.chattype == 5) {
			vh.avatar.setAvatarResource(R.drawable.chat_msgcenter);
			vh.name.setText(ctx.getString(R.string.title_msgcenter));
		} else if (chat.chattype == 7) {
			vh.avatar.setAvatarResource(R.drawable.chat_shifu);
			vh.name.setText(ctx.getString(R.string.chat_title_shifu));
		} else {
			TContact contact = MsgMgr.instance(ctx).queryAContact(chat.chatwith);
			String name = chat.name;
			String avatar = chat.avatar;
			if (contact != null) {
				// A non-empty memo takes the place of the contact's name.
				name = contact.getMemo() != null && contact.getMemo().length() > 0 ? contact.getMemo() : contact.getName();
				avatar = contact.getAvatar();
			}
			// Falls back to the chatwith id as text, so id 10086 shows as "10086".
			if (name == null || name.length() == 0) {
				name = String.valueOf(chat.chatwith);
			}
			// Id 1 always shows the bundled gk1 drawable instead of a loaded avatar.
			if (chat.chatwith == 1) {
				vh.avatar.setAvatarResource(R.drawable.gk1);
			} else {
				vh.avatar.setAvatar(chat.chatwith, avatar);
			}
			vh.name.setText(name);
		}

		// lastmsgdate is in seconds while timeString takes milliseconds; a value of 0 or less
		// shows no time.
		vh.time.setText(chat.lastmsgdate > 0 ? timeString(chat.lastmsgdate * 1000L) : "");
		vh.content.setText(summary(chat.tmsg));

		if (chat.unread > 0) {
			vh.unread.setText(chat.unread > 99 ? "99+" : Integer.toString(chat.unread));
			vh.unread.setVisibility(View.VISIBLE);
		} else {
			vh.unread.setVisibility(View.GONE);
		}

		// Set again on each bind because rows are recycled; chat is final, so each listener keeps
		// the chat of the row it was bound to.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.didClickCell(chat, v);
				}
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (delegate != null) {
					delegate.needPopMenu(chat, v);
				}
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});
		return convertView;
	}

	private String summary(TMessage msg) {
		if (msg == null) {
			return "";
		}
		// Any chat type above 2 shows the notice summary whatever the message type.
		if (msg.getChattype() > 2) {
			return ctx.getString(R.string.chat_summary_notice);
		}
		switch (msg.getMsgtype()) {
			case 1:
				// Type 1 is text and shows the message itself; unknown types fall through to the
				// notice text.
				return msg.getMessage() != null ? msg.getMessage() : "";
			case 2:
				return ctx.getString(R.string.chat_summary_voice);
			case 3:
				return ctx.getString(R.string.chat_summary_emotion);
			case 4:
				return ctx.getString(R.string.chat_summary_picture);
			case 5:
				return ctx.getString(R.string.chat_summary_video);
			case 6:
				return ctx.getString(R.string.chat_summary_file);
			case 7:
				return ctx.getString(R.string.chat_summary_location);
			case 8:
				return ctx.getString(R.string.chat_summary_namecard);
			default:
				return ctx.getString(R.string.chat_summary_notice);
		}
	}

	/**
	 * Today: "HH:mm"; this year: "MM-dd"; earlier: "yyyy-MM-dd".
	 */
	private static String timeString(long timeMillis) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(timeMillis);
		String pattern;
		// Year is checked before day of year, so a message from the same day of the year in a past
		// year gets the full yyyy-MM-dd date rather than HH:mm, and one from an earlier day this
		// year gets MM-dd.
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd";
		} else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MM-dd";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern).format(new Date(timeMillis));
	}

	static class ViewHolder {
		AvatarCacheView avatar;
		TextView unread;
		EmojiconTextView name;
		TextView time;
		EmojiconTextView content;
	}
}
