/*
 * Receives an image download outcome: the result on success, the task itself otherwise.
 */
package com.nordaza.ads.download;

public interface ImageCallback {
    void notifyResult(ImageResult imageResult);

    void notifyResult(ImageDownloadTask imageDownloadTask);
}
