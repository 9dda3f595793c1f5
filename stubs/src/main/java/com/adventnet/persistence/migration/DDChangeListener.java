// Stand-in for the host framework: hooks around the DD changes of a patch.
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

public interface DDChangeListener {
	enum MigrationType {
		INSTALL, INSTALL_FAILURE, UNINSTALL
	}

	boolean preInvokeForDropTable(TableDefinition tableDefinition) throws Exception;

	void postInvokeForDropTable(TableDefinition tableDefinition) throws Exception;

	boolean preInvokeForCreateTable(TableDefinition tableDefinition) throws Exception;

	boolean preInvokeForAlterTable(AlterTableQuery query) throws Exception;
}
