/*
 * Turns a mixed list of hint entries and messages into rows for a message center list.
 * getItemViewType sorts each entry into one of five cell kinds, using its class and, for messages,
 * the type code. getView switches on that kind and calls a render method. Each render method
 * reuses or inflates a row, reads the message body as JSON after dropping its first character, and
 * builds the row text from string resources. Row and button clicks go to the delegate. All methods
 * read the shared msgArray, whose contents are replaced through the constructor or resetMsgArray.
 */
package com.oblato.zozo.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.interf.MsgCenterCellDelegate;
import com.oblato.zozo.message.XHintStringModel;
import com.oblato.zozo.message.XMessageModel;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Shifu;
import com.oblato.zozo.view.message.MsgCellHintView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class C2_MsgCenterAdapter extends BaseAdapter {

	/**
	 * Caches the content, status and button views of a row and is stored as the row's tag, so a
	 * recycled row skips findViewById. Both the button rows and the plain text rows use it.
	 */
	static class ContentBtnViewHolder {
		TextView content;
		TextView status;
		Button rbutton;
	}
	
	/**
	 * Holds only the content view and is used by the rows built in contentShifuCellRender.
	 */
	static class ContentViewHolder {
		TextView content;
	}
	
	/**
	 * The ordinals are the view-type values: INVALID 0, HINT 1, TEXT 2, TEXT_BTN 3, SHIFU_TEXT 4.
	 * Adding a constant raises getViewTypeCount along with it.
	 */
	private enum MsgCenterCellType {
		MCCT_INVALID,
		MCCT_HINT,
		MCCT_TEXT,
		MCCT_TEXT_BTN,
		MCCT_SHIFU_TEXT,
	}
	
	private LayoutInflater mLayoutInflater = null;
	private Context ctx = null;
	/**
	 * The adapter's own list. The constructor and resetMsgArray copy the caller's entries into it,
	 * so later changes to the caller's list do not change this one.
	 */
	private ArrayList<Object> msgArray = new ArrayList<Object>();
	/**
	 * May be null; every click handler checks it before calling it.
	 */
	private MsgCenterCellDelegate delegate = null;
	
	/**
	 * A null list leaves the adapter empty.
	 */
	public C2_MsgCenterAdapter(Context context, MsgCenterCellDelegate deleg, ArrayList<Object> ma) {
		ctx           = context;
		mLayoutInflater = LayoutInflater.from(ctx);
		delegate      = deleg;
		if (ma != null) {
			msgArray.clear();
			msgArray.addAll(ma);
		}
	}
	
	/**
	 * A null argument keeps the current entries. The adapter is not notified here, so the caller
	 * must trigger the list refresh.
	 */
	public void resetMsgArray(ArrayList<Object> ma) {
		if (ma != null) {
			msgArray.clear();
			msgArray.addAll(ma);
		}
	}
	
	@Override
	public int getCount() {
		return msgArray == null ? 0 : msgArray.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position outside 0 to count minus one instead of throwing.
		return position < this.getCount() && position >= 0 ? msgArray.get(position) : null;
	}

	@Override
	public int getViewTypeCount() {
		// Returns one pool per enum constant, so ListView only hands a render method a convertView
		// built by that same method.
		return MsgCenterCellType.values().length;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Entries that are neither a hint nor a message, and messages whose type code is not
		// listed below, keep this value.
		MsgCenterCellType type = MsgCenterCellType.MCCT_INVALID;
		Object obj = msgArray.get(position);
		if (obj instanceof XHintStringModel) {
			type = MsgCenterCellType.MCCT_HINT;
		} else if (obj instanceof XMessageModel) {
			XMessageModel msg = (XMessageModel) obj;
			// Map the message type code to the cell layout used to render it
			switch (msg.getMsgtype()) {
			case 100:
			case 102:
				type = MsgCenterCellType.MCCT_TEXT_BTN;
				break;
			case 101:
			case 103:
			case 104:
			case 105:
				type = MsgCenterCellType.MCCT_TEXT;
				break;
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
				type = MsgCenterCellType.MCCT_SHIFU_TEXT;
				break;
			default:
				break;
			}
		}
		// For example, a message with type 102 maps to MCCT_TEXT_BTN and returns 3.
		return type.ordinal();
	}
	
	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Object obj = msgArray.get(position);
		int typeIndex = this.getItemViewType(position);
		MsgCenterCellType mct = MsgCenterCellType.values()[typeIndex];
		
		switch (mct) {
		case MCCT_HINT:
			XHintStringModel hint = (XHintStringModel) obj;
			convertView = hintCellRender(hint, position, convertView, parent);
			break;
		case MCCT_TEXT:{
			XMessageModel msg = (XMessageModel) obj;
			convertView = contentCellRender(msg, position, convertView, parent);}
			break;
		case MCCT_TEXT_BTN:{
			XMessageModel msg = (XMessageModel) obj;
			convertView = contentBtnCellRender(msg, position, convertView, parent);}
			break;
		case MCCT_SHIFU_TEXT:{
			XMessageModel msg = (XMessageModel) obj;
			convertView = contentShifuCellRender(msg, position, convertView, parent);}
			break;
		default:
			// Unclassified entries get a bare empty View, so the list still has a row for the
			// position.
			if (convertView == null) {
				convertView = new View(ctx);
			}
			break;
		}
		return convertView;
	}
	
	/**
	 * The cast is valid because a recycled hint row is always a MsgCellHintView created by this
	 * method.
	 */
	private View hintCellRender(XHintStringModel hint, int position, View convertView, ViewGroup parent) {
		MsgCellHintView hintRenderView = null;
		if (convertView == null) {
			hintRenderView = MsgCellHintView.inflater(ctx, parent);
		} else {hintRenderView = (MsgCellHintView) convertView;}
		hintRenderView.setHintString(hint.dtstring);
		return hintRenderView;
	}
	
	/**
	 * Renders type 100 and 102 messages as text with either a status label or an action button.
	 * Both parts are wired to the delegate.
	 */
	private View contentBtnCellRender(final XMessageModel msg, final int position, View convertView, ViewGroup parent) {
		ContentBtnViewHolder vh = null;
		if (convertView == null) {
			vh = new ContentBtnViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.c2_content_rbutton_item, parent, false);
			
			vh.content = (TextView) convertView.findViewById(R.id.content);
			vh.status  = (TextView) convertView.findViewById(R.id.status);
			vh.rbutton = (Button) convertView.findViewById(R.id.rbutton);
			convertView.setTag(vh);
		} else {
			vh = (ContentBtnViewHolder) convertView.getTag();
		}
		
		String content = "";
		switch (msg.getMsgtype()) {
		case 100:
			// A body of one character or less is not parsed. The content stays empty, but the
			// status and button logic below still runs.
			if (msg.getMessage().length() > 1) {
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						String name = jsonObject.optString("u");
						String info = jsonObject.optString("i");
						// optString returns an empty string for a missing key, so text is built
						// only when both u and i are present and non-empty.
						if (name.length() > 0 && info.length() > 0) {
							content = name + ctx.getString(R.string.msg_title_noti_apply_company) + info;
						}
					}
				} catch (JSONException e) {
					// Malformed JSON is only logged, and the row is still shown with empty text.
					e.printStackTrace();
				}
			}
			// At state 24 or above, the row always shows the done status and hides the button.
			// Below 24, the choice depends on the logged-in company.
			if (msg.getMsgstate() < 24) {
				// If the sender is already in the current company's staff list, the row shows the
				// accepted status instead of the accept button.
				if (Login.instance().getCompany().queryAStaff(msg.getFromgk()) != null) {
					vh.status.setText(ctx.getString(R.string.msgcenter_company_already_accept));
					vh.status.setVisibility(View.VISIBLE);
					vh.rbutton.setVisibility(View.GONE);
				} else {
					vh.rbutton.setText(ctx.getString(R.string.msgcenter_company_accept));
					vh.status.setVisibility(View.GONE);
					vh.rbutton.setVisibility(View.VISIBLE);
				}
			} else {
				vh.status.setText(ctx.getString(R.string.msgcenter_common_done));
				vh.status.setVisibility(View.VISIBLE);
				vh.rbutton.setVisibility(View.GONE);
			}
			break;
		case 102: {
			// Stays 0 when the body is too short, fails to parse or lacks d, because optLong also
			// gives 0. The comid > 0 check then sends the row to the accept-button branch.
			long comid = 0;
			if (msg.getMessage().length() > 1) {
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						String name = jsonObject.optString("u");
						String comname = jsonObject.optString("c");
						comid = jsonObject.optLong("d");
						if (name.length() > 0 && comname.length() > 0) {
							content = name + ctx.getString(R.string.msg_title_noti_invite_company) + comname;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (msg.getMsgstate() < 24) {
				// The row counts as already accepted only when the inviting company id equals the
				// logged-in company's id.
				if (comid > 0 && Login.instance().getCompany().comid == comid) {
					vh.status.setText(ctx.getString(R.string.msgcenter_company_already_accept));
					vh.status.setVisibility(View.VISIBLE);
					vh.rbutton.setVisibility(View.GONE);
				} else {
					vh.rbutton.setText(ctx.getString(R.string.msgcenter_company_accept));
					vh.status.setVisibility(View.GONE);
					vh.rbutton.setVisibility(View.VISIBLE);
				}
			} else {
				vh.status.setText(ctx.getString(R.string.msgcenter_common_done));
				vh.status.setVisibility(View.VISIBLE);
				vh.rbutton.setVisibility(View.GONE);
			}
			break;
		}
		default:
			break;
		}
		
		// The text is written even when empty, so a recycled row never keeps the previous
		// message's text.
		vh.content.setText(content);
		// New listeners are attached on every bind so they capture the current position and
		// message, not those of the row's earlier use.
		vh.rbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (delegate != null) {delegate.onRButtonClick(position, msg);}
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (delegate != null) {delegate.onItemClick(position, msg);}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Renders types 101, 103, 104 and 105 as text only, with the c2_content_item layout. Only the
	 * content view is written, and only whole-row clicks go to the delegate.
	 */
	private View contentCellRender(final XMessageModel msg, final int position, View convertView, ViewGroup parent) {
		ContentBtnViewHolder vh = null;
		
		if (convertView == null) {
			vh = new ContentBtnViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.c2_content_item, parent, false);
			
			vh.content = (TextView) convertView.findViewById(R.id.content);
			vh.status  = (TextView) convertView.findViewById(R.id.status);
			vh.rbutton = (Button) convertView.findViewById(R.id.rbutton);
			convertView.setTag(vh);
		} else {
			vh = (ContentBtnViewHolder) convertView.getTag();
		}
		
		String content = "";
		switch (msg.getMsgtype()) {
		case 101:
			if (msg.getMessage().length() > 1) {
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						String name = jsonObject.optString("u");
						int rlt     = jsonObject.optInt("r");
						if (name.length() > 0) {
							// optInt gives 0 when r is missing, so a message without a result
							// takes the deny wording.
							if (rlt == 0) {
								content = ctx.getString(R.string.msg_title_noti_comadmin) + name + ctx.getString(R.string.msg_title_noti_deny_apply_company);
							} else {
								content = ctx.getString(R.string.msg_title_noti_comadmin) + name + ctx.getString(R.string.msg_title_noti_accept_apply_company);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 103:
			if (msg.getMessage().length() > 1) {
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						String name = jsonObject.optString("u");
						int rlt     = jsonObject.optInt("r");
						if (name.length() > 0) {
							if (rlt == 0) {
								content = name + ctx.getString(R.string.msg_title_noti_deny_invite_company);
							} else {
								content = name + ctx.getString(R.string.msg_title_noti_accept_invite_company);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 104:
			if (msg.getMessage().length() > 1) {
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						String name = jsonObject.optString("u");
						if (name.length() > 0) {
							content = name + ctx.getString(R.string.msg_title_noti_exit_company);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 105:
			if (msg.getMessage().length() > 1) {
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						String name    = jsonObject.optString("u");
						String comname = jsonObject.optString("c");
						// Only u is required. A missing c gives an empty company name in the
						// middle of the sentence.
						if (name.length() > 0) {
							content = ctx.getString(R.string.msg_title_noti_comadmin) + name 
									+ ctx.getString(R.string.msg_title_noti_kickoff_company_1) + comname + ctx.getString(R.string.msg_title_noti_kickoff_company_2);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
		
		vh.content.setText(content);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (delegate != null) {delegate.onItemClick(position, msg);}
			}
		});
		return convertView;
	}
	
	/**
	 * Renders types 120 to 127 as a single text view, with whole-row clicks going to the delegate.
	 */
	private View contentShifuCellRender(final XMessageModel msg, final int position, View convertView, ViewGroup parent) {
		ContentViewHolder vh = null;
		
		if (convertView == null) {
			vh = new ContentViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.c2_shifu_view_item, parent, false);
			vh.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(vh);
		} else {
			vh = (ContentViewHolder) convertView.getTag();
		}
		
		String content = "";
		switch (msg.getMsgtype()) {
		case 120:
			if (msg.getMessage().length() > 1) {
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						String name = jsonObject.optString("u");
						String title = jsonObject.optString("t");
						if (name.length() > 0) {
							content = name + ctx.getString(R.string.msg_title_noti_apply_order) + title;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 121:
			if (msg.getMessage().length() > 1) {
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						String title = jsonObject.optString("t");
						// No field is required here. A missing t still produces the sentence, with
						// an empty title.
						content = ctx.getString(R.string.msg_title_noti_apply_order_success) + title + ctx.getString(R.string.web_submit_success_zhipai_y);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 122:
			Log.e("[ZOZO]", "MMT_NOTI_CANCEL_ORDER");
			if (msg.getMessage().length() > 1) {
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						String name = jsonObject.optString("u");
						String info = jsonObject.optString("i");
						// For types 122 to 127, an empty or missing i is replaced by the
						// msg_shifu_empty_msg text, so the sentence never ends blank.
						if(info.length()==0){
							info = ctx.getString(R.string.msg_shifu_empty_msg);
						}
						content = name + ctx.getString(R.string.msg_title_noti_apply_cancelorder) + ctx.getResources().getString(R.string.web_submit_success_cancel_order) + "，" + ctx.getString(R.string.msg_shifu_extrainfo) + info;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 123:
			Log.e("[ZOZO]", "MMT_NOTI_CANCEL_ORDER_ANSWER");
			if (msg.getMessage().length() > 1) {
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						String name = jsonObject.optString("u");
						int agree = jsonObject.optInt("a");
						String info = jsonObject.optString("i");
						if(info.length()==0){
							info = ctx.getString(R.string.msg_shifu_empty_msg);
						}
						// Only a value of exactly 1 counts as agreement. A missing a reads as 0
						// and takes the disagree wording.
						if(agree==1){
							content = name + ctx.getString(R.string.msg_title_noti_agree_cancelorder) + info;
						}else{
							content = name + ctx.getString(R.string.msg_title_noti_disagree_cancelorder) + info;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 124:
			if (msg.getMessage().length() > 1) {
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						int os = jsonObject.optInt("s");
						String info = jsonObject.optString("i");
						if(info.length()==0){
							info = ctx.getString(R.string.msg_shifu_empty_msg);
						}
						// The status code s is turned into text by Shifu.statusString. A missing s
						// is passed as 0.
						content = ctx.getString(R.string.msg_title_noti_order_status_change) + Shifu.statusString(ctx, os) + "," + ctx.getString(R.string.msg_shifu_extrainfo) + info;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 125:
			Log.e("[ZOZO]", "MMT_NOTI_NEWORDER_BROADCAST");
			if (msg.getMessage().length() > 1) {
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						String info = jsonObject.optString("i");
						if(info.length()==0){
							info = ctx.getString(R.string.msg_shifu_empty_msg);
						}
						content = ctx.getString(R.string.msg_title_noti_order_status_qiang) + info;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 126:
			Log.e("[ZOZO]", "MMT_NOTI_CHECKIN_B");
			if (msg.getMessage().length() > 1) {
				Log.e("[ZOZO]", "msg.getMessage()----->" + msg.getMessage());
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						String info = jsonObject.optString("i");
						Log.e("[ZOZO]", "info----->" + info);
						if(info.length()==0){
							info = ctx.getString(R.string.msg_shifu_empty_msg);
						}
						content = ctx.getString(R.string.msg_title_noti_order_sign) + "接单方已经到达现场并签到成功，" + info;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 127:
			Log.e("[ZOZO]", "MMT_NOTI_RENZHEN_RESULT");
			if (msg.getMessage().length() > 1) {
				Log.e("[ZOZO]", "msg.getMessage()----->" + msg.getMessage());
				String jsonstring = msg.getMessage().substring(1);
				try {
					JSONObject jsonObject = new JSONObject(jsonstring);
					if (jsonObject != null) {
						String info = jsonObject.optString("i");
						Log.e("[ZOZO]", "info----->" + info);
						if(info.length()==0){
							info = ctx.getString(R.string.msg_shifu_empty_msg);
						}
						content = ctx.getString(R.string.msg_title_noti_verify) + info;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
		
		// Always written, so a recycled row is cleared even when parsing produced nothing.
		vh.content.setText(content);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (delegate != null) {delegate.onItemClick(position, msg);}
			}
		});
		return convertView;
	}

}
