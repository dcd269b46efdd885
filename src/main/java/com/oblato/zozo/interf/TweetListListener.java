/*
 * Callbacks for a tweet list: pull to load more, open a tweet, open a user by uid, and like,
 * comment on (with an anchor view) or delete a tweet.
 */
package com.oblato.zozo.interf;

import android.view.View;

import com.oblato.zozo.model.Tweet;

public interface TweetListListener {
    void onPullloadMore();
    void onTweetClicked(Tweet.TweetObject item);
    void onUserClicked(long touid);
    void onLike(Tweet.TweetObject item);
    void onComment(Tweet.TweetObject item, View view);
    void onDelete(Tweet.TweetObject item);
}
