/*
 * Composes a post from text with emoji input and up to six photos, keeps it as a draft between
 * sessions, and sends it. Picked photos are scaled into files and held in mData, which the grid
 * adapter shows followed by one extra "add" cell. ImagePagerActivity_ can return photos to drop.
 * onStop saves the text and photos as a TweetDraft keyed by the login globalkey, and onCreate
 * restores that draft. Sending uploads the photos one at a time, each upload storing a markdown
 * image snippet in serviceUri, then posts the text with those snippets appended; on success the
 * created tweet is returned as RESULT_OK and the draft is emptied.
 */
package com.oblato.zozo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.PhotoOperate;
import com.oblato.zozo.common.enter.SimpleTextWatcher;
import com.oblato.zozo.common.photopick.ImageInfo;
import com.oblato.zozo.common.photopick.PhotoPickActivity;
import com.oblato.zozo.fragment.EmojiFragment;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.CacheMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Tweet;
import com.oblato.zozo.support.EmojiMapUtil;
import com.oblato.zozo.view.layout.EnterEmojiLayout;
import com.oblato.zozo.view.layout.EnterLayout;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 发布动态
 */

public class E1_1_TweetSendActivity extends BaseActivity implements EmojiFragment.IntfEnterEmojiLayout {

    /**
     * Request codes used to tell the photo picker result apart from the image pager result in
     * onActivityResult.
     */
    public static final int RESULT_REQUEST_PICK_PHOTO = 1003;
    public static final int RESULT_REQUEST_IMAGE = 1007;

    EnterEmojiLayout mEnterLayout;

    private GridView gridView;
    private Uri fileUri;
    EditText message;
    private MenuItem mMenuAdd;
    ImageSize mSize;
    private int imageWidth;
    String mIntentExtraString = null;
    private boolean mFirstFocus = true;

