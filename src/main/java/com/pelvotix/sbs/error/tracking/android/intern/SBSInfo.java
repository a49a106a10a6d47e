/*
 * Identifies a report's game, user, device and system; the tracking id is a random UUID made per
 * instance, and so per init.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import java.util.UUID;

public class SBSInfo {
    public String deviceId;
    public String gameId;
    public String system;
    public String userId;
    public String trackingId = UUID.randomUUID().toString();

    SBSInfo(String gameId, String userId) {
        this.gameId = gameId;
        this.userId = userId;
    }
}
