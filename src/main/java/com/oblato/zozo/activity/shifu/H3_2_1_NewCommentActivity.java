/*
 * Builds a review of up to 400 characters with two star ratings and up to six photos, and posts it
 * to the server. On submit, photos are uploaded one at a time: uploadComment finds the first photo
 * with no server path and sends it. uploadImage's callback stores the returned path and posts
 * uploadComment back through the Handler, until none are left. uploadText then sends the text,
 * stars and comma-joined paths. mData is the single photo list used by the grid adapter, the
 * picker, the image pager and the upload chain.
 */
package com.oblato.zozo.activity.shifu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.activity.ImagePagerActivity_;
import com.oblato.zozo.adapter.ImageGridAdapter;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.PhotoOperate;
import com.oblato.zozo.common.enter.SimpleTextWatcher;
import com.oblato.zozo.common.photopick.ImageInfo;
import com.oblato.zozo.common.photopick.PhotoPickActivity;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.view.RatingBar;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.h3_2_1_activity_new_comment)
public class H3_2_1_NewCommentActivity extends BackActivity {
    /**
     * Result extra key that carries the positive status value returned by the appraise request.
     */
    public final static String EXTRA_SHIFUSTATUS = "shifustatus";

    @ViewById
    TextView countview;
    @ViewById
    EditText editview;
    @ViewById
    GridView gridView;
    @ViewById
    TextView pingjia_taidu;
    @ViewById
    TextView pingjia_jishu;
    @ViewById
    RatingBar ratingbar_jishu;
    @ViewById
    RatingBar ratingbar_taidu;

    /**
     * friendgk and tid are sent unchanged in the appraise request and default to 0 if the caller
     * passes none.
     */
    @Extra
    long friendgk = 0L;
    @Extra
    int tid = 0;


    /**
     * These codes tell image-pager results, which report deletions, apart from photo-picker
     * results, which replace the selection.
     */
    public final static int RESULT_REQUEST_IMAGE = 1002;
    public final static int RESULT_REQUEST_PICK_PHOTO = 1003;

    private final int MAXWORDS = 400;

    private ImageGridAdapter gridAdapter;
    /**
     * Photos chosen so far; serviceUri on each entry is filled in as its upload succeeds, and
     * uploadText joins those values.
     */
    List<ImageGridAdapter.PhotoData> mData = new ArrayList<>();

    PhotoOperate photoOperate = new PhotoOperate(this);
    /**
     * Upload callbacks post through this handler so the next upload step, which touches views,
     * runs on the thread that created the activity.
     */
    Handler handler = new Handler();

    /**
     * Both ratings start at 5, so the labels first show user_haoping.
     */
    private int stars_jishu=5;
    private int stars_taidu=5;
    private String commentstring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initViews() {
        editview.addTextChangedListener(textWatcher);
        // Setting the text fires the watcher once, so the counter starts at "0/400".
        editview.setText("");

        ratingbar_jishu.setStar(stars_jishu);
        ratingbar_taidu.setStar(stars_taidu);

        ratingbar_jishu.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {

            @Override
            public void onRatingChange(int RatingCount) {
                stars_jishu = RatingCount;
                updatePingjia_jishu();
                Log.d("[ZOZO]", "stars_jishu:"+stars_jishu);
            }
        });

