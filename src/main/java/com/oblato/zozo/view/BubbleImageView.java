/*
 * Renders a picture, either a bundled drawable or a chat message's photo, clipped to a chat-bubble
 * shape. Both entry points load a Bitmap synchronously through ImageLoader, cache it (resPhoto or
 * the message's imgPhoto) for reuse until it is recycled, and pass it to renderBubble, which
 * scales it to a screen-relative box and masks it with a nine-patch chosen by message direction.
 * Message-mode loading only runs while attached; the attach callback replays whichever mode was
 * last set, and detaching cancels pending display work.
 */
package com.oblato.zozo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.interf.DownloadCompletion;
import com.oblato.zozo.manager.BubbleNPMgr;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.message.XMessageModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class BubbleImageView extends ImageView
{
	protected boolean isAttachedOnWindow = false;
    protected XMessageModel xmessage;
	protected boolean resMode = false;
	protected int imageresid = 0;
	protected short resmsgdir = 0;
	protected Bitmap resPhoto;
	
	public BubbleImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public BubbleImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public BubbleImageView(Context context) 
	{
		super(context);
	}

	/**
	 * Resource mode: the direction is kept in resmsgdir because renderBubble has no message to
	 * read it from in this mode.
	 */
	public void setCustImageResource(int resid, short msgdir)
	{
		resMode = true;
		imageresid = resid;
		resmsgdir = msgdir;
		Log.d("[ZOZO]", "BubbleImageView res mode");
        // A held, unrecycled bitmap is reused rather than decoded again.
        if(null != resPhoto && !resPhoto.isRecycled()) 
        {
        	renderBubble(resPhoto);
        }
        else
        {
        	resPhoto = null;
            String uri = "drawable://" + resid;
            Bitmap orgBmp = ImageLoader.getInstance().loadImageSync(uri, ImageLoadTool.optionsMsgBubble);
            resPhoto = orgBmp;
        	renderBubble(orgBmp);
        }
	}
	
	public void setImageData(XMessageModel models)
	{
		// A null model is ignored and leaves the current mode and image unchanged.
		if(models != null)
		{
			resMode = false;
	        this.xmessage = models;
			if(isAttachedOnWindow == true)
			{
		        if(null != xmessage.imgPhoto && !xmessage.imgPhoto.isRecycled()) 
		        {
		        	renderBubble(xmessage.imgPhoto);
		        }
		        else
		        {
		        	xmessage.imgPhoto = null;
		            // The local picture path is keyed by sender and message id, and doubles as the
		            // download target below.
		            String filepath = MsgMgr.instance(null).getLocalPicturePath(xmessage.getFromgk(), xmessage.getMessageid());
		            File mFile = new File(filepath);
		            if(mFile.exists() && mFile.isFile()) 
		            {
		            	String picturefile = "file://" + filepath;
		                Bitmap orgBmp = ImageLoader.getInstance().loadImageSync(picturefile, ImageLoadTool.optionsMsgBubble);
		                xmessage.imgPhoto = orgBmp;
		            	renderBubble(orgBmp);
		            }
		            else
		            {
					    final XMessageModel target = xmessage;
					    WebMgr mgr = WebMgr.instance();
					    String imageUrl = mgr.composeMsgPicPath(xmessage.url);
					    mgr.download_fileWithBlock(imageUrl, filepath, 
					    		new DownloadCompletion()
					    		{
									@Override
									public void onSuccess(String url, String localFile) 
									{
										// Only render if the view still holds the same message
										// object; a view rebound to another message ignores the
										// late result.
										if(target == xmessage) onDownloadSuccess(url, localFile);
									}
									@Override
									public void onFailed(String url, int error)
									{
										
									}
					    		});
		            }
		        }
			}
		}
	}
	
	private void renderBubble(Bitmap orgBmp)
	{
		if(orgBmp != null)
		{
			final int width = orgBmp.getWidth();
			final int height = orgBmp.getHeight();
			// The bubble fits a box 30% of screen width wide and 1.6 times that tall; e.g. at 1080
			// px width the box is 324 x 518.
			final int maxwidth = (int)(ZozoApp.sWidthPix*0.3);
			final int maxheight = (int)(maxwidth*1.6);
			Rect photoSize = new Rect(0,0,maxwidth,maxheight);
			float fatorH = (float)maxheight/height;  
			float fatorW = (float)maxwidth/width; 
			// Pictures that fit are kept at native size, and ones under 15% of screen width on
			// both sides are doubled: at 1080 px a 100 x 80 image becomes 200 x 160, while a 200 x
			// 100 one stays as is.
			if(fatorW >= 1 && fatorH >= 1)
			{
				photoSize.right = width;
				photoSize.bottom= height;
                if(width<(int)(ZozoApp.sWidthPix*0.15) && height<(int)(ZozoApp.sWidthPix*0.15))
                {
    				photoSize.right = width*2;
    				photoSize.bottom= height*2;
                }
			}
			else
			{
				// Oversized pictures scale by the smaller factor and keep their aspect: 648 x 400
				// in a 324 x 518 box gives fatorW 0.5, so height becomes 200 and the result is 324
				// x 200.
				if(fatorW <= fatorH)  
				{
					photoSize.bottom = (int)(height * fatorW);  
				}
				else  
				{
					photoSize.right = (int)(width * fatorH);
				}
			}
			final int bitmapwidth = photoSize.width();
			final int bitmapheight = photoSize.height();
			Bitmap original_scaled = Bitmap.createScaledBitmap(orgBmp, bitmapwidth, bitmapheight, false);
			final Bitmap result =Bitmap.createBitmap(bitmapwidth,bitmapheight, Bitmap.Config.ARGB_8888);
			final Canvas mCanvas = new Canvas(result);
	        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        // The photo is drawn first, then the nine-patch with DST_IN, which keeps photo pixels
	        // only where the bubble is opaque; drawing in the other order would lose the mask.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	        mCanvas.drawBitmap(original_scaled, 0,0, null);
			Rect dst = new Rect(0,0,bitmapwidth,bitmapheight);
			Log.d("[ZOZO", "气泡 w="+bitmapwidth+"h ="+bitmapheight);
			NinePatch np;
			// Direction 1 picks the From bubble and any other value the To bubble, read from
			// resmsgdir in resource mode or from the message otherwise.
			if(resMode == true)
			{
		        if(resmsgdir == 1)
		        {
		    		np = BubbleNPMgr.instance().getFromNP(getContext());
		        }
		        else
		        {
		    		np = BubbleNPMgr.instance().getToNP(getContext());
		        }
			}
			else
			{
		        if(xmessage.getMsgdir() == 1)
		        {
		    		np = BubbleNPMgr.instance().getFromNP(getContext());
		        }
		        else
		        {
		    		np = BubbleNPMgr.instance().getToNP(getContext());
		        }
			}
			np.draw(mCanvas, dst, paint);
	        paint.setXfermode(null);
			setImageBitmap(result);
	    	setScaleType(ScaleType.CENTER_CROP);
			setBackgroundResource(android.R.color.transparent);
		}
	}
	
    private void onDownloadSuccess(String url, String localFile)
    {
    	String picturefile = "file://" + localFile;
        Bitmap orgBmp = ImageLoader.getInstance().loadImageSync(picturefile, ImageLoadTool.optionsMsgBubble);
        xmessage.imgPhoto = orgBmp;
    	renderBubble(orgBmp);
    }
    
	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		
		isAttachedOnWindow = true;
        if(resMode == false)
        {
        	if(xmessage != null)
        	{
	        	setImageData(xmessage);
        	}
        }
        else
        {
        	// A resource id of 0 means none was ever set, so nothing is reloaded.
        	if(imageresid > 0)
        	{
        		setCustImageResource(imageresid, resmsgdir);
        	}
        }
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		
		isAttachedOnWindow = false;
		ImageLoader.getInstance().cancelDisplayTask(this);
	}
}
