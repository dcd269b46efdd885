/*
 * Feeds a chat list with one row per item of its own copy of a message list, where each item is
 * either a hint string model or a message model. getItemViewType maps each item to a MsgCellType,
 * taking the content kind from the message type code and the side from the direction flag. getView
 * switches on that type to one render method. Each render method reuses or inflates the matching
 * cell view and binds fresh click, long-click and avatar handlers that forward to the shared
 * delegate. It then renders the message and reports the cell to the delegate through
 * onCellDisplayed.
 */
package com.oblato.zozo.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.PreviewTextActivity;
import com.oblato.zozo.interf.MsgCellDelegate;
import com.oblato.zozo.interf.OnDoubleClickListener;
import com.oblato.zozo.message.MsgCellType;
import com.oblato.zozo.message.XHintStringModel;
import com.oblato.zozo.message.XMessageModel;
import com.oblato.zozo.view.message.MsgCellEmotionView;
import com.oblato.zozo.view.message.MsgCellHintView;
import com.oblato.zozo.view.message.MsgCellImageView;
import com.oblato.zozo.view.message.MsgCellMapView;
import com.oblato.zozo.view.message.MsgCellNamecardView;
import com.oblato.zozo.view.message.MsgCellTextView;
import com.oblato.zozo.view.message.MsgCellVoiceView;

import java.util.ArrayList;

public class C1_MessageAdapter extends BaseAdapter {

	/**
	 * The adapter's own list. The constructor and resetMsgArray copy entries into it, so later
	 * changes to the caller's list are not seen until resetMsgArray is called again.
	 */
	private ArrayList<Object> msgArray = new ArrayList<Object>();
	private Context ctx;
	/**
	 * Receives the pop-menu, avatar, media-selection and cell-display callbacks from every render
	 * method below.
	 */
	private MsgCellDelegate delegate;

	public C1_MessageAdapter(Context ctx, MsgCellDelegate delegate, ArrayList<Object> ma) {
		this.ctx = ctx;
		this.delegate = delegate;
		// A null list leaves the adapter empty.
		if (ma != null) {
			msgArray.clear();
			msgArray.addAll(ma);
		}
	}

	/**
	 * Replaces the content with the entries of ma, and a null argument keeps the current items. It
	 * does not call notifyDataSetChanged, so the list redraws only when the caller triggers it.
	 */
	public void resetMsgArray(ArrayList<Object> ma) {
		if (ma != null) {
			msgArray.clear();
			msgArray.addAll(ma);
		}
	}

	@Override
	public int getCount() {
		return (msgArray == null) ? 0 : msgArray.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions, including negative ones, yield null instead of throwing.
		return (position < this.getCount() && position >= 0) ? msgArray
				.get(position) : null;
	}

	@Override
	public int getViewTypeCount() {
		// There is one view type per enum constant, so every ordinal returned by getItemViewType
		// is below this count, as the list's view recycling requires.
		return MsgCellType.values().length;
	}

