// Stand-in for ThinDownloadManager's DownloadRequest, written from this app's callers (called members only).
package com.thin.downloadmanager;

import android.net.Uri;

/**
 * Keeps only the source, destination and listener; unlike the library, the retry policy and
 * priority are ignored.
 */
public class DownloadRequest {
    public enum Priority {HIGH}

    private final Uri mUri;
    private Uri mDestinationURI;
    private DownloadStatusListenerV1 mStatusListener;

    public DownloadRequest(Uri uri) {
        mUri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationURI) {
        mDestinationURI = destinationURI;
        return this;
    }

    public Uri getDestinationURI() {
        return mDestinationURI;
    }

    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 statusListener) {
        mStatusListener = statusListener;
        return this;
    }

    Uri getUri() {
        return mUri;
    }

    DownloadStatusListenerV1 getStatusListener() {
        return mStatusListener;
    }
}
