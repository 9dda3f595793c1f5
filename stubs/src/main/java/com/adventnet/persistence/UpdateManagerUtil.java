// Stand-in for the host framework: the patch being applied, which the example or a test hands in.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateManagerUtil {
	/** The folder holding the previous version's conf/ClientFramework/data-dictionary.xml and conf/ClientComponents/tabledd.xml. */
	public static String backUpDir;
	/** A revert undoes an install that failed (migration type INSTALL_FAILURE), not a finished one (UNINSTALL). */
	public static boolean installFailed;
	/** DD changes in order: {"drop" or "create", TableDefinition} or {"alter", AlterTableQuery}. */
	public static final List<Object[]> DD_CHANGES = new ArrayList<>();
	/** Conf-file diffs by file name, in the order they are applied. */
	public static final Map<String, WritableDataObject> CONF_FILE_DIFFS = new LinkedHashMap<>();
	static boolean install;

	public static boolean isInstall() {
		return install;
	}

	public static String getBackUpDir() {
		return backUpDir;
	}
}
