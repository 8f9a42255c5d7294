/*
 * Ties a FileDeleter result to the cache service and to the absolute path of the deleted file,
 * both kept in final fields.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

/**
 * Delete callback that holds the service and the absolute path. onDeleted ignores the result.
 */
final class MergedCacheFileDeleteCallback implements FileDeleter.FileDeleteCallback {
    final String absolutePath;
    final AudioCacheService service;

    MergedCacheFileDeleteCallback(final AudioCacheService service, final String absolutePath) {
        this.service = service;
        this.absolutePath = absolutePath;
    }

    @Override
    public final void onDeleted(final boolean deleted) {
    }
}
