package com.oblato.zozo.common.photopick;

import java.io.Serializable;

/**
 * A picked photo. path is a uri string ("file:///..." or "content://..."), read back with
 * Uri.parse(path).
 */
public class ImageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String path;

    public ImageInfo(String path) {
        this.path = path;
    }
}
