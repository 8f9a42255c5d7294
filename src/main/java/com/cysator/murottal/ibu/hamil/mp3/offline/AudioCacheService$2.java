package com.cysator.murottal.ibu.hamil.mp3.offline;

/**
 * Delete callback that holds the service and the absolute path. onDeleted ignores the result.
 */
final class AudioCacheService$2 implements FileDeleter.FileDeleteCallback {
    final String absolutePath;
    final AudioCacheService service;

    AudioCacheService$2(final AudioCacheService service, final String absolutePath) {
        super();
        this.service = service;
        this.absolutePath = absolutePath;
    }

    @Override
    public final void onDeleted(final boolean deleted) {
    }
}
