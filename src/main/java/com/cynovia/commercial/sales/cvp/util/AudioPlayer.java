/*
 * Plays audio URIs on a loop, keeping one MediaPlayer per URI string in a map so repeated plays of
 * the same URI reuse its player. A player is reset to its idle state after it stops or completes,
 * which lets play() give it a new data source. releaseAll() frees every player and empties the
 * map, so later plays create fresh players.
 */
package com.cynovia.commercial.sales.cvp.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

/**
 * AudioPlayer to play audio files
 *
 */
public final class AudioPlayer implements MediaPlayer.OnCompletionListener {

    private Context context;
    /**
     * Keyed by the exact URI string passed in, so two spellings of the same resource get separate
     * players.
     */
    private HashMap<String, MediaPlayer> players;

    public AudioPlayer(Context context) {
        this.context = context;
        players = new HashMap<String, MediaPlayer>();
    }

    public void play(String uri) throws IOException {
        MediaPlayer player = players.get(uri);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            players.put(uri, player);
        }
        else {
            // A playing player is stopped and reset first, because setDataSource below is only
            // accepted in the idle state.
            if (player.isPlaying()) {
                stop(uri);
            }
        }

        player.setDataSource(context, Uri.parse(uri));
        player.setLooping(true);
        player.prepare();
        player.start();
    }

    public void stop(String uri) {
        MediaPlayer player = players.get(uri);
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
        }
    }

    /**
     * Stops and releases every player. The map entries are removed.
     */
    public void releaseAll() {
        Collection<MediaPlayer> mps = players.values();
        for (MediaPlayer mediaPlayer : mps) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        players.clear();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        player.reset();
    }
}
