/*
 * Stand-in for the server's discovery credential store: a credential is stored as a row of the
 * stand-in schema's NCMCredentials table, one column per property.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Properties;

public class FillCredentialDetails {

    /** Stores the credential when the action is "add"; a property the table has no column for is left out. */
    public void updateCredentials(Properties props, String action) throws Exception {
        if (!"add".equalsIgnoreCase(action)) {
            throw new UnsupportedOperationException("Only adding credentials is supported: " + action);
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName("NCMCredentials");
        Row row = new Row(td.getTableName());
        for (String name : props.stringPropertyNames()) {
            if (td.getColumnDefinitionByName(name) != null) {
                row.set(name, props.getProperty(name));
            }
        }
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }
}
