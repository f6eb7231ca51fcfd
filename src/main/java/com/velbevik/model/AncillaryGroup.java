package com.velbevik.model;

import com.velbevik.dao.Database;

public final class AncillaryGroup {
    /**
     * whether a group ancillary exists for the given group id
     */
    public static boolean hasGroupAncillary(int groupID, Database db){
        // Because of the ZGROUPID>0 condition, a groupID of zero or less always gives false.
        return db.exists("ZGROUPANCILLARY", "ZGROUPID>0 and ZGROUPID= " + groupID);
    }
}
