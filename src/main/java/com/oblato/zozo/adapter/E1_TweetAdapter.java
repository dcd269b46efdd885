/*
 * Binds a list of tweet objects to feed rows, each showing the owner's avatar, name, relative
 * time, text, up to six image thumbnails, comment and like counts, and like, comment and delete
 * buttons. Tweets enter through the constructor or resetData into a private list, and getView
 * reads them back by position, reusing row views through a ViewHolder kept in each view's tag.
 * Taps are passed to the TweetListListener rather than handled here. Liking is the exception: it
 * also flips the tweet's liked flag and count in place so the row updates at once. Binding the
 * last row asks the listener to load more.
 */
package com.oblato.zozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.common.ClickSmallImage;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.common.LongClickLinkMovementMethod;
import com.oblato.zozo.dialog.DialogCopy;
import com.oblato.zozo.interf.TweetListListener;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Tweet;
import com.oblato.zozo.support.TweetLikeAnimation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class E1_TweetAdapter  extends BaseAdapter {

	private LayoutInflater mLayoutInflater = null; 
	/**
	 * Side length in pixels of every square thumbnail, computed once in the constructor and shared
	 * by all rows.
	 */
	private int mPxImageWidth; 
	/**
	 * Private list of tweets; getCount, getItem and getView read only this list, and the like
	 * handler changes its elements in place.
	 */
	private ArrayList<Tweet.TweetObject> dataSource  = new ArrayList<Tweet.TweetObject> ();
	/**
	 * May be null; every callback checks it first, so with no listener, taps do nothing except the
	 * local like toggle.
	 */
	private TweetListListener delegate;
	private Context ctx;
	
	public E1_TweetAdapter(Context context, TweetListListener listener, List<Tweet.TweetObject> dsource) {
		ctx = context;
		mLayoutInflater = LayoutInflater.from(context);
		delegate = listener;
		// A null or empty list leaves the adapter empty rather than failing.
		if (dsource != null && dsource.size() > 0){
			dataSource.clear();
			dataSource.addAll(dsource);
		}
		// The width in dp minus 12*2 and 6 is turned into pixels, and integer division by 3 gives
		// one column per thumbnail; on a 360 dp wide screen the argument is 330 dp.
		mPxImageWidth = Global.dpToPx(ZozoApp.sWidthDp - 12*2 - 6)/3;
	}	
	
	/**
	 * Replaces the contents, not the list reference; null or empty input empties the adapter. No
	 * change notification is sent, so rows redraw only after notifyDataSetChanged is called.
	 */
	public void resetData(List<Tweet.TweetObject> dsource){
		dataSource.clear();
		if (dsource != null && dsource.size() > 0){
			dataSource.addAll(dsource);
		}	
	}
	
	@Override
	public int getCount() {
		return dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not follow a tweet across resetData.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// Only a freshly inflated row looks up its child views; a recycled row takes the holder
		// from its tag and skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.e1_tweet,parent,false);
			
			holder.tweetItem = convertView.findViewById(R.id.TweetItem);
			
			//avator and base info
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);					
			holder.time = (TextView) convertView.findViewById(R.id.time);			
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.info = (TextView) convertView.findViewById(R.id.info);			
			
			holder.likeBtn = (ImageView) convertView.findViewById(R.id.likeBtn);
			holder.commentBtn = (ImageView) convertView.findViewById(R.id.commentBtn);			
			holder.deleteBtn = (TextView) convertView.findViewById(R.id.deleteBtn);
			
			holder.imagesLayout0 = convertView.findViewById(R.id.imagesLayout0);
			holder.imagesLayout1 = convertView.findViewById(R.id.imagesLayout1);

			holder.image0 = (ImageView) convertView.findViewById(R.id.image0);
			holder.image1 = (ImageView) convertView.findViewById(R.id.image1);
			holder.image2 = (ImageView) convertView.findViewById(R.id.image2);

			holder.image3 = (ImageView) convertView.findViewById(R.id.image3);
			holder.image4 = (ImageView) convertView.findViewById(R.id.image4);
			holder.image5 = (ImageView) convertView.findViewById(R.id.image5);	
			
			holder.tweetGood = convertView.findViewById(R.id.tweetGood);			
					
			// The long-press copy handler is a single shared instance that does not depend on the
			// tweet, so it is set once at inflation. Everything tied to a tweet is bound below on
			// every call, because a recycled row may now show a different tweet.
			holder.content.setOnLongClickListener(DialogCopy.getInstance());
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}	
	
		//****following is data bind***//
		final Tweet.TweetObject tweet = (Tweet.TweetObject) getItem(position);	
		
		//avator and base info		
		String filepath = MsgMgr.instance(ctx).getLocalAvatarPath(tweet.owner.globalkey);
		String uri;
		File mFile = new File(filepath);		
		// A cached avatar file for the owner's globalkey takes priority; otherwise the owner's
		// avatar URL is loaded.
		if(mFile.exists() && mFile.isFile()){
			uri = "file://" + filepath ;
		}else{
			uri = tweet.owner.avatar;
		}		
		
		ImageLoader.getInstance().displayImage(uri, holder.avatar, ImageLoadTool.optionsAvatar);
		holder.name.setText(tweet.owner.name);
		// The 1000L literal makes the multiplication use long arithmetic before dayToNow formats
		// the result.
		holder.time.setText(Global.dayToNow(tweet.created_at * 1000L));
		
		// Whitespace-only text hides the content view entirely; otherwise changeHyperlinkColor
		// restyles the links before the text is shown.
		String str = tweet.content.trim();
		if (str.length() > 0){
			holder.content.setText(Global.changeHyperlinkColor(str));	
			holder.content.setVisibility(View.VISIBLE);
		}else{
			holder.content.setVisibility(View.GONE);
		}		
		holder.content.setMovementMethod(LongClickLinkMovementMethod.getInstance(ctx));
		
		// Zero counts are left out. 2 comments and 0 likes give "2评论". 0 comments and 3 likes give
		// "  3点赞" with two leading spaces. Both zero give an empty string. The like handler builds
		// the same text and has to stay in step with this.
		String infotext = "";
		if (tweet.comments > 0){
			infotext += tweet.comments + "评论";
		}
		if (tweet.likes > 0){
			infotext = infotext + "  " + tweet.likes + "点赞";
		}
		
		holder.info.setText(infotext);
		
		// Only the current user's own tweets show the delete button. INVISIBLE rather than GONE
		// keeps the button's space in other rows.
		if (tweet.owner.globalkey == Login.instance().globalkey)
			holder.deleteBtn.setVisibility(View.VISIBLE);
		else
			holder.deleteBtn.setVisibility(View.INVISIBLE);
		
		holder.likeBtn.setImageResource(tweet.liked ? R.drawable.tweet_btn_liked : R.drawable.tweet_btn_like);
		
		// A separate copy of every URI, passed with each thumbnail's index to ClickSmallImage; it
		// stays null when the tweet has no images.
		ArrayList<String> images = null;
		if (tweet.uris != null && tweet.uris.size() > 0){
			images = new ArrayList<String>(tweet.uris.size());
			images.addAll(tweet.uris);
		}
	
		ImageView imgViews[] = new ImageView[] {
				holder.image0,holder.image1,holder.image2,holder.image3,holder.image4,holder.image5							
		};	
		
		int imagecount = 0;
		if (tweet.uris != null && tweet.uris.size() > 0)
			imagecount = tweet.uris.size();
		// All six slots are visited on every bind, so slots left over from a recycled row get
		// hidden. A tweet with 4 images shows image0 to image3 and hides image4 and image5; URIs
		// after the sixth get no thumbnail.
		for (int i = 0; i < 6; i ++){
			if (i < imagecount){								
				ImageLoader.getInstance().displayImage(tweet.uris.get(i),
						imgViews[i], ImageLoadTool.optionsImage);
				
				ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(images, i, false);	
				imgViews[i].setTag(param);	
				
				// Each visible thumbnail gets a new click handler, and the URI list and index it
				// works with travel in the tag set just above.
				ClickSmallImage onClickImage = new ClickSmallImage(ctx);					
				imgViews[i].setOnClickListener(onClickImage);				
				
				// The existing layout params are edited in place to make the thumbnail a square of
				// the precomputed side.
				ViewGroup.LayoutParams lp = imgViews[i].getLayoutParams();
				lp.width = mPxImageWidth;
				lp.height = mPxImageWidth;
				imgViews[i].setVisibility(View.VISIBLE);
			}else{
				imgViews[i].setVisibility(View.INVISIBLE);
			}				
		}	
			
		// The first image row shows when there is at least one image, and the second only when
		// there are more than three; with 4 images both rows show.
		if (tweet.uris != null && tweet.uris.size() > 0){
			holder.imagesLayout0.setVisibility(View.VISIBLE);
		}else{
			holder.imagesLayout0.setVisibility(View.GONE);
		}
		
		if (tweet.uris != null && tweet.uris.size() > 3){
			holder.imagesLayout1.setVisibility(View.VISIBLE);
		}else{
			holder.imagesLayout1.setVisibility(View.GONE);
		}
		
		// Copied into a final local so the user-click listener captures this tweet owner's key.
		final long globalkey = tweet.owner.globalkey;			
		
		View.OnClickListener userClicked = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (delegate != null){
					delegate.onUserClicked(globalkey);
				}
			}				
		};			
		holder.avatar.setOnClickListener(userClicked);
		holder.name.setOnClickListener(userClicked);			
		
		holder.tweetItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (delegate != null)
					delegate.onTweetClicked(tweet);				
			}				
		});
		
		holder.content.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (delegate != null)
					delegate.onTweetClicked(tweet);				
			}				
		});
		
		// Final alias for the anonymous listeners, since holder is assigned in two branches; each
		// listener keeps the holder of the row it was bound to.
		final ViewHolder holderfold = holder;
		holder.commentBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				if (delegate != null)
					delegate.onComment(tweet, holderfold.commentBtn);
			}				
		});
				
		holder.likeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
																
				// The like manager's record is checked before the local flag is flipped, so the
				// animation plays only when the manager has no like stored for this tweet id.
				boolean isLiked = Login.instance().tweetLikeMgr().queryIsLiked(tweet.tid); 
				if (!isLiked){
					TweetLikeAnimation.playAnimation(holderfold.tweetGood, v);	
				}				
				 
				// The tweet in dataSource is changed in place, so the new state persists when the
				// row scrolls away and back, without a reload.
				tweet.liked = !tweet.liked;	
				holderfold.likeBtn.setImageResource(tweet.liked ? R.drawable.tweet_btn_liked : R.drawable.tweet_btn_like);
				
				// Unliking clamps the count at zero, so a count already at 0 stays 0.
				if (tweet.liked)
					tweet.likes ++;
				else{
					tweet.likes --;
					if (tweet.likes < 0)
						tweet.likes = 0;	
				}				
				
				String str = "";
				if (tweet.comments > 0){
					str += tweet.comments + "评论";
				}
				if (tweet.likes > 0){
					str = str + "  " + tweet.likes + "点赞";
				}				
				holderfold.info.setText(str);
				
				// The listener is called only after the local state and the display have been
				// updated.
				if (delegate != null)
					delegate.onLike(tweet);
			}				
		});
		
		// Rows the current user does not own get a null listener, so a recycled row cannot keep
		// the delete handler of an earlier own tweet.
		if (tweet.owner.globalkey == Login.instance().globalkey){
			holder.deleteBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (delegate != null){
						delegate.onDelete(tweet);
					}
				}				
			});
		}else{
			holder.deleteBtn.setOnClickListener(null);
		}
		
		// True only while binding the last row: with 20 tweets, position 19 gives 20 - 19 = 1. It
		// fires each time that row is bound, not once per list.
		if (dataSource.size() - position <= 1 && delegate != null){
			delegate.onPullloadMore();
		}
		
		return convertView;
	}	
	
	/**
	 * The child views of one row, found once at inflation and stored as the row view's tag.
	 */
	static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView time;		
		TextView content;
		TextView info;			
		
		ImageView likeBtn;
		ImageView commentBtn;		
		TextView deleteBtn;	
		
		View imagesLayout0;
		View imagesLayout1;
		
		ImageView image0;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		ImageView image4;
		ImageView image5;
		
		View tweetItem;
		View tweetGood;
	}	
}
