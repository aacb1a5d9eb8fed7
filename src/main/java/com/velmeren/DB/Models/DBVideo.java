package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Table(name = "DBVideo", id = "_id")
public class DBVideo extends SyncableEntity {
    @Column public String title;
    @Column public String url;
    @Column public Integer displayOrder;

    public String getYoutubeVideoId() {
        if (url == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("(?:v=|youtu\\.be/|embed/)([\\w-]{11})").matcher(url);
        return matcher.find() ? matcher.group(1) : url;
    }
}
