/*
 * Models a tweet and its comments parsed from server JSON. Both fromJson methods fill the owner
 * User from the same object. They then run the message through Markdown-to-HTML conversion,
 * HtmlContent.parseMessage and emoji mapping in that order, keeping only the parsed text.
 * TweetObject also keeps the parsed URIs and asks the logged-in user's like manager whether the
 * tweet is liked.
 */
package com.oblato.zozo.model;

import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.HtmlContent;
import com.oblato.zozo.support.EmojiMapUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Tweet {
    public static class Comment implements Serializable {

        public String content;
        public User owner;
        public long created_at;
        public long pid;
        public long tid;


        public Comment() {
            content = "";
            owner = new User();
            pid = 0;
            tid = 0;
        }

        /**
         * Starts an empty reply to tweet: owner is a field-by-field copy of the tweet's owner, tid
         * is taken over and pid stays 0, so isEmpty is true. tweet must not be null.
         */
        public Comment(TweetObject tweet) {
            content = "";
            pid = 0;
            owner = new User(tweet.owner);
            tid = tweet.tid;
        }

        /**
         * A pid of 0, as both constructors set, counts as empty.
         */
        public boolean isEmpty() {
            return 0 == pid;
        }
        public boolean isMy() {
            if (Login.instance().globalkey == owner.globalkey) {
                return true;
            }
            return false;
        }
        /**
         * json must not be null: owner.fromTweetJson tolerates it, but the opt calls after it do
         * not.
         */
        public void fromJson(JSONObject json) {
            owner.fromTweetJson(json);
            created_at = json.optLong("dateline");
            tid = json.optLong("tid");
            pid = json.optLong("pid");
            content = json.optString("message");
            content = Helper.md2html(content);
            Global.MessageParse tweetData = HtmlContent.parseMessage(content);
            content = tweetData.text;
            content = EmojiMapUtil.emoji2unicode(content);
        }
    }
    public static class TweetObject implements Serializable{

        public long pid;
        public long tid;
        public String content;
        public User owner;

        public long created_at;
        public int views;
        public int likes;
        public int comments;
        public boolean liked;
        public ArrayList<String> uris;

        public TweetObject() {
            content = "";
            owner = new User();
            uris = new ArrayList<String>();
         }

        public void fromJson(JSONObject json) {
            owner.fromTweetJson(json);
            created_at = json.optLong("dateline");
            views = json.optInt("views");
            comments = json.optInt("replies");
            likes = json.optInt("likes");
            tid = json.optLong("tid");
            pid = json.optLong("pid");
            content = json.optString("message");
            // Runs after tid is set, since the like lookup is keyed by it.
            liked = Login.instance().tweetLikeMgr().queryIsLiked(tid);

            content = Helper.md2html(content);
            Global.MessageParse tweetData = HtmlContent.parseMessage(content);
            content = tweetData.text;
            content = EmojiMapUtil.emoji2unicode(content);
            // URIs are appended without clearing, so parsing twice into one object keeps the
            // earlier ones.
            if (null != tweetData.uris && tweetData.uris.size() > 0) {
                uris.addAll(tweetData.uris);
            }
        }

        public void addNewComment(Comment comment) {
            if (null != comment) {
                comments ++;
            }
        }
        /**
         * The decrement is clamped at 0.
         */
        public void deleteComment(Comment comment) {
            if (null != comment) {
                comments --;
                if (comments < 0) {
                    comments = 0;
                }
            }
        }
    }
}
