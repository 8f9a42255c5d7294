package com.cysator.murottal.ibu.hamil.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio439102Test {
    private AppHost host;
    private Audio439102 activity;

    @Before
    public void launch() throws Exception {
        StubServer.start();
        AudioCacheService.putCacheMap(Audio439102.AUDIO_CACHE_FILENAME, null);
        host = new AppHost(AudioCacheService.class);
        activity = (Audio439102) host.launch().get();
    }

    @Test
    public void launchShowsArtworkAndTitles() {
        ImageView artwork = activity.findViewById(R.id.artwork);
        host.runUntil(() -> artwork.getDrawable() != null);
        RecyclerView list = activity.findViewById(R.id.tracks);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Track One", ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(artwork.getWidth() > 0);
    }
}
