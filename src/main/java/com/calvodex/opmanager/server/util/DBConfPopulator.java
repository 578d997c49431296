/*
 * Populates the database from a module's data file, <server.dir>/conf/<module>/<confFile>, whose
 * rows stand as <data><TABLE COL="value" .../></data>. A value that is a name, not a number, in a
 * generated column takes a new generated id, and the same name elsewhere in the file takes the
 * same id.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DBConfPopulator {

    public void populate(String confFile, String module) throws Exception {
        String fileName = System.getProperty("server.dir") + File.separator + "conf" + File.separator + module + File.separator + confFile;
        DataObject dataObject = Xml2DoConverter.transform(fileName);
        List<Row> rows = new ArrayList<>();
        for (String table : dataObject.getTableNames()) {
            Iterator it = dataObject.getRows(table);
            while (it.hasNext()) {
                rows.add((Row) it.next());
            }
        }
        Map<String, Long> generatedIds = new HashMap<>();
        for (Row row : rows) {
            for (String col : row.getColumns()) {
                ColumnDefinition cd = MetaDataUtil.getTableDefinitionByName(row.getTableName()).getColumnDefinitionByName(col);
                String value = (String) row.get(col);
                if (cd.getUniqueValueGeneration() != null && !value.matches("-?\\d+") && !generatedIds.containsKey(value)) {
                    generatedIds.put(value, DataAccess.generateValue(row.getTableName(), col));
                }
            }
        }
        for (Row row : rows) {
            for (String col : row.getColumns()) {
                Object value = row.get(col);
                if (generatedIds.containsKey(value)) {
                    row.set(col, generatedIds.get(value));
                }
            }
        }
        DataAccess.add(dataObject);
    }
}
