/*
 * Stand-in for the maker's ProScript Java library: the three tracks of a card swiped on a pad,
 * each with its status (0 valid, 1 parity error, 16 unknown format, 17 corrupt).
 */
package com.garrafen.proscript.input;

public class MagneticCardSwipe {

    private final String[] tracks;
    private final int[] statuses;

    /** Built by the library's Device.read(); tracks and statuses hold three entries each. */
    public MagneticCardSwipe(String[] tracks, int[] statuses) {
        this.tracks = tracks.clone();
        this.statuses = statuses.clone();
    }

    public String getTrackOne() {
        return tracks[0];
    }

    public String getTrackTwo() {
        return tracks[1];
    }

    public String getTrackThree() {
        return tracks[2];
    }

    public int getTrackOneStatus() {
        return statuses[0];
    }

    public int getTrackTwoStatus() {
        return statuses[1];
    }

    public int getTrackThreeStatus() {
        return statuses[2];
    }
}
