package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast.
 */
final class ShowTrackErrorTask implements Runnable {
    final Audio439102 owner;

    ShowTrackErrorTask(Audio439102 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
