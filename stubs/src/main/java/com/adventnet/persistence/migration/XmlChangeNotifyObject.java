// Stand-in for the host framework: hands a conf file's diff to the DO-XML change listener.
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;

public class XmlChangeNotifyObject {
	private final DataObject xmlDiffDO;

	public XmlChangeNotifyObject(DataObject xmlDiffDO) {
		this.xmlDiffDO = xmlDiffDO;
	}

	public DataObject getXMLDiffDO() {
		return xmlDiffDO;
	}
}
