/*
 * Plain holder of one queued song's ids, title, thumbnail, status and order.
 */
package com.ixnenex.remote.model;

public class QueueItem {
    public String id;
    public String videoId;
    public String title;
    public String thumbnail;
    public String status;
    public int playOrder;
}
