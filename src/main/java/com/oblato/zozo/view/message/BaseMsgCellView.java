/*
 * Base row view for one chat message, which each message-type subclass extends. A subclass's
 * static inflater builds it from a layout that holds an avatar and a message_state label, which
 * onFinishInflate looks up. Callers then invoke render to bind an XMessageModel. render stores the
 * message, sets the avatar, and calls renderState. renderState turns direction, state and control
 * codes into the label's text, colour and visibility, and into the spinner's visibility.
 */
package com.oblato.zozo.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.message.XMessageModel;
import com.oblato.zozo.view.AvatarCacheView;

public class BaseMsgCellView extends RelativeLayout {
	protected XMessageModel xmessage;
	protected AvatarCacheView avatarView;
	protected TextView stateTV = null;
	/**
	 * Set by the subclass inflater factories before afterInflate runs, because afterInflate reads
	 * it to decide which views to look up.
	 */
	protected boolean isFromMe;
	/**
	 * Left null here and assigned by subclasses; renderState checks it for null before touching
	 * it.
	 */
	protected ProgressBar progressBar;
	
	protected BaseMsgCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
  protected void onFinishInflate() {
    super.onFinishInflate();
  
    // Children exist only after inflation finishes, so the lookups happen here rather than in the
    // constructor; stateTV is later used without a null check.
    avatarView = (AvatarCacheView) findViewById(R.id.avatar);
    stateTV = (TextView) findViewById(R.id.message_state);
  }

  /**
   * Sender id 1 gets a fixed drawable; every other sender is loaded by id and the message's avatar
   * string.
   */
  public void render(XMessageModel msg, Context ctx) {
		xmessage = msg;
		if (xmessage.getFromgk() == 1) {
			avatarView.setAvatarResource(R.drawable.gk1);
		} else {
			avatarView.setAvatar(xmessage.getFromgk(), xmessage.avatar);
		}
		
		renderState();
	}
	
	public XMessageModel getXmessage() {
		return xmessage;
	}

	public void setIsFromMe(boolean isFromMe) {
		this.isFromMe = isFromMe;
	}
	
	public AvatarCacheView getAvatarView() {
		return avatarView;
	}
	

    public void renderState(){
        if(xmessage != null) {
            // Direction 1 always shows the label. State 13 shows read, or destroyed when control
            // is 2. State 11 shows unread. States 13 and 11 also hide a visible spinner. States
            // below 11 hide the label and show the spinner. Any other state keeps the previous
            // text.
            if (xmessage.getMsgdir() == 1) {
                stateTV.setVisibility(View.VISIBLE);
                if(xmessage.getMsgstate() == 13){
                    if(xmessage.getControl() == 2) {
                        stateTV.setText(R.string.msgstate_destory);
                        stateTV.setTextColor(getResources().getColor(R.color.message_state_destroy));
                    } else {
                        stateTV.setText(R.string.msgstate_read);
                        stateTV.setTextColor(getResources().getColor(R.color.message_state_normal));
                    }
                    stateTV.setVisibility(View.VISIBLE);
                    if(progressBar != null && progressBar.getVisibility() == View.VISIBLE){
                        progressBar.setVisibility(View.GONE);
                    }
                }else if(xmessage.getMsgstate() == 11){
                    stateTV.setText(R.string.msgstate_unread);
                    stateTV.setTextColor(getResources().getColor(R.color.message_state_unread));
                    stateTV.setVisibility(View.VISIBLE);
                    if(progressBar != null && progressBar.getVisibility() == View.VISIBLE){
                        progressBar.setVisibility(View.GONE);
                    }
                }  else if(xmessage.getMsgstate() < 11){
                    stateTV.setText("");
                    stateTV.setVisibility(View.GONE);
                    Log.d("[ZOZO]","before 显示发送进度");
                    if(progressBar != null){
                        Log.d("[ZOZO]","显示发送进度");
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // In the other direction, destroyed shows only with control 2 and a state from 24
                // to 35 inclusive. For example, state 30 shows it and state 36 hides the label.
                if(xmessage.getControl() == 2 && xmessage.getMsgstate() >= 24 && xmessage.getMsgstate() <= 35){
                    stateTV.setVisibility(View.VISIBLE);
                    stateTV.setText(R.string.msgstate_destory);
                    stateTV.setTextColor(getResources().getColor(R.color.message_state_destroy));
                } else {
                    stateTV.setVisibility(View.GONE);
                }
            }
        }

    }
	
}
