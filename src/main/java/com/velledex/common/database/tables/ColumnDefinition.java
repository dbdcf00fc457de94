/*
 * Holds one column of a table schema as a name, an SQL type and optional constraint text, and
 * renders it as the fragment that a table's create statement joins together. The enum supplies the
 * SQL keyword for each type. Construction throws IllegalStateException for a null name or type,
 * but it accepts a null constraint.
 */
package com.velledex.common.database.tables;

public class ColumnDefinition {

    public enum DataType {
        INTEGER("integer"),
        TEXT("text"),
        REAL("real"),
        FOREIGN_KEY("foreign key");

        private final String type;

        DataType(String type) {
            this.type = type;
        }

        public String getType() {
            return this.type;
        }
    }

    private final String name;
    private final DataType type;
    private final String other;

    public ColumnDefinition(String name, DataType type, String other) {
        validate(name, type, other);
        this.name = name;
        this.type = type;
        this.other = other;
    }

    private static void validate(String name, DataType type, String other) {
        if (name == null || type == null) {
            throw new IllegalStateException("Invalid null value, name=" + name + " type=" + type);
        }
    }

    public String getName() {
        return this.name;
    }

    public String getOther() {
        return this.other;
    }

    public DataType getType() {
        return this.type;
    }

    /**
     * For example, ("domain", TEXT, "not null") gives "domain text not null"; a null constraint
     * leaves a trailing space after the type.
     */
    public String toString() {
        return this.name + " " + this.type.getType() + " " + (this.other == null ? "" : this.other);
    }
}
