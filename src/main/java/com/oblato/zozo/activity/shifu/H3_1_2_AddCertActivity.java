/*
 * Lets the user attach one certificate image, taken with the camera or picked from the gallery,
 * and type a name for it, then hands both back to the calling screen. Tapping the image area opens
 * a camera-or-gallery dialog. Both sources return through onActivityResult under one request code.
 * There the image is scaled to a new file whose path is kept in certImagePath and shown as a
 * preview. The save menu item checks for an image and a name, and only then finishes with the
 * title and path as result extras.
 */
package com.oblato.zozo.activity.shifu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.common.ClickSmallImage;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.common.PhotoOperate;
import com.oblato.zozo.common.enter.SimpleTextWatcher;
import com.oblato.zozo.common.photopick.CameraPhotoUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.h3_1_2_activity_add_cert)
@OptionsMenu(R.menu.menu_common_save)
public class H3_1_2_AddCertActivity extends BackActivity {

    /**
     * Keys under which submit() puts the name and the scaled image path into the result intent;
     * the caller must read them with these same strings.
     */
    public final static String EXTRA_TITLE = "editvalue";
    public final static String EXTRA_IMAGEPATH = "edittag";


    @ViewById
    ImageView certimgview;
    @ViewById
    TextView certnamevalue;
    @ViewById
    TextView countview;


    /**
     * Absolute path of the scaled image file; stays null until a scale succeeds, and both
     * certimgview() and submit() branch on whether it is set.
     */
    private String certImagePath;


    /**
     * Set by camera() before the capture starts; a gallery pick overwrites it with the Uri
     * returned in the result.
     */
    private Uri fileUri;

    /**
     * One request code serves both camera and gallery, so onActivityResult handles the two sources
     * alike.
     */
    private final int RESULT_REQUEST_PHOTO = 1005;//拍照
    private final int MAXWORDS = 20;

    PhotoOperate photoOperate = new PhotoOperate(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initViews() {
        // Setting the text after the listener is attached makes the watcher run once, so the
        // counter starts at "0/20".
        certnamevalue.addTextChangedListener(textWatcher);
        certnamevalue.setText("");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == RESULT_REQUEST_PHOTO) {
            Log.d("[ZOZO]", "RESULT_REQUEST_PHOTO resultCode:" + resultCode);
            if (resultCode == RESULT_OK) {
                // A capture started with EXTRA_OUTPUT normally returns no data Uri, so the fileUri
                // stored in camera() is used; a gallery pick supplies its own Uri here.
                if (data != null && data.getData() != null) {
                    fileUri = data.getData();
                }

                // If scaling throws, a toast is shown and certImagePath keeps its earlier value,
                // which the preview code below then uses.
                try {
                    File outputFile = photoOperate.scal(fileUri);
                    certImagePath = outputFile.getAbsolutePath();
                } catch (Exception e) {
                    showMiddleToast("缩放图片失败");
                    Global.errorLog(e);
                }
                Log.d("[ZOZO]", "certImagePath:" + certImagePath);
                String imageurl = ("file://" + certImagePath);
                ImageLoader.getInstance().displayImage(imageurl,
                        certimgview, ImageLoadTool.options);
                // The tag holds the file URL for ClickSmallImage, which certimgview() calls with
                // this view once an image path is set.
                ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(imageurl);
                certimgview.setTag(param);
            }
        }
    }

    @Click
    void certimg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.shifu_verify_change_pic))
                .setItems(R.array.camera_gallery,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Index 0 of the camera_gallery array starts the camera; any other
                                // index opens the gallery picker.
                                if (which == 0) {
                                    camera();
                                } else {
                                    photo();
                                }
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialogTitleLineColor(dialog);
    }

    @Click
    void certimgview() {
        // With an image set, a tap opens it; otherwise the tap acts like choosing an image.
        if (this.certImagePath != null && this.certImagePath.length() > 0) {
            new ClickSmallImage(this).onClick(certimgview);
        } else {
            certimg();
        }
    }

    @OptionsItem
    void submit() {
        // The image is checked first, then the name; the name check allows 1 to 100 trimmed
        // characters.
        if (certImagePath == null || certImagePath.length() == 0) {
            showMiddleToast(R.string.shifu_cert_no_select_image);
            return;
        }

        String title = certnamevalue.getText().toString().trim();
        if (title.length() == 0 || title.length() > 100) {
            showMiddleToast(R.string.shifu_cert_no_name);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_IMAGEPATH, certImagePath);
        setResult(RESULT_OK, intent);
        finish();
    }


    private void camera() {
        // create Intent to take a picture and return control to the calling
        // application
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The Uri must be stored before launching, because the camera writes the photo there and
        // the result usually carries no Uri.
        this.fileUri = CameraPhotoUtil.getOutputMediaFileUri();
        // create a file to save the image
        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.fileUri); // set the
        // image
        // file name

        // start the image capture Intent
        startActivityForResult(intent, RESULT_REQUEST_PHOTO);
    }

    private void photo() {
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_REQUEST_PHOTO);

    }

    TextWatcher textWatcher = new SimpleTextWatcher() {
        public void afterTextChanged(Editable s) {
            int editStart = certnamevalue.getSelectionStart();
            int editEnd = certnamevalue.getSelectionEnd();
            String value = s.toString();
            // Past 20 characters, the character just before the cursor is removed; for example,
            // typing a 21st character at the end puts the cursor at 21, so range 20–21 is deleted
            // and the length is 20 again.
            if (value.length() > MAXWORDS) {
                s.delete(editStart - 1, editEnd);
            }
            countview.setText(s.length() + "/20");
        }
    };

}
