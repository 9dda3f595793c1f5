// Stand-in for the host framework: reads a data dictionary file, <table name="" key="A,B"> elements of <column name="" dynamic="true" generated="true" allowed="A,B"/>.
package com.adventnet.db.persistence.metadata;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ElementTransformer {
	public static DataDictionary getDataDictionary(URL url) throws ParserConfigurationException, SAXException, IOException {
		DataDictionary dataDictionary = new DataDictionary();
		NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString()).getElementsByTagName("table");
		for (int i = 0; i < tables.getLength(); i++) {
			Element table = (Element) tables.item(i);
			TableDefinition tableDefinition = new TableDefinition(table.getAttribute("name"));
			if (table.hasAttribute("key")) {
				tableDefinition.setPrimaryKeyColumns(Arrays.asList(table.getAttribute("key").split(",")));
			}
			NodeList columns = table.getElementsByTagName("column");
			for (int j = 0; j < columns.getLength(); j++) {
				Element column = (Element) columns.item(j);
				AllowedValues allowedValues = null;
				if (column.hasAttribute("allowed")) {
					allowedValues = new AllowedValues();
					for (String value : column.getAttribute("allowed").split(",")) {
						allowedValues.addValue(value);
					}
				}
				tableDefinition.addColumnDefinition(new ColumnDefinition(column.getAttribute("name"),
						Boolean.parseBoolean(column.getAttribute("dynamic")), Boolean.parseBoolean(column.getAttribute("generated")), allowedValues));
			}
			dataDictionary.addTableDefinition(tableDefinition);
		}
		return dataDictionary;
	}
}
