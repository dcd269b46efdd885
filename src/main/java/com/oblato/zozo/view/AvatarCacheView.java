/*
 * Shows a user avatar in an ImageView, preferring a locally cached file and otherwise downloading
 * it into that cache location. setAvatar records the key and short URL but only loads while the
 * view is attached; onAttachedToWindow replays the stored values, and onDetachedFromWindow cancels
 * pending display work. resMode marks that a bundled drawable is shown, so reattaching does not
 * reload a remote avatar.
 */
package com.oblato.zozo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.oblato.zozo.R;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.interf.DownloadCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class AvatarCacheView extends ImageView
{
	protected boolean isAttachedOnWindow = false;
	protected String urlshort = null;
	protected long globalkey;
	protected boolean resMode = false;
	
	public AvatarCacheView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public AvatarCacheView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public AvatarCacheView(Context context) 
	{
		super(context);
	}
	
    /**
     * Shows a bundled drawable and sets resMode so onAttachedToWindow will not replace it with a
     * remote avatar.
     */
    public void setAvatarResource(int resid)
    {
    	resMode = true;
        String uri = "drawable://" + resid;
        ImageLoader.getInstance().displayImage(uri, this, ImageLoadTool.optionsAvatar);
    }

	public void setAvatar(long gk, String urlshort)
	{
		// A null or empty short URL falls back to the built-in avatar; a fresh view attached
		// before any call lands here too, since onAttachedToWindow passes the initial null
		// urlshort.
		if(urlshort == null || urlshort.length() == 0)
		{
			setAvatarResource(R.drawable.avatar);
		}
		else
		{
			resMode = false;
			this.globalkey = gk;
			this.urlshort = urlshort;
			// While detached only the fields are stored; onAttachedToWindow calls back in to do
			// the load.
			if(isAttachedOnWindow == true)
			{
				String filepath = MsgMgr.instance(getContext()).getLocalAvatarPath(gk);
				File mFile = new File(filepath);
				if(mFile.exists() && mFile.isFile()) 
				{
					String avatar = "file://" + filepath;
					ImageLoader.getInstance().displayImage(avatar, this, ImageLoadTool.optionsAvatarnodefault);
				}
				else 
				{
					// No cached file: show a placeholder, then download to the same path the cache
					// lookup uses, so later binds of this key find the file.
					String uri = "drawable://" + R.drawable.img_default;
					ImageLoader.getInstance().displayImage(uri, this, ImageLoadTool.optionsAvatar);
			        WebMgr mgr = WebMgr.instance();
			        final String avatarUrl = mgr.composeAvatarPath(urlshort);
			        mgr.download_fileWithBlock(avatarUrl, filepath, 
			        		new DownloadCompletion()
			        		{
								@Override
								public void onSuccess(String url, String localFile) 
								{
									String current = AvatarCacheView.this.urlshort;
									// The view may have been rebound or detached during the
									// download; only display if it still wants the same avatar
									// URL, so a late result cannot overwrite a newer image.
									if(isAttachedOnWindow && !resMode && current != null
											&& avatarUrl.equals(WebMgr.instance().composeAvatarPath(current)))
									{
										onDownloadSuccess(url, localFile);
									}
								}
								@Override
								public void onFailed(String url, int error)
								{
									Log.e("[ZOZO]", "onFailed url:" + url + ";error:" + error);
								}
			        		});
				}
			}
		}
	}
	
    private void onDownloadSuccess(String url, String localFile)
    {
        String avatar = "file://" + localFile;
        ImageLoader.getInstance().displayImage(avatar, this, ImageLoadTool.optionsAvatar);
    }
    
	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();	
		
		isAttachedOnWindow = true;	
        if(resMode == false)
        {
        	setAvatar(globalkey, urlshort);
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
