/*
 * Holds an image's original URL plus a preview URL and its pixel size; both constructors route
 * through init.
 */
package com.garbenia.verbox.core.face.chat.struct;

public class StructPreviewImage {
    public String originalUrl;
    public String previewUrl;
    public int previewWidth;
    public int previewHeight;

    /**
     * With only the original URL, the preview URL is set to an empty string and the size to 0 by
     * 0.
     */
    public StructPreviewImage(String originalUrl) {
        init(originalUrl, "", 0, 0);
    }

    public StructPreviewImage(String originalUrl, String previewUrl, int previewWidth, int previewHeight) {
        init(originalUrl, previewUrl, previewWidth, previewHeight);
    }

    private void init(String originalUrl, String previewUrl, int previewWidth, int previewHeight) {
        this.originalUrl = originalUrl;
        this.previewUrl = previewUrl;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }
}
