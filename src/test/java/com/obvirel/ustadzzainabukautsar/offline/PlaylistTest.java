/*
 * Checks Playlist's play-order rules using a helper that builds an n-track playlist placed on its
 * last track. The tests cover what advance does at the end under each repeat mode, that a shuffle
 * keeps the current track and then visits every track once, how previous wraps at the first track,
 * and how matches, isSameInstance and hasSameOrder tell two playlists apart.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The play-order rules the screens and the service rest on. */
public class PlaylistTest {

    /**
     * Builds tracks named t0.ogg up to t(n-1).ogg, passes the same array for all three string
     * arrays that expand takes, and leaves the current index on the last track, so with 3 tracks
     * the index starts at 2.
     */
    private static Playlist playlist(int tracks, Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "asset";
        }
        expander.repeatMode = repeat;
        Playlist playlist = expander.expand(files, files, files, types).build();
        playlist.setCurrentIndex(tracks - 1);
        return playlist;
    }

    @Test
    public void advanceAtTheLastTrackFollowsTheRepeatMode() {
        // At index 2 of 3 with repeat off, a track ending gives false and keeps the index at 2.
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());

        // With ONE_TRACK, a track ending gives true and stays on index 2, but a MANUAL advance
        // from the last track gives false, so single-track repeat applies only to TRACK_ENDED.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.advance(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps from index 2 to 0 and reports true.
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrackOnce() {
        Playlist playlist = playlist(10, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle must leave the current track at 4. Stepping with MANUAL until advance
        // returns false must then add ten distinct indices, the start included, so no track
        // repeats or is skipped; with repeat off the loop ends at the last shuffled track.
        playlist.shuffle();
        assertEquals(4, playlist.getCurrentIndex());
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        seen.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(seen.add(playlist.getCurrentIndex()));
        }
        assertEquals(10, seen.size());
    }

    @Test
    public void previousAtTheFirstTrackStaysUnlessAllRepeat() {
        Playlist playlist = playlist(3, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(0);
        // With repeat off, previous at index 0 stays at 0. Setting the field to ALL_TRACKS on the
        // built playlist makes the next previous wrap to 2, the last of three.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void samePlaylistSameInstanceAndSameOrderDiffer() {
        Playlist a = playlist(3, Playlist.RepeatMode.OFF);
        Playlist b = playlist(3, Playlist.RepeatMode.OFF);
        // Two playlists built alike match and share an order yet are distinct objects; once b is
        // shuffled from index 1, hasSameOrder is expected to turn false.
        assertTrue(a.matches(b));
        assertFalse(a.isSameInstance(b));
        assertTrue(a.hasSameOrder(b));
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.setCurrentIndex(1);
        b.shuffle();
        assertFalse(a.hasSameOrder(b));
    }
}
