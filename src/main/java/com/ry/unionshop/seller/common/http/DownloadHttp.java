/*
 * A Runnable for a worker thread: it opens the URL with HttpHelper, sends a POST with no
 * parameters and streams the body into storeFile, reporting through the given DownloadProgress; an
 * IOException while opening or sending reports notifyOver(false).
 */
package com.ry.unionshop.seller.common.http;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class DownloadHttp implements Runnable {

    private Context context;
    private String storeFile;
    private HttpHelper.DownloadProgress progress;
    private String url;

    public DownloadHttp(Context context, String downloadUrl, String storeFile, HttpHelper.DownloadProgress progress) {
        this.context = context;
        this.url = downloadUrl;
        this.storeFile = storeFile;
        this.progress = progress;
    }

    @Override
    public void run() {
        try {
            HttpHelper http = new HttpHelper(context, url);
            Log.i("##", "下载线程开启.");
            http.post().file(storeFile, progress);
        } catch (IOException e) {
            e.printStackTrace();
            progress.notifyOver(false);
        }
    }
}
