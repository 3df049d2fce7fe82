package com.galtatra.utils.filedownloader;

/**
 * How far a download is: bytes so far, bytes in all and the percentage.
 */
public class DownloadProgress {

    private int currentFileSize;
    private int totalFileSize;
    private int progress;

    public void setCurrentFileSize(int currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
