/*
 * Receives the TrackInfo that a load has produced.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

interface LoadCallback {
    void onLoaded(TrackInfo trackInfo);
}
