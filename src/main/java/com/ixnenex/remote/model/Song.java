/*
 * Plain holder of a song's video id, title, channel, thumbnail and duration.
 */
package com.ixnenex.remote.model;

public class Song {
    public String videoId;
    public String title;
    public String channelName;
    public String thumbnail;
    public int duration;
    public String durationText;
}
