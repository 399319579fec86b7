/*
 * The storage permission requests that GameActivity routes by ordinal (the request code).
 */
package com.sylelor;

public enum GSPermissionEnum {
    WRITE_EXTERNAL_STORAGE,
    WRITE_EXTERNAL_STORAGE_GSCaptureToAlbum,
}
