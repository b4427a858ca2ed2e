package com.telmera.generalsearch.search.bean;

import android.net.Uri;

import com.android.launcher3.R;

/**
 * A file found by the general search: its name, its content URI and type, and the icon of its kind.
 */
public class FileBean extends SearchBaseBean {
    private final String fileName;
    private final Uri uri;
    private final String mimeType;

    public FileBean(String fileName, Uri uri, String mimeType) {
        this.fileName = fileName;
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public Uri getUri() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** The icon of the file's kind, from its MIME type. */
    public int getImageResource() {
        String type = mimeType == null ? "" : mimeType;
        if (type.startsWith("image/")) return R.drawable.ic_file_image;
        if (type.startsWith("video/")) return R.drawable.ic_file_video;
        if (type.startsWith("audio/")) return R.drawable.ic_file_audio;
        if (type.equals("application/vnd.android.package-archive")) return R.drawable.ic_file_apk;
        return R.drawable.ic_file_document;
    }
}
