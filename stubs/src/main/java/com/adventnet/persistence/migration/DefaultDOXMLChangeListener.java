// Stand-in for the host framework: the conf-file diff listener that lets every diff through.
package com.adventnet.persistence.migration;

public class DefaultDOXMLChangeListener {
	public boolean preInvoke(String fileName, XmlChangeNotifyObject xmlChangeNotifyObject) throws Exception {
		return true;
	}
}
