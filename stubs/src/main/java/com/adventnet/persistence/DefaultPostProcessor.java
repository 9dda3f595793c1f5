// Stand-in for the host framework: installs or reverts the patch of UpdateManagerUtil through the configured listeners and handlers.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DefaultDDChangeListener;
import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.zoho.migration.TableLevelConfigurationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DefaultPostProcessor {
	protected String ddXMLDefaultListener = DefaultDDChangeListener.class.getName();
	protected String doXMLDefaultListener = DefaultDOXMLChangeListener.class.getName();
	private DDChangeListener.MigrationType migrationType;

	protected Map<String, String> getTableLevelConfigurationHandlerMap() {
		return new HashMap<>();
	}

	public void installPatch(Properties prop) throws Exception {
		applyPatch(true, DDChangeListener.MigrationType.INSTALL);
	}

	public void revertPatch(Properties prop) throws Exception {
		applyPatch(false, UpdateManagerUtil.installFailed ? DDChangeListener.MigrationType.INSTALL_FAILURE : DDChangeListener.MigrationType.UNINSTALL);
	}

	private void applyPatch(boolean install, DDChangeListener.MigrationType type) throws Exception {
		UpdateManagerUtil.install = install;
		migrationType = type;
		updateDDs();
		updateDOXmls();
	}

	/** Each DD change is made only when the listener's pre-invoke hook allows it. */
	public void updateDDs() throws Exception {
		DefaultDDChangeListener listener = (DefaultDDChangeListener) newInstance(ddXMLDefaultListener);
		listener.setMigrationType(migrationType);
		for (Object[] change : UpdateManagerUtil.DD_CHANGES) {
			if (change[0].equals("alter")) {
				if (listener.preInvokeForAlterTable((AlterTableQuery) change[1])) {
					DataAccess.alterTable((AlterTableQuery) change[1]);
				}
			} else if (change[0].equals("create")) {
				if (listener.preInvokeForCreateTable((TableDefinition) change[1])) {
					DataAccess.createTable(null, (TableDefinition) change[1]);
				}
			} else if (listener.preInvokeForDropTable((TableDefinition) change[1])) {
				DataAccess.dropTable(((TableDefinition) change[1]).getTableName());
				listener.postInvokeForDropTable((TableDefinition) change[1]);
			}
		}
	}

	/** For each conf-file diff: the listener, then the handlers over the actions as they stood before them, then the diff is applied. */
	public void updateDOXmls() throws Exception {
		DefaultDOXMLChangeListener listener = (DefaultDOXMLChangeListener) newInstance(doXMLDefaultListener);
		Map<String, String> handlers = getTableLevelConfigurationHandlerMap();
		for (Map.Entry<String, WritableDataObject> confFile : UpdateManagerUtil.CONF_FILE_DIFFS.entrySet()) {
			WritableDataObject diff = confFile.getValue();
			if (!listener.preInvoke(confFile.getKey(), new XmlChangeNotifyObject(diff))) {
				continue;
			}
			List<Object[]> handled = new ArrayList<>();
			for (String operation : new String[] {"insert", "update", "delete"}) {
				for (Map.Entry<String, List<ActionInfo>> tableActions : diff.getActionsFor(operation).entrySet()) {
					String handlerClass = handlers.get(tableActions.getKey());
					for (ActionInfo action : tableActions.getValue()) {
						if (handlerClass != null) {
							handled.add(new Object[] {operation, handlerClass, action.getValue()});
						}
					}
				}
			}
			for (Object[] action : handled) {
				TableLevelConfigurationHandler handler = (TableLevelConfigurationHandler) newInstance((String) action[1]);
				if (action[0].equals("insert")) {
					handler.handleForInsert((Row) action[2], diff);
				} else if (action[0].equals("update")) {
					handler.handleForUpdate((Row) action[2], diff);
				} else {
					handler.handleForDelete((Row) action[2], diff);
				}
			}
			DataAccess.update(diff);
		}
	}

	private static Object newInstance(String className) throws ReflectiveOperationException {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
