/*
 * Stand-in for the server framework's Xml2DoConverter: reads rows written in the
 * <data><TABLE COL="value" .../></data> form into a DataObject of new rows.
 */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Xml2DoConverter {

    public static DataObject transform(String fileName) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
        if (!root.getTagName().equals("data")) {
            throw new IllegalArgumentException(fileName + " is not a data file: its root is <" + root.getTagName() + ">");
        }
        DataObject dataObject = DataAccess.constructDataObject();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Row row = new Row(((Element) node).getTagName());
                NamedNodeMap attributes = node.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    row.set(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                }
                dataObject.addRow(row);
            }
        }
        return dataObject;
    }
}
