package com.velmeren.isskit.DB;

import com.activeandroid.annotation.Column;

public class VersionedSyncableEntity extends SyncableEntity {
    // The server's row version, sent back with each change so that the server can detect
    // concurrent edits of the same record
    @Column
    public Long rowVersion;
}
