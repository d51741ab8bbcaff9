/*
 * Holds a SQL string and its bound argument values as two public fields.
 */
package com.minelix.bitacora.db;

import java.util.List;

public class SqlQuery {
    public String query;
    public List<String> args;

    public SqlQuery() {
    }

    public SqlQuery(String query, List<String> args) {
        this.query = query;
        this.args = args;
    }
}
