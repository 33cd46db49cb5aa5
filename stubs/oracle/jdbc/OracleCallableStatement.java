/*
 * Stand-in for the interface of the same name in Oracle's JDBC driver (ojdbc8), for tests and the
 * example: only the array members that iabs.ChatService calls.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;

public interface OracleCallableStatement extends CallableStatement {
    void setARRAY( int parameterIndex, ARRAY array) throws SQLException;

    ARRAY getARRAY( int parameterIndex) throws SQLException;
}
