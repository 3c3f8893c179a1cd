/*
 * Holds the tables that one full-text index fill reads: a primary table with its id column, plus
 * an ordered list of tables left-joined to it. join returns the group itself so calls can be
 * chained, and getJoin turns the joined tables into SQL join text.
 */
package com.belvarex.mobile.util;

import java.util.LinkedList;
import java.util.List;

/**
 * Full text search table def group.
 */
public class FTSGroup {
	private TableDef primaryTable;
	/**
	 * Stays null until the first join call, so a group with no joins produces an empty join
	 * string.
	 */
	private List<TableDef> joinedTableList;

	public FTSGroup(String primaryTablename, String primaryIdColumn) {
		primaryTable = new TableDef(primaryTablename, primaryIdColumn);
	}

	public FTSGroup join(String tablename, String idColumn) {
		if (joinedTableList == null) {
			joinedTableList = new LinkedList<TableDef>();
		}
		joinedTableList.add(new TableDef(tablename, idColumn));
		return this;
	}

	public String getJoin(String primaryTablename) {
		return getFrom(primaryTablename, false);
	}

	private String getFrom(String primaryTablename, boolean includeTable) {
		StringBuilder sb = new StringBuilder();
		if (includeTable) {
			sb.append(primaryTablename);
		}
		if (joinedTableList != null) {
			for (TableDef tableDef : joinedTableList) {
				// Both sides of the join use the same column name, so the aliased primary table
				// must have that column too; e.g. alias "t" with ("food_manufacturer",
				// "manufacturer_id") gives " left join food_manufacturer on t.manufacturer_id =
				// food_manufacturer.manufacturer_id".
				sb.append(" left join ").append(tableDef.name)
						.append(" on ").append(primaryTablename)
						.append(".").append(tableDef.idColumn).append(" = ")
						.append(tableDef.name).append(".").append(tableDef.idColumn);
			}
		}
		return sb.toString();
	}

	public String getPrimaryTablename() {
		return primaryTable.name;
	}

	public String getPrimaryIdColumn() {
		return primaryTable.idColumn;
	}

	private static class TableDef {
		String name;
		String idColumn;

		public TableDef(String name, String idColumn) {
			this.name = name;
			this.idColumn = idColumn;
		}
	}

}