        ratingbar_taidu.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {

            @Override
            public void onRatingChange(int RatingCount) {
                stars_taidu = RatingCount;
                updatePingjia_taidu();
                Log.d("[ZOZO]", "stars_taidu:"+stars_taidu);
            }
        });

        updatePingjia_jishu();
        updatePingjia_taidu();


        gridAdapter = new ImageGridAdapter(this, mData);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The cell just past the last photo opens the picker; for example, with 2 photos,
                // position 2 starts startPhotoPickActivity().
                if (position == mData.size()) {
                    startPhotoPickActivity();
                } else {
                    // The pager gets every photo URI in edit mode and returns the removed ones
                    // under "mDelUrls".
                    Intent intent = new Intent(H3_2_1_NewCommentActivity.this, ImagePagerActivity_.class);
                    ArrayList<String> arrayUri = new ArrayList<String>();
                    for (ImageGridAdapter.PhotoData item : mData) {
                        arrayUri.add(item.uri.toString());
                    }
                    intent.putExtra("mArrayUri", arrayUri);
                    intent.putExtra("mPagerPosition", position);
                    intent.putExtra("needEdit", true);
                    startActivityForResult(intent, RESULT_REQUEST_IMAGE);

                }
            }
        });

        Log.d("[ZOZO]", "friendgk:"+friendgk+" tid:"+tid);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == RESULT_REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                //更新GridView
                ArrayList<String> delUris = data.getStringArrayListExtra("mDelUrls");
                // Each entry whose URI string equals a deleted URL is removed from mData.
                for (String item : delUris) {
                    for (int i = 0; i < mData.size(); i++) {
                        if (mData.get(i).uri.toString().equals(item)) {
                            mData.remove(i);
                        }
                    }
                }
                gridAdapter.resetData(mData);
                gridAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == RESULT_REQUEST_PICK_PHOTO) {
            //更新gridview
            if (resultCode == RESULT_OK) {
                try {
                    // The picker is given the current selection and returns the full new one, so
                    // the list is rebuilt instead of appended to.
                    mData.clear();
                    ArrayList<ImageInfo> pickPhots = (ArrayList<ImageInfo>) data.getSerializableExtra("data");
                    for (ImageInfo item : pickPhots) {
                        Uri uri = Uri.parse(item.path);
                        // Each picked image is scaled to a new file; if one throws, the loop
                        // stops, images already added stay, and the grid is refreshed anyway.
                        File outputFile = photoOperate.scal(uri);
                        mData.add(new ImageGridAdapter.PhotoData(outputFile, item));
                    }
                } catch (Exception e) {
                    showMiddleToast("缩放图片失败");
                    Global.errorLog(e);
                }
                gridAdapter.resetData(mData);
                gridAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Below 2 stars shows user_chaping, 2–3 shows user_zhongping, and 4 or more shows
     * user_haoping; for example, 3 stars gives user_zhongping. updatePingjia_taidu uses the same
     * thresholds.
     */
    private void updatePingjia_jishu() {
        if (stars_jishu < 2) {
            pingjia_jishu.setText(getString(R.string.user_chaping));
        } else if (stars_jishu < 4) {
            pingjia_jishu.setText(getString(R.string.user_zhongping));
        } else {
            pingjia_jishu.setText(getString(R.string.user_haoping));
        }
    }
    private void updatePingjia_taidu() {
        if (stars_taidu < 2) {
            pingjia_taidu.setText(getString(R.string.user_chaping));
        } else if (stars_taidu < 4) {
            pingjia_taidu.setText(getString(R.string.user_zhongping));
        } else {
            pingjia_taidu.setText(getString(R.string.user_haoping));
        }
    }

    private void startPhotoPickActivity() {
        // Up to six photos in total; count is the number of slots left, for example 4 photos
        // leaves 2. When none are left, a toast appears instead of the picker.
        int count = 6 - mData.size();
        if (count <= 0) {
            showButtomToast(String.format("最多能添加%d张图片", 6));
        } else {
            Intent intent = new Intent(this, PhotoPickActivity.class);
            // The picker gets the overall maximum of 6 plus the current picks, because its result
            // replaces the whole list.
            intent.putExtra("EXTRA_MAX", 6);
            ArrayList<ImageInfo> pickImages = new ArrayList<>();
            for (ImageGridAdapter.PhotoData item : mData) {
                pickImages.add(item.mImageinfo);
            }
            intent.putExtra("EXTRA_PICKED", pickImages);
            startActivityForResult(intent, RESULT_REQUEST_PICK_PHOTO);
        }
    }
    @Click
    void submitBtn() {
        // Only empty text is rejected; photos are optional.
        String content = editview.getText().toString().trim();
        if (content.length() == 0) {
            showMiddleToast("评论不能为空。");
            return;
        }
        commentstring = content;

        sendComment();
    }

    private void sendComment() {
        // The progress bar is hidden again by uploadImage on failure or by uploadText once the
        // server replies.
        showProgressBar(true);
        uploadComment();
    }

    private void uploadComment() {
        // Only the first photo without a server path is uploaded, then this method returns; the
        // upload callback calls it again. With three new photos, that makes three uploadImage
        // rounds, then uploadText. Photos already uploaded are skipped on a later submit.
        for (ImageGridAdapter.PhotoData item : mData) {
            if (item.serviceUri.isEmpty()) {
                uploadImage(item);
                return;
            }
        }
        uploadText();
    }
    void uploadImage(final ImageGridAdapter.PhotoData photoData) {

        // Global.getPath turns the photo's Uri into a file path for the upload call.
        WebMgr.instance().upload_ShifuImage(Global.getPath(this, photoData.uri), new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                if (error == 0) {
                    int status = json.optInt("status");
                    if (status == 1) {
                        String imagePath = json.optString("data");
                        if (imagePath != null && imagePath.length() > 0) {
                            photoData.serviceUri = imagePath;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    uploadComment();
                                }
                            });
                            return;
                        }
                    }
                }
                // Any other outcome stops the chain: a network error, a status other than 1, or an
                // empty path. The progress bar is hidden and a failure toast shown, while photos
                // already uploaded keep their serviceUri.
                Log.d("[ZOZO]", "图片PARAM:" + json +";error----->"+error);
                showProgressBar(false);
                showMiddleToast(R.string.shifu_send_comment_failed);
            }

            @Override
            public void done() {

            }
        });
    }
    void uploadText() {
        // Server paths are joined with commas, for example "a.jpg,b.jpg"; with no photos the
        // string stays empty and no "pic" parameter is sent.
        String urls = "";
        for (int i=0;i<mData.size();i++) {

            ImageGridAdapter.PhotoData item = mData.get(i);
            if (i>0) {
                urls += ",";
            }
            urls +=item.serviceUri;
        }

        RequestParams params = new RequestParams();
        params.put("type", "appraise");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("friendgk",friendgk);
        params.put("tid",tid);
        params.put("msg",commentstring);
        // star1 is the rating from ratingbar_jishu and star2 the one from ratingbar_taidu; star3
        // and star4 are always 0.
        params.put("star1",stars_jishu);
        params.put("star2",stars_taidu);
        params.put("star3",0);
        params.put("star4",0);
        if (urls.length() > 0) {
            params.put("pic", urls);
        }

        WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                // The progress bar is hidden before the reply is checked, so both outcomes clear
                // it.
                showProgressBar(false);
                if (error == 0) {
                    int status = json.optInt("status");
                    Log.d("[ZOZO]", "uploadText:" + json.toString());
                    if (status == 1) {
                        // Success needs status 1 and a positive data value; that value is returned
                        // to the caller under EXTRA_SHIFUSTATUS.
                        int shifustatus = json.optInt("data");
                        if (shifustatus > 0) {
                            showMiddleToast(R.string.shifu_send_comment_ok);
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_SHIFUSTATUS, shifustatus);
                            setResult(RESULT_OK, intent);
                            finish();
                            return;
                        }
                    }
                }
                showMiddleToast(R.string.shifu_send_comment_failed);
            }

            @Override
            public void done() {

            }
        });
    }

    TextWatcher textWatcher = new SimpleTextWatcher() {
        public void afterTextChanged(Editable s) {
            int editStart = editview.getSelectionStart();
            int editEnd = editview.getSelectionEnd();
            String value = s.toString();
            // Same trimming as on the certificate screen, with a 400-character limit: the
            // character before the cursor is removed.
            if (value.length() > MAXWORDS) {
                s.delete(editStart - 1, editEnd);
            }
            countview.setText(s.length() + "/400");
        }
    };


}
