/*
 * Stand-in for Oracle's SQL array type of its JDBC driver (ojdbc8), for tests and the example: it
 * holds the Java array it was made from.
 */
package oracle.sql;

import java.sql.Connection;

public class ARRAY {
    private final Object array;

    /**
     * Descriptor and connection are ignored; Oracle's ARRAY converts elements by its descriptor.
     */
    public ARRAY( ArrayDescriptor descriptor, Connection connection, Object array) {
        this.array = array;
    }

    public Object getArray() {
        return array;
    }
}
