/*
 * Dialog callbacks for the OK button, one with no value and one that carries a string.
 */
package com.oblato.zozo.interf;

/**
 * 对话框的回调接口
 */
public interface OnDlgClickListener {
    public void onClickOK();
    public void onClickOKWithString(String str);
}
