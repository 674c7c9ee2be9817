// Stand-in for ThinDownloadManager's DefaultRetryPolicy, written from this app's callers (they only pass one in; one attempt is made).
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
}
