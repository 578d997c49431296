/*
 * Stand-in for the server's user management helper: the query of the devices a user may see.
 */
package com.adventnet.ncm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class NCMUserMgmtUtil {

    private static final NCMUserMgmtUtil INSTANCE = new NCMUserMgmtUtil();

    public static NCMUserMgmtUtil getInstance() {
        return INSTANCE;
    }

    /** NCMDevices rows joined to Resources on RESOURCEID, so criteria on Resources columns apply. */
    public SelectQuery getResourceSelectQuery() {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMDevices"));
        sq.addSelectColumn(new Column("NCMDevices", "*"));
        sq.addJoin(new Join("NCMDevices", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1));
        return sq;
    }
}
