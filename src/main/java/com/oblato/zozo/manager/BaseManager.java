/*
 * Abstract base for managers. It holds an Android Context and declares four lifecycle hooks for
 * subclasses: init, post-login init, logout handling and final cleanup.
 */
package com.oblato.zozo.manager;

import android.content.Context;

public abstract class BaseManager {
    protected Context ctx;

    public abstract void onFini();
    public abstract void onInit();
    public abstract void onLoginInit();        //登录后的初始化
    public abstract void onLogoutFini();       //退出的处理

    /**
     * This constructor leaves ctx null until setContext is called.
     */
    public BaseManager(){
    }

    public void setContext(Context context){
        this.ctx = context;
    }

    public BaseManager(Context context){
        this.ctx = context;
    }
}
