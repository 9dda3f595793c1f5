// Stand-in for the host framework: the DD change listener that lets every change through.
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

public class DefaultDDChangeListener implements DDChangeListener {
	private MigrationType migrationType;

	public MigrationType getMigrationType() {
		return migrationType;
	}

	public void setMigrationType(MigrationType migrationType) {
		this.migrationType = migrationType;
	}

	@Override
	public boolean preInvokeForDropTable(TableDefinition tableDefinition) throws Exception {
		return true;
	}

	@Override
	public void postInvokeForDropTable(TableDefinition tableDefinition) throws Exception {
	}

	@Override
	public boolean preInvokeForCreateTable(TableDefinition tableDefinition) throws Exception {
		return true;
	}

	@Override
	public boolean preInvokeForAlterTable(AlterTableQuery query) throws Exception {
		return true;
	}
}
