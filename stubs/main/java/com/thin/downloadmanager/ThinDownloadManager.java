// Stand-in for ThinDownloadManager, written from this app's callers: downloads with OkHttp into the
// destination file on a worker thread and reports to the request's listener on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests run one after another on a single worker thread, so a second download waits for the
 * first; the library can run several downloads at once.
 */
public class ThinDownloadManager {
    private static final AtomicInteger sIds = new AtomicInteger();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public int add(final DownloadRequest request) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        });
        return sIds.incrementAndGet();
    }

    private void download(final DownloadRequest request) {
        final DownloadStatusListenerV1 listener = request.getStatusListener();
        try {
            Response response = mClient.newCall(new Request.Builder().url(request.getUri().toString()).build()).execute();
            try {
                if (!response.isSuccessful()) {
                    fail(request, response.code(), response.message());
                    return;
                }
                final long total = response.body().contentLength();
                InputStream in = response.body().byteStream();
                File file = new File(request.getDestinationURI().getPath());
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        final long downloaded = done;
                        if (listener != null) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(request, total, downloaded, total > 0 ? (int) (downloaded * 100 / total) : 0);
                                }
                            });
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                response.close();
            }
            if (listener != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadComplete(request);
                    }
                });
            }
        } catch (IOException | IllegalArgumentException e) {
            // A failure that throws reports code 0 with the exception text, and a non-2xx reply
            // reports its HTTP status; neither matches the library's own error-code constants.
            fail(request, 0, e.toString());
        }
    }

    private void fail(final DownloadRequest request, final int errorCode, final String errorMessage) {
        final DownloadStatusListenerV1 listener = request.getStatusListener();
        if (listener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadFailed(request, errorCode, errorMessage);
                }
            });
        }
    }
}
