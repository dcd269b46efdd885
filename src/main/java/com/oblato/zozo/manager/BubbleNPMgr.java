/*
 * Lazily decodes the fromme and tome bubble background drawables and caches each one as a
 * NinePatch, so each is decoded only once for the life of the singleton.
 */
package com.oblato.zozo.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;

import com.oblato.zozo.R;

/**
 * 消息气泡的9-patch管理类
 */

public class BubbleNPMgr {

    private static BubbleNPMgr inst;
    private NinePatch fromnp = null;
    private NinePatch tonp = null;

    public static BubbleNPMgr instance(){
        if (inst == null) {
            synchronized (BubbleNPMgr.class) {
                inst = new BubbleNPMgr();
            }
        }
        return inst;
    }

    /**
     * The context is used only on the first call; after that, the cached patch is returned
     * whatever context is passed.
     */
    public NinePatch getFromNP(Context context){
        if (fromnp == null) {
            //生成fromme的NinePatch
            Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.message_fromme_bg);
            // The stretch regions come from the nine-patch chunk embedded in the decoded bitmap.
            fromnp = new NinePatch(mask, mask.getNinePatchChunk(), null);
        }
        return fromnp;
    }

    /**
     * Same caching as getFromNP, but for the tome background.
     */
    public NinePatch getToNP(Context context){
        if (tonp == null) {
            //生成tome的NinePatch
            Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.message_tome_bg);
            tonp = new NinePatch(mask, mask.getNinePatchChunk(), null);
        }
        return tonp;
    }

}