    PhotoOperate photoOperate = new PhotoOperate(this);
    ArrayList<TweetPhotoData> mData = new ArrayList<TweetPhotoData>();
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.e1_1_activity_tweet_send);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        gridView = (GridView) findViewById(R.id.gridView);
        View popPhoto = findViewById(R.id.popPhoto);
        // Each grid cell is a quarter of the screen width after 24 dp is taken off each side; with
        // sWidthDp 360 this is dpToPx(312) / 4.
        imageWidth = Global.dpToPx(ZozoApp.sWidthDp - 24 - 24) / 4;
        mSize = new ImageSize(imageWidth, imageWidth);

        mEnterLayout = new EnterEmojiLayout(this, null);
        message = mEnterLayout.content;
        if (mIntentExtraString != null) {
            message.setText(mIntentExtraString);
        }

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell at index mData.size() is the trailing add cell; with 2 photos,
                // positions 0 and 1 open the pager and position 2 opens the picker.
                if (position == mData.size()) {
                    startPhotoPickActivity();
                } else {
                    Intent intent = new Intent(E1_1_TweetSendActivity.this, ImagePagerActivity_.class);
                    ArrayList<String> arrayUri = new ArrayList<String>();
                    for (TweetPhotoData item : mData) {
                        arrayUri.add(item.uri.toString());
                    }
                    intent.putExtra("mArrayUri", arrayUri);
                    intent.putExtra("mPagerPosition", position);
                    intent.putExtra("needEdit", true);
                    // The pager gets every photo URI and the tapped index, and may return the URIs
                    // to delete under "mDelUrls".
                    startActivityForResult(intent, E1_1_TweetSendActivity.RESULT_REQUEST_IMAGE);
                }
            }
        });

        // Touching the grid hides the soft keyboard; returning false lets the grid still handle
        // the touch as an item click.
        gridView.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Global.popSoftkeyboard(E1_1_TweetSendActivity.this, mEnterLayout.content, false);
                return false;
            }
        });

        message.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateAddButton();
            }
        });

        // get draft
        TweetDraft draft = CacheMgr.loadTweetDraft(this, Login.instance().globalkey);
        // A restored draft replaces the whole mData list; the adapter reads the mData field on
        // every call, so it sees the new list after notifyDataSetChanged.
        if (!draft.isEmpty()) {
            mEnterLayout.setText(draft.getInput());
            mData = draft.getPhotos();
            adapter.notifyDataSetChanged();
        }

        mEnterLayout.content.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                mEnterLayout.popKeyboard();
            }
        });

        mEnterLayout.content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The keyboard is popped only the first time the field gains focus; later focus
                // changes leave it alone.
                if (mFirstFocus && b) {
                    mFirstFocus = false;
                    mEnterLayout.popKeyboard();
                }
            }
        });

        popPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPhotoPickActivity();
            }
        });

        // Pops the keyboard 500 ms after creation, unless the activity is already finishing by
        // then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mEnterLayout.popKeyboard();
                }
            }
        }, 500);
    }

    @Override
    protected void onStop() {
        // The draft is saved on every stop; after finishWithoutSave has cleared the text and
        // photos, this saves an empty draft, so nothing is restored next time.
        TweetDraft draft = new TweetDraft(mEnterLayout.getContent(), mData);
        CacheMgr.saveTweetDraft(this, draft, Login.instance().globalkey);

        mEnterLayout.closeEnterPanel();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_REQUEST_PICK_PHOTO) {
            if (resultCode == RESULT_OK) {
                try {
                    // The picker receives the photos already chosen and returns the full
                    // selection, so the list is rebuilt and every photo is scaled again. If
                    // scaling fails partway, mData keeps only the photos handled before the
                    // failure.
                    mData.clear();
                    ArrayList<ImageInfo> pickPhots = (ArrayList<ImageInfo>)data.getSerializableExtra("data");
                    for (ImageInfo item : pickPhots) {
                        Uri uri = Uri.parse(item.path);
                        File outputFile = photoOperate.scal(uri);
                        mData.add(new TweetPhotoData(outputFile, item));
                    }
                }catch (Exception ex) {
                    showMiddleToast("缩放图片失败");
                    Global.errorLog(ex);
                }

                adapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == RESULT_REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Drops each photo whose local URI matches a URI the pager reported as deleted.
                ArrayList<String> delUris = data.getStringArrayListExtra("mDelUrls");
                for (String item : delUris) {
                    for (int i = 0; i < mData.size(); ++ i) {
                        if (mData.get(i).uri.toString().equals(item)) {
                            mData.remove(i);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);

        // Runs after every result, because each branch may have changed mData and with it whether
        // sending is allowed.
        updateAddButton();
    }

    @Override
    public void onBackPressed() {
        // A count of 1 means only the add cell is present, so with empty text and no photos the
        // screen closes without asking. Otherwise "save" simply finishes and onStop keeps the
        // draft, while "don't save" clears everything first.
        if (message.getText().toString().isEmpty() && adapter.getCount() <= 1) {
            finish();
        }
        else {
            showDialog("动态", "保存为草稿？",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            finishWithoutSave();
                        }
                    }, "保存", "不保存");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tweet_add, menu);

        mMenuAdd = menu.findItem(R.id.action_add);
        updateAddButton();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            // Sending starts the upload chain; the item is still passed on to the superclass,
            // whose return value becomes the result.
            if (itemId == R.id.action_add) {
                sendTweet();
            }

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void updateAddButton() {
        // Sending is allowed when the text has something other than spaces or at least one photo
        // is attached.
        enableSendButton(!Global.isEmptyContainSpace(message) || mData.size() > 0);
    }

    private void enableSendButton(boolean enable) {
        // mMenuAdd is null until onCreateOptionsMenu runs, so calls made earlier are ignored; that
        // method calls updateAddButton again once the item exists.
        if (mMenuAdd != null) {
            if (enable) {
                mMenuAdd.setEnabled(true);
            } else {
                mMenuAdd.setEnabled(false);
            }
        }
    }

    /**
     * uri points to the scaled local file and mImageinfo to the original pick, which is sent back
     * to the picker as the pre-selection. serviceUri stays empty until the upload succeeds and
     * then holds the markdown snippet.
     */
    private static class TweetPhotoData {
        Uri uri = Uri.parse("");
        String serviceUri = "";
        ImageInfo mImageinfo;

        public TweetPhotoData(TweetPhotoDataSerializable data) {
            uri = Uri.parse(data.uriString);
            serviceUri = data.serviceUri;
            mImageinfo = data.mImageInfo;
        }

        public TweetPhotoData(File file, ImageInfo imageInfo) {
            uri = Uri.fromFile(file);
            mImageinfo = imageInfo;
        }
    }

    @Override
    public EnterLayout getEnterLayout() {
        return mEnterLayout;
    }

    private void startPhotoPickActivity() {
        final int maxImageCount = 6;
        // max is the number of photos still allowed, for example 2 when 4 are attached. The picker
        // is still given the total of 6 because it also receives the photos already picked.
        int max = maxImageCount - this.mData.size();
        if (max <= 0) {
            showButtomToast(String.format("最多能添加%d张图片", maxImageCount));
        }
        else {
            Intent intent = new Intent(this, PhotoPickActivity.class);
            intent.putExtra("EXTRA_MAX", maxImageCount);
            ArrayList<ImageInfo> pickImages = new ArrayList<ImageInfo>();
            for (TweetPhotoData item : mData) {
                pickImages.add(item.mImageinfo);
            }
            intent.putExtra("EXTRA_PICKED", pickImages);
            startActivityForResult(intent, RESULT_REQUEST_PICK_PHOTO);
        }
    }

    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // One more than the photo count, for the trailing add cell.
            return mData.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Every holder ever created is kept so an asynchronous image load can find whichever
        // holders currently show its URI, since grid views are recycled.
        ArrayList<ViewHolder> holderList= new ArrayList<ViewHolder>();

        class ViewHolder {
            ImageView image;
            String uri = "";
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                holder.image = (ImageView) mInflater.inflate(
                        R.layout.image_make_tweet, parent, false);
                holderList.add(holder);
                holder.image.setTag(holder);

                ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
                lp.width = imageWidth;
                lp.height = imageWidth;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position == this.getCount() - 1) {
                // A count of 7 means six photos are attached, so the add cell is hidden; INVISIBLE
                // still keeps its space in the grid.
                if (this.getCount() == 7) {
                    holder.image.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.image.setImageResource(R.drawable.make_tweet_add);
                    // Clearing the holder's URI stops a late load for a photo this view used to
                    // show from drawing over the add icon.
                    holder.uri = "";
                }
            } else {
                holder.image.setVisibility(View.VISIBLE);

                TweetPhotoData photoData = mData.get(position);
                Uri data = photoData.uri;
                holder.uri = data.toString();
                ImageLoader.getInstance().loadImage(data.toString(), mSize,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {
                                // The loaded bitmap goes only to holders whose current URI
                                // matches, so a view recycled to another photo before loading
                                // finished is not overwritten.
                                for (ViewHolder item : holderList) {
                                    if (item.uri.equals(imageUri)) {
                                        item.image.setImageBitmap(loadedImage);
                                    }
                                }
                            }
                        });
            }

            return holder.image;
        }
    };

    private void finishWithoutSave() {
        // Clearing both text and photos before finishing makes onStop store an empty draft.
        mEnterLayout.clearContent();
        mData.clear();
        finish();
    }

    private void sendTweet() {
        showProgressBar(true, getString(R.string.tweet_sending));
        uploadTweet();
    }

    /**
     * Uploads the first photo that has no serviceUri yet and returns. The upload callback calls
     * this method again, so with 3 photos it runs three uploads and then uploadText. After a
     * failed upload, photos already sent keep their serviceUri, so a later attempt skips them.
     */
    private void uploadTweet() {
        for (TweetPhotoData item : mData) {
            if (item.serviceUri.isEmpty()) {
                uploadImage(item);
                return;
            }
        }

        uploadText();
    }


    void uploadImage(final TweetPhotoData photoData) {
        WebMgr.instance().upload_TweetImage(Global.getPath(this, photoData.uri), new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int e) {
                // Success needs no request error, status 1 and a non-empty path in "data"; any
                // other reply hides the progress bar, shows a failure toast and ends the chain.
                if (e == 0) {
                    int status = json.optInt("status");
                    if (status == 1) {
                        String imagePath = json.optString("data");
                        if (imagePath != null && imagePath.length() > 0) {
                            // The full image address is the server base from the "zozo.server"
                            // system property, or the built-in default, followed by
                            // "data/attachment/forum/" and the path the server returned.
                            String fullPath = String.format("%s%s%s", System.getProperty("zozo.server", "http://www.tweetserver.example/"),
                                    "data/attachment/forum/", imagePath);
                            // Stored as a markdown image snippet padded with spaces, so uploadText
                            // can append it directly to the text.
                            photoData.serviceUri = String.format(" ![图片](%s) ", fullPath);
                            // 这里要回放到UI主线程!
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    uploadTweet();
                                }
                            });
                            return;
                        }
                    }
                }

                showProgressBar(false);
                showMiddleToast(R.string.tweet_send_failed);
            }

            @Override
            public void done() {

            }
        });
    }

    void uploadText() {
        String content = message.getText().toString();
        // Emoji are converted back from unicode and URLs turned into markdown before the photo
        // snippets are appended in the same order as mData.
        content = Helper.url2md(EmojiMapUtil.unicode2emoji(content));
        for (TweetPhotoData item : mData) {
            if (!item.serviceUri.isEmpty()) {
                content += item.serviceUri;
            }
        }

        RequestParams params = new RequestParams();
        params.put("type", "post");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("name", Login.instance().curLoginUser.name);
        params.put("message", content);

        Log.d("[ZOZO]", "发布动态:" + content);

        WebMgr.instance().request_Tweet_DoTweet(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int e) {
                // The progress bar is hidden first, whatever the outcome of the request.
                showProgressBar(false);
                if (e == 0) {
                    int status = json.optInt("status");
                    if (status == 1) {
                        JSONObject tweetJson = json.optJSONObject("data");
                        if (tweetJson != null) {
                            Tweet.TweetObject tweet = new Tweet.TweetObject();
                            tweet.fromJson(tweetJson);
                            Intent intent = new Intent();
                            // The caller receives ACTION 1 and the created tweet parsed from the
                            // server's "data" object under DATA.
                            intent.putExtra("ACTION", 1);
                            intent.putExtra("DATA", tweet);
                            setResult(RESULT_OK, intent);

                            showMiddleToast(R.string.tweet_send_ok);
                            // Clears the text and photos so the draft saved in onStop is empty
                            // after a successful post.
                            finishWithoutSave();
                            return;
                        }
                    }
                }

                showMiddleToast(R.string.tweet_send_failed);
            }

            @Override
            public void done() {

            }
        });
    }

    /**
     * Serializable form of the compose state used by CacheMgr: TweetPhotoData holds a Uri and is
     * not Serializable, so each photo is stored as a TweetPhotoDataSerializable with its URI as a
     * string.
     */
    public static class TweetDraft implements Serializable {
        private String input = "";
        private ArrayList<TweetPhotoDataSerializable> photos = new ArrayList<TweetPhotoDataSerializable>();

        public TweetDraft() {

        }

        public TweetDraft(String input, ArrayList<TweetPhotoData> photos) {
            this.input = input;
            this.photos = new ArrayList<TweetPhotoDataSerializable>();
            for (TweetPhotoData item : photos) {
                this.photos.add(new TweetPhotoDataSerializable(item));
            }
        }

        /**
         * True only when there is no text and no photo; onCreate restores nothing in that case.
         */
        public boolean isEmpty() {
            return input.isEmpty() && photos.isEmpty();
        }

        public String getInput() {
            return input;
        }

        /**
         * Builds a fresh TweetPhotoData list each call, parsing each stored URI string back into a
         * Uri.
         */
        public ArrayList<TweetPhotoData> getPhotos() {
            ArrayList<TweetPhotoData> data = new ArrayList<TweetPhotoData>();
            for (TweetPhotoDataSerializable item : this.photos) {
                data.add(new TweetPhotoData(item));
            }
            return data;
        }
    }

    public static class TweetPhotoDataSerializable implements Serializable {
        String uriString = "";
        String serviceUri = "";
        ImageInfo mImageInfo;

        public TweetPhotoDataSerializable(TweetPhotoData data) {
            uriString = data.uri.toString();
            serviceUri = data.serviceUri;
            mImageInfo = data.mImageinfo;
        }
    }
}
