/*
 * Builds SQL text for list and record tables, splicing the table name into each statement and
 * leaving ? placeholders for the caller to bind.
 */
package com.pelsavio.tmmssuite.antispam.db;

public class SqlStatements {

    /**
     * Always yields one row because of count(*); tbl_count is 0 when no row has the given
     * CheckNumber, and UserName and UserNumber then come back null.
     */
    public static String selectByCheckNumber(String tablename) {
        return "SELECT count(*) as tbl_count, UserName, UserNumber FROM "
                + tablename + " WHERE CheckNumber = ?;";
    }

    public static String countAllRows(String tablename) {
        return "SELECT count(*) as tbl_count FROM " + tablename + ";";
    }

    public static String dropTable(String tablename) {
        return "DROP TABLE IF EXISTS " + tablename + ";";
    }

    public static String deleteAllRows(String tablename) {
        return "DELETE FROM " + tablename + ";";
    }

    public static String deleteByUserNumber(String tablename) {
        return "DELETE FROM " + tablename + " WHERE UserNumber = ?;";
    }

    public static String deleteById(String tablename) {
        return "DELETE FROM " + tablename + " WHERE _id = ?;";
    }

    /**
     * The new values are spliced in, while the two placeholders bind the current UserName and
     * UserNumber; for example O'Neil becomes 'O''Neil', and a null value is written as the text
     * null by String.valueOf.
     */
    public static String updateUser(String tablename, String strUserName,
            String strUserNumber, String strCheckNumber) {
        // Values are placed inside single-quoted literals, so quotes are doubled
        return "UPDATE " + tablename + " SET UserName = '"
                + String.valueOf(strUserName).replace("'", "''")
                + "', UserNumber = '"
                + String.valueOf(strUserNumber).replace("'", "''")
                + "', CheckNumber = '"
                + String.valueOf(strCheckNumber).replace("'", "''")
                + "' WHERE UserName = ? AND UserNumber = ?;";
    }

    public static String updateReadFlag(String tablename, boolean avoidValueFlag) {
        // true writes '1' and false writes '0' to IsRead for the row whose _id is bound to the
        // placeholder.
        int nFlag = (avoidValueFlag == true) ? 1 : 0;
        String strFlag = String.valueOf(nFlag);

        return "UPDATE " + tablename + " SET IsRead = '" + strFlag
                + "' WHERE _id = ?;";
    }

    public static String countUnread(String tablename) {
        return "SELECT count(*) as sum from " + tablename
                + " WHERE IsRead = 0;";
    }

    public static String selectUserName(String tableName) {
        return "SELECT UserName FROM " + tableName + " WHERE CheckNumber = ?;";
    }

    public static String countRows(String tableName) {
        return "SELECT count(*) as sum from " + tableName;
    }

    public static String countRowsSimple(String tableName) {
        return "SELECT count(*) as sum from " + tableName;
    }
}
