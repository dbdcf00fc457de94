/*
 * Builds a create table statement once, in the constructor, from an ordered column array, and
 * returns it through toString. Subclasses supply index statements through getIndexes.
 */
package com.velledex.common.database.tables;

public class TableDefinition {

    private final String tableName;
    private final String databaseCreationStatement;

    public TableDefinition(String tableName, ColumnDefinition[] definitions) {
        assert(tableName != null && definitions != null && definitions.length > 0);
        this.tableName = tableName;
        StringBuilder creation = new StringBuilder("create table ");
        creation.append(tableName).append("(");
        // Commas go only between entries, so columns a and b give "create table t(a ...,b ...);".
        for (int i = 0; i < definitions.length; i++) {
            creation.append(definitions[i].toString());
            if (i != definitions.length - 1) {
                creation.append(",");
            }
        }
        creation.append(");");
        this.databaseCreationStatement = creation.toString();
    }

    /**
     * The base returns null, meaning no index statements, so callers must check for null.
     */
    public String[] getIndexes() {
        return null;
    }

    public String getTableName() {
        return this.tableName;
    }

    public String toString() {
        return this.databaseCreationStatement;
    }
}