	@Override
	public int getItemViewType(int position) {

		// Stays MCT_INVALID for items that are neither hint nor message models.
		MsgCellType type = MsgCellType.MCT_INVALID;

		// Unlike getItem, this reads the list directly, so position must lie between 0 and
		// getCount() - 1.
		Object obj = msgArray.get(position);
		if (obj instanceof XHintStringModel) {
			type = MsgCellType.MCT_HINT;
		} else if (obj instanceof XMessageModel) {
			XMessageModel msg = (XMessageModel) obj;
			// The type code picks the content kind, and getMsgdir picks the side: 1 means sent by
			// me and any other value means received. For example, type 4 with direction 0 becomes
			// MCT_PICTURE_TOME, and type 2 with direction 1 becomes MCT_VOICE_FROMME.
			switch (msg.getMsgtype()) {
			case 1:
				type = (msg.getMsgdir() == 1) ? MsgCellType.MCT_TEXT_FROMME
						: MsgCellType.MCT_TEXT_TOME;
				break;
			case 2:
				type = (msg.getMsgdir() == 1) ? MsgCellType.MCT_VOICE_FROMME
						: MsgCellType.MCT_VOICE_TOME;
				break;
			case 3:
				type = (msg.getMsgdir() == 1) ? MsgCellType.MCT_EMOTION_FROMME
						: MsgCellType.MCT_EMOTION_TOME;
				break;
			case 4:
				type = (msg.getMsgdir() == 1) ? MsgCellType.MCT_PICTURE_FROMME
						: MsgCellType.MCT_PICTURE_TOME;
				break;
			case 5:
				type = (msg.getMsgdir() == 1) ? MsgCellType.MCT_VIDEO_FROMME
						: MsgCellType.MCT_VIDEO_TOME;
				break;
			case 6:
				type = (msg.getMsgdir() == 1) ? MsgCellType.MCT_FILE_FROMME
						: MsgCellType.MCT_FILE_TOME;
				break;
			case 7:
				type = (msg.getMsgdir() == 1) ? MsgCellType.MCT_MAP_FROMME
						: MsgCellType.MCT_MAP_TOME;
				break;
			case 8:
				type = (msg.getMsgdir() == 1) ? MsgCellType.MCT_NAMECARD_FROMME
						: MsgCellType.MCT_NAMECARD_TOME;
				break;
			case 9:
				type = (msg.getMsgdir() == 1) ? MsgCellType.MCT_GIF_FROMME
						: MsgCellType.MCT_GIF_TOME;
				break;
			// Codes outside 1 to 9 end up in the unsupported-message branch of getView.
			default:
				type = MsgCellType.MCT_INVALID;
				Log.e("[ZOZO]", "MESSAGE ADAPTER INVALID MSG FOUND.");
				break;
			}
		}

		// The ordinal is returned so that getView can map it back through MsgCellType.values() and
		// the list can group recycled views by it.
		return type.ordinal();
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an item's id shifts when items before it are inserted or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The list only hands back a convertView built for the same view type, which is why the
		// casts in the render methods hold. It also keeps sent and received cells of one kind
		// apart.
		int typeIndex = getItemViewType(position);
		MsgCellType mct = MsgCellType.values()[typeIndex];
		switch (mct) {
		case MCT_HINT:
			convertView = hintCellRender(position, convertView, parent);
			break;
		case MCT_TEXT_FROMME:
			convertView = textCellRender(position, convertView, parent, true);
			break;
		case MCT_TEXT_TOME:
			convertView = textCellRender(position, convertView, parent, false);
			break;
		case MCT_PICTURE_FROMME:
			convertView = imageCellRender(position, convertView, parent, true);
			break;
		case MCT_PICTURE_TOME:
			convertView = imageCellRender(position, convertView, parent, false);
			break;
		case MCT_VOICE_FROMME:
			convertView = voiceCellRender(position, convertView, parent, true);
			break;
		case MCT_VOICE_TOME:
			convertView = voiceCellRender(position, convertView, parent, false);
			break;
		case MCT_EMOTION_FROMME:
			convertView = emotionCellRender(position, convertView, parent, true);
			break;
		case MCT_EMOTION_TOME:
			convertView = emotionCellRender(position, convertView, parent,
					false);
			break;
		case MCT_MAP_FROMME:
			convertView = mapCellRender(position, convertView, parent, true);
			break;
		case MCT_MAP_TOME:
			convertView = mapCellRender(position, convertView, parent, false);
			break;
		case MCT_NAMECARD_FROMME:
			convertView = namecardCellRender(position, convertView, parent,
					true);
			break;
		case MCT_NAMECARD_TOME:
			convertView = namecardCellRender(position, convertView, parent,
					false);
			break;
		default:
			Log.e("[ZOZO]", "C1_MessageAdaptar unknown msg cell found");
			// video, file, GIF and unknown messages have no cell: a hint says so
			if (convertView == null) {
				// Inflate only when nothing is recycled. Each type that reaches this branch has
				// its own ordinal, so a recycled view of that type was itself built here as a hint
				// cell.
				convertView = MsgCellHintView.inflater(ctx, parent);
			}
			((MsgCellHintView) convertView).setHintString(ctx.getString(R.string.chat_msg_not_support));
			break;
		}

		return convertView;
	}

	private View hintCellRender(int position, View convertView, ViewGroup parent) {
		// Reached only for XHintStringModel items, as chosen by getItemViewType.
		XHintStringModel hint = (XHintStringModel) msgArray.get(position);
		MsgCellHintView hintRenderView;
		if (convertView == null) {
			hintRenderView = MsgCellHintView.inflater(ctx, parent);
		} else {
			hintRenderView = (MsgCellHintView) convertView;
		}

		// The row text is the model's dtstring field.
		hintRenderView.setHintString(hint.dtstring);

		return hintRenderView;
	}

