/*
 * Stands for a table-level foreign key clause rather than an ordinary column. It hands FOREIGN_KEY
 * and a null constraint to the parent, then throws IllegalStateException unless the local column,
 * the referenced table and the referenced column are all non-null.
 */
package com.velledex.common.database.tables;

public class ForeignKeyDefinition extends ColumnDefinition {

    private final String foreignTable;
    private final String foreignColumn;

    public ForeignKeyDefinition(String name, String foreignTable, String foreignColumn) {
        super(name, DataType.FOREIGN_KEY, null);
        validate(name, foreignTable, foreignColumn);
        this.foreignTable = foreignTable;
        this.foreignColumn = foreignColumn;
    }

    private void validate(String name, String foreignTable, String foreignColumn) {
        if (name == null || foreignTable == null || foreignColumn == null) {
            throw new IllegalStateException("Invalid null value, name=" + name + " foreignTable=" + foreignTable + " foreignColumn=" + foreignColumn);
        }
        if (getType() != DataType.FOREIGN_KEY) {
            throw new IllegalStateException("Invalid data type, type=" + getType().getType());
        }
    }

    public String getForeignColumn() {
        return this.foreignColumn;
    }

    public String getForeignTable() {
        return this.foreignTable;
    }

    /**
     * Replaces the parent's format: ("hash_id", "response_hash", "_id") gives "foreign
     * key(hash_id) references response_hash(_id)". The local column itself is declared by its own
     * ColumnDefinition entry.
     */
    public String toString() {
        return getType().getType() + "(" + getName() + ") references " + this.foreignTable + "(" + this.foreignColumn + ")";
    }
}
