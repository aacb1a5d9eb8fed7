/*
 * Stores a help video entry with its topic, URL, thumbnail and sort order.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Table(name = "DBVideo", id = "_id")
public class DBVideo extends SyncableEntity {
    @Column public String videoTopic;
    @Column public String videoUrl;
    @Column public String thumbnailUrl;
    @Column public Integer sortOrder;

    /**
     * Takes the first run of 11 word characters or dashes after v=, youtu.be/ or embed/; a URL
     * containing v=abcdefghijk gives abcdefghijk. With no match the whole URL is returned, and a
     * null URL gives null.
     */
    public String getYoutubeVideoId() {
        if (videoUrl == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("(?:v=|youtu\\.be/|embed/)([\\w-]{11})").matcher(videoUrl);
        return matcher.find() ? matcher.group(1) : videoUrl;
    }
}
