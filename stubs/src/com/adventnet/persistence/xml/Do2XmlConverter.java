/*
 * Stand-in for the server framework's Do2XmlConverter: writes the rows of a DataObject as
 * <data><TABLE COL="value" .../></data>, leaving null values out.
 */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Do2XmlConverter {

    public static void transform(DataObject dataObject, String fileName, boolean indent) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("data");
        doc.appendChild(root);
        for (String table : dataObject.getTableNames()) {
            Iterator it = dataObject.getRows(table);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Element element = doc.createElement(row.getTableName());
                for (String col : row.getColumns()) {
                    Object value = row.get(col);
                    if (value != null) {
                        element.setAttribute(col, value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString());
                    }
                }
                root.appendChild(element);
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        transformer.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
    }
}
