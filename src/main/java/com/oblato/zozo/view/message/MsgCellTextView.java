/*
 * Message cell for text, which turns phone numbers and URLs in the text into tappable links.
 * render sets the text and then rebuilds it with links. Linkify adds standard URLSpans, which are
 * replaced by MyURLSpan instances over the same ranges. MyURLSpan opens matching web links in the
 * in-app web activity and phone numbers through the system view intent. The constructor keeps the
 * Context that these clicks use to start activities.
 */
package com.oblato.zozo.view.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.WebActivity_;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.message.XMessageModel;
import com.oblato.zozo.view.emoji.EmojiconTextView;

public class MsgCellTextView extends BaseMsgCellView {
	private EmojiconTextView messageTV;
	/**
	 * Stored from the constructor because the inner span's onClick needs a Context to start
	 * activities.
	 */
	private Context context;
	
	public static MsgCellTextView inflater(Context context, ViewGroup viewGroup, boolean isFromMe) {
		final int layoutId = 
			isFromMe? R.layout.msgcell_text_fromme_item 
			: R.layout.msgcell_text_tome_item;
		
		MsgCellTextView textRenderView = (MsgCellTextView) LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
		textRenderView.setIsFromMe(isFromMe);
		textRenderView.afterInflate();
		
		return textRenderView;
	}

	public MsgCellTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		messageTV = (EmojiconTextView) findViewById(R.id.message_content);
	}
	
	protected void afterInflate() {
		if (isFromMe) {
			progressBar = (ProgressBar) findViewById(R.id.progress);
		}
	}
	
	public void render(XMessageModel msg, Context ctx) {
		super.render(msg, ctx);
		String content = xmessage.getMessage();
        messageTV.setText(content);
        // Replaces the text just set with a linked version, so the plain setText above is
        // immediately overwritten.
        addLinks2Url(messageTV,content);
	}

	public TextView getMessageTV() {
		return messageTV;
	}

	/**
	 * Phone numbers are linked on a SpannableString first and set on the view. Linkify then adds
	 * URL links to the view's current text. Matches without the given scheme get it prepended, so
	 * "5551234" becomes "tel:5551234".
	 */
	private void addLinks2Url(TextView tv, String str) {
		Spannable sp = new SpannableString(str);
		Linkify.addLinks(sp, Helper.TELPHONENUM, "tel:");
		tv.setText(sp);
		Linkify.addLinks(tv, Helper.MSGURL, "http://");
		tv.setLinksClickable(true);
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		CharSequence text = tv.getText();
		// Only a Spannable result carries link spans to convert; otherwise the text is left as
		// Linkify set it.
		if (text instanceof Spannable) {
			int end = text.length();
			sp = (Spannable) tv.getText();
			URLSpan[] spans = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// Drops every span copied from the text, not only links, before the collected link
			// ranges are re-added as MyURLSpan.
			style.clearSpans();
			for (URLSpan url : spans) {
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
				Log.d("[ZOZO]", "add links :"+url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url),
						sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tv.setText(style);
		}
	}

	/**
	 * Custom link span whose click goes through this cell's stored Context instead of the URLSpan
	 * default.
	 */
	private class MyURLSpan extends ClickableSpan {
		private String mUrl;

		MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Skipping the base method leaves links a fixed opaque blue with no underline.
			ds.setColor(Color.argb(255, 47, 149, 255));
		}

		@Override
		public void onClick(View widget) {
			Log.d("[ZOZO]", "MyURLSpan CLICK :"+mUrl);
			if(context != null){
				// A URL fully matching MSGURL opens the in-app web activity. Otherwise, one
				// starting with tel: goes to ACTION_VIEW, and any other span does nothing.
				if (Helper.MSGURL.matcher(mUrl).matches()) {
					WebActivity_.intent(context).url(mUrl).start();
				} else if (mUrl.startsWith("tel:")){
					Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)); 
					context.startActivity(intent);
				}
			}
			
		}
	}
}
