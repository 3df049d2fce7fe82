package com.galtatra.utils.filedownloader;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.galtatra.R;
import com.galtatra.utils.Logger;

public class AssetDownloadManager {

    private static final String TAG = "AssetDownloadManager";

    private static final String ZIP_FILES_SERVER_URL = "https://media.downloads.example/android/";

    /**
     * Shared by every instance, so the most recent startDownload decides which download
     * checkProgress follows. -1 means nothing has been enqueued yet.
     */
    private static long downloadId = -1;

    private final Context mContext;
    private final OnAssetDownloadListener onAssetDownloadListener;

    public interface OnAssetDownloadListener {

        void onAssetDownloadProgress(final Context context, final DownloadProgress downloadProgress);

        void onAssetDownloadSuccess(final Context context);

        void onAssetDownloadFailed(final Context context);

    }

    public AssetDownloadManager(final Context context, final OnAssetDownloadListener onAssetDownloadListener) {
        this.mContext = context;
        this.onAssetDownloadListener = onAssetDownloadListener;
    }

    /**
     * Only a failure to build the request is reported here. A successful enqueue triggers no
     * callback, and progress, success and failure come from polling checkProgress.
     */
    public void startDownload(final String assetName) {

        final DownloadManager.Request request = createRequestToDownload(assetName);

        if (request == null) {
            onAssetDownloadListener.onAssetDownloadFailed(mContext);
            return;
        }


        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        // on a SecurityException the request's notification visibility is changed and the enqueue is retried
        try {
            downloadId = downloadManager.enqueue(request);
        } catch (SecurityException e) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            downloadId = downloadManager.enqueue(request);
        }

    }

    private DownloadManager.Request createRequestToDownload(final String assetName) {

        // For assetName "abc" this requests ".../android/android-abc.zip" and saves it as
        // "abc.zip" in the public Downloads directory.
        final Uri uri = Uri.parse(ZIP_FILES_SERVER_URL + "android-" + assetName + ".zip");
        Logger.log(TAG, "Download from: " + uri);

        // try to create and return the download request
        try {

            final DownloadManager.Request request = new DownloadManager.Request(uri);

            request.addRequestHeader("Accept", "application/zip");
            request.addRequestHeader("Cache-Control", "no-cache");

            request.setTitle(mContext.getString(R.string.downloading_assets));
            request.setDescription(mContext.getString(R.string.please_wait));
            request.allowScanningByMediaScanner();

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // the file is stored in the external public downloads directory
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, assetName + ".zip");

            return request;

        } catch (IllegalStateException e) {
            // setDestinationInExternalPublicDir throws IllegalStateException when the directory
            // cannot be created. The null returned here makes startDownload report
            // onAssetDownloadFailed.
            return null;
        }
    }

    /**
     * Polls the enqueued download every 500 ms through a Handler on the calling thread's Looper,
     * so that thread must have one. Polling stops after a successful or failed status has been
     * reported.
     */
    public void checkProgress() {

        // nothing to check until a downloadId is assigned
        if (downloadId == -1) {
            return;
        }

        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        // filter download we've started
        query.setFilterById(downloadId);

        // cursor should be closed once the work is done
        Cursor cursor = null;

        // try to get the progress for the file download
        try {
            cursor = downloadManager.query(query);
        } catch (RuntimeException e) {
            onAssetDownloadListener.onAssetDownloadFailed(mContext);
            return;
        }

        // the below is done as a fail safe solution. If there is no data returned then we do not proceed
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        // we take information about download status, update progress
        // and check whether it is finished/failed etc.
        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int download_status = cursor.getInt(columnIndex);
        boolean isDownloadingFinished = false;

        switch (download_status) {
            case DownloadManager.STATUS_PENDING:
                // nothing to report yet, check again later
                break;
            case DownloadManager.STATUS_PAUSED:
            case DownloadManager.STATUS_RUNNING:
            // Any status not listed here is handled like running or paused and reports progress.
            default:

                columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                long bytes_downloaded = cursor.getLong(columnIndex);

                columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                long bytes_total = cursor.getLong(columnIndex);

                // A zero total, usually before the size is known, would make the percentage below
                // infinite or NaN: nothing is reported and the next check is scheduled.
                if (bytes_total == 0) {
                    break;
                }

                // update the progress while the file is downloading
                final double dl_progress = bytes_downloaded * 100D / bytes_total;

                final DownloadProgress downloadProgress = new DownloadProgress();

                downloadProgress.setCurrentFileSize((int) bytes_downloaded);

                downloadProgress.setTotalFileSize((int) bytes_total);
                // The percentage is truncated, so 2,500,000 of 10,000,000 bytes gives 25.0 and is
                // reported as 25.
                downloadProgress.setProgress((int) dl_progress);

                this.onAssetDownloadListener.onAssetDownloadProgress(mContext, downloadProgress);

                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                // notify the listener that the download is finished
                isDownloadingFinished = true;
                this.onAssetDownloadListener.onAssetDownloadSuccess(mContext);
                break;
            case DownloadManager.STATUS_FAILED:
                isDownloadingFinished = true;
                this.onAssetDownloadListener.onAssetDownloadFailed(mContext);
                break;
        }
        cursor.close();

        // Pending and in-progress states schedule another check. Successful and failed downloads
        // end the polling.
        if (!isDownloadingFinished) {

            new Handler().postDelayed(this::checkProgress, 500);

        }

    }
}
