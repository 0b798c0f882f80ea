/*
 * Keeps the latest playlist handed over after a load or an expansion in one volatile static field,
 * which both hooks simply overwrite.
 */
package com.fenvavio.hmadanashawati;

/**
 * Stand-in for the playback service, which is not part of these files: it only records the
 * playlist that the audio service plays from. No playback.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