	private View textCellRender(int position, View convertView,
			ViewGroup viewGroup, boolean isMine) {
		final XMessageModel textMessage = (XMessageModel) msgArray.get(position);
		MsgCellTextView textRenderView;
		if (convertView == null) {
			// isMine only affects newly inflated cells. A recycled cell already has the right side
			// because sent and received text cells are distinct view types.
			textRenderView = MsgCellTextView.inflater(ctx, viewGroup, isMine);
		} else {
			textRenderView = (MsgCellTextView) convertView;
		}

		TextView textView = textRenderView.getMessageTV();
		// A final copy lets the anonymous listener capture the cell view in use.
		final MsgCellTextView ftextRenderView = textRenderView;
		// Listeners are set again on every bind so that a recycled cell acts on the message now at
		// this position, not the one it showed before.
		textView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				delegate.needPopMenu(textMessage, ftextRenderView);
				// Returning true consumes the long press, so no click is delivered after it.
				return true;
			}
		});
		final String content = textMessage.getMessage();
		// Single taps do nothing. A double tap opens PreviewTextActivity with the message text
		// under the "content" extra.
		textView.setOnTouchListener(new OnDoubleClickListener() {

			@Override
			public void onClick(View arg0) {
			}

			@Override
			public void onDoubleClick(View view) {
				Intent intent = new Intent(ctx, PreviewTextActivity.class);
				intent.putExtra("content", content);
				ctx.startActivity(intent);
			}
		});
		// calls to didSelectedAvatarOnMessage
		textRenderView.getAvatarView().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						delegate.didSelectedAvatarOnMessage(textMessage,
								position);
					}
				});
		// The cell is filled before the delegate is told the message is on screen.
		textRenderView.render(textMessage, ctx);
		delegate.onCellDisplayed(textMessage);
		return textRenderView;
	}

	private View imageCellRender(final int position, View convertView,
			ViewGroup viewGroup, boolean isMine) {
		final XMessageModel imageMessage = (XMessageModel) msgArray
				.get(position);
		MsgCellImageView imageRenderView;
		if (convertView == null) {
			imageRenderView = MsgCellImageView.inflater(ctx, viewGroup, isMine);
		} else {
			imageRenderView = (MsgCellImageView) convertView;
		}

		// Taps on the picture go to multiMediaMessageDidSelectedOnMessage together with this cell
		// view, long presses open the pop menu, and avatar taps report the message and its
		// position.
		final MsgCellImageView fimageRenderView = imageRenderView;
		imageRenderView.getMessageBIV().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (delegate != null) {
							delegate.multiMediaMessageDidSelectedOnMessage(
									imageMessage, position, fimageRenderView);
						}
					}
				});
		imageRenderView.getMessageBIV().setOnLongClickListener(
				new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						delegate.needPopMenu(imageMessage, fimageRenderView);
						return true;
					}
				});
		imageRenderView.getAvatarView().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						delegate.didSelectedAvatarOnMessage(imageMessage,
								position);
					}
				});

		// onCellDisplayed runs on every bind, so a row scrolled back into view reports its message
		// again.
		imageRenderView.render(imageMessage, ctx);
		delegate.onCellDisplayed(imageMessage);
		return imageRenderView;
	}

	private View voiceCellRender(final int position, View convertView,
			ViewGroup viewGroup, boolean isMine) {
		final XMessageModel vocieMessage = (XMessageModel) msgArray
				.get(position);
		MsgCellVoiceView voiceRenderView;
		if (convertView == null) {
			voiceRenderView = MsgCellVoiceView.inflater(ctx, viewGroup, isMine);
		} else {
			voiceRenderView = (MsgCellVoiceView) convertView;
		}

		// Same wiring as the image cell, except that taps and long presses are taken on the whole
		// message layout instead of on an image view.
		final MsgCellVoiceView fvoiceRenderView = voiceRenderView;
		voiceRenderView.getMessageLayout().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (delegate != null) {
							delegate.multiMediaMessageDidSelectedOnMessage(
									vocieMessage, position, fvoiceRenderView);
						}
					}
				});
		voiceRenderView.getMessageLayout().setOnLongClickListener(
				new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						delegate.needPopMenu(vocieMessage, fvoiceRenderView);
						return true;
					}
				});
		voiceRenderView.getAvatarView().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						delegate.didSelectedAvatarOnMessage(vocieMessage,
								position);
					}
				});
		// The captured position is the one at bind time. The handlers are replaced on the next
		// bind of this cell.
		voiceRenderView.render(vocieMessage, ctx);
		delegate.onCellDisplayed(vocieMessage);
		return voiceRenderView;
	}

	private View emotionCellRender(int position, View convertView,
			ViewGroup viewGroup, boolean isMine) {
		final XMessageModel emotionMessage = (XMessageModel) msgArray
				.get(position);
		MsgCellEmotionView emotionRenderView;
		if (convertView == null) {
			emotionRenderView = MsgCellEmotionView.inflater(ctx, viewGroup,
					isMine);
		} else {
			emotionRenderView = (MsgCellEmotionView) convertView;
		}

		// Emotion cells have no tap action. The long-press handler sits on the whole cell view,
		// not on an inner part.
		final MsgCellEmotionView femotionRenderView = emotionRenderView;
		emotionRenderView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				delegate.needPopMenu(emotionMessage, femotionRenderView);
				return true;
			}
		});
		// calls to didSelectedAvatarOnMessage
		emotionRenderView.getAvatarView().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						delegate.didSelectedAvatarOnMessage(emotionMessage,
								position);
					}
				});

		// Render comes after the handlers are bound, matching the other cell kinds.
		emotionRenderView.render(emotionMessage, ctx);
		delegate.onCellDisplayed(emotionMessage);
		return emotionRenderView;
	}

	private View mapCellRender(final int position, View convertView,
			ViewGroup viewGroup, boolean isMine) {
		final XMessageModel imageMessage = (XMessageModel) msgArray
				.get(position);
		MsgCellMapView mapRenderView;
		if (convertView == null) {
			mapRenderView = MsgCellMapView.inflater(ctx, viewGroup, isMine);
		} else {
			mapRenderView = (MsgCellMapView) convertView;
		}

		// Wired like the image cell: taps on the map image go to the media-selection callback with
		// this cell view, and long presses open the pop menu.
		final MsgCellMapView fmapRenderView = mapRenderView;
		mapRenderView.getMessageBIV().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.multiMediaMessageDidSelectedOnMessage(
							imageMessage, position, fmapRenderView);
				}
			}
		});
		mapRenderView.getMessageBIV().setOnLongClickListener(
				new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						delegate.needPopMenu(imageMessage, fmapRenderView);
						return true;
					}
				});
		mapRenderView.getAvatarView().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				delegate.didSelectedAvatarOnMessage(imageMessage, position);
			}
		});

		// The map cell renders the message it was given, then the delegate is notified as for
		// every other kind.
		mapRenderView.render(imageMessage, ctx);
		delegate.onCellDisplayed(imageMessage);
		return mapRenderView;
	}

	private View namecardCellRender(int position, View convertView,
			ViewGroup viewGroup, boolean isMine) {
		final XMessageModel namecardMessage = (XMessageModel) msgArray
				.get(position);
		MsgCellNamecardView namecardRenderView;
		if (convertView == null) {
			namecardRenderView = MsgCellNamecardView.inflater(ctx, viewGroup,
					isMine);
		} else {
			namecardRenderView = (MsgCellNamecardView) convertView;
		}

		// Taps anywhere on the card layout are reported through
		// multiMediaMessageDidSelectedOnMessage, the same callback used for images, voice and
		// maps.
		final MsgCellNamecardView fnamecardRenderView = namecardRenderView;
		namecardRenderView.getMessageLayout().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (delegate != null) {
							delegate.multiMediaMessageDidSelectedOnMessage(
									namecardMessage, position,
									fnamecardRenderView);
						}
					}
				});
		namecardRenderView.getMessageLayout().setOnLongClickListener(
				new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						delegate.needPopMenu(namecardMessage,
								fnamecardRenderView);
						return true;
					}
				});
		namecardRenderView.getAvatarView().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						delegate.didSelectedAvatarOnMessage(namecardMessage,
								position);
					}
				});

		// Rendering follows handler binding here too, and onCellDisplayed is reported once per
		// bind.
		namecardRenderView.render(namecardMessage, ctx);
		delegate.onCellDisplayed(namecardMessage);
		return namecardRenderView;
	}
}
