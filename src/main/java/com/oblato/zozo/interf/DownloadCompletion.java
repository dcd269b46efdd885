/*
 * Download result callback: the URL with a file path on success, or the URL with an int error code
 * on failure.
 */
package com.oblato.zozo.interf;

public interface DownloadCompletion {
    public void onSuccess(String url, String filePath);
    public void onFailed(String url, int errorCode);
}
