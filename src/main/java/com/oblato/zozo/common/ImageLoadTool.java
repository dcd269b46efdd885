package com.oblato.zozo.common;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.oblato.zozo.R;

/**
 * The display options of the app's images (Universal Image Loader) and the eviction of an image
 * that changed under the same url.
 */
public class ImageLoadTool {

    /** Pictures in general (covers, certificates): default picture while loading or on failure. */
    public static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.img_default)
            .showImageForEmptyUri(R.drawable.img_default)
            .showImageOnFail(R.drawable.img_default)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /** Thumbnails in tweets, goods and comments. */
    public static DisplayImageOptions optionsImage = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.img_default)
            .showImageForEmptyUri(R.drawable.img_default)
            .showImageOnFail(R.drawable.img_default)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /** Square avatars with slightly rounded corners; the default avatar while loading. */
    public static DisplayImageOptions optionsAvatar = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.avatar)
            .showImageForEmptyUri(R.drawable.avatar)
            .showImageOnFail(R.drawable.avatar)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(8))
            .build();

    /** Like optionsAvatar, but keeps the current image while loading (no flash of the default). */
    public static DisplayImageOptions optionsAvatarnodefault = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.avatar)
            .showImageOnFail(R.drawable.avatar)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(8))
            .build();

    /** Round avatars (shifu screens). */
    public static DisplayImageOptions circleAvatar = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.avatar)
            .showImageForEmptyUri(R.drawable.avatar)
            .showImageOnFail(R.drawable.avatar)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new CircleBitmapDisplayer())
            .build();

    /** Company logos. */
    public static DisplayImageOptions comlogooptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.img_default)
            .showImageForEmptyUri(R.drawable.img_default)
            .showImageOnFail(R.drawable.img_default)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(8))
            .build();

    /** Chat pictures, loaded synchronously and then masked into a bubble; full colour. */
    public static DisplayImageOptions optionsMsgBubble = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();

    /**
     * Drops every cached copy of url, so the next display reads the file or the server again.
     */
    public static void removeMemoryCache(String url) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            return;
        }
        MemoryCacheUtils.removeFromCache(url, loader.getMemoryCache());
        DiskCacheUtils.removeFromCache(url, loader.getDiskCache());
    }
}
