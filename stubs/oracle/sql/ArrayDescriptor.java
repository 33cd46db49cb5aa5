/*
 * Stand-in for Oracle's array type descriptor of its JDBC driver (ojdbc8), for tests and the
 * example: the stand-in server's arrays are plain String arrays, so it describes nothing more.
 */
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor {
    /**
     * Ignores both arguments; Oracle's looks up the type and fails on unknown names.
     */
    public static ArrayDescriptor createDescriptor( String typeName, Connection connection) {
        return new ArrayDescriptor();
    }
}
