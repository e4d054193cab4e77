// Stand-in for the maker's core SDK, which can't be had: enqueues the download with Android's DownloadManager.
package com.vimedia.core.common.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

public class ApkDownloader {
    private final DownloadManager downloadManager;

    private ApkDownloader(Context context) {
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static ApkDownloader getInstance(Context context) {
        return new ApkDownloader(context);
    }

    public long download(Builder builder) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(builder.url))
                .setTitle(builder.title)
                .setDescription(builder.desc);
        return downloadManager.enqueue(request);
    }

    public static class Builder {
        private final String url;
        private String title;
        private String desc;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDesc(String desc) {
            this.desc = desc;
            return this;
        }
    }
}
