/*
 * Stand-in for Oracle's JDBC driver (ojdbc8) and the Oracle server behind it, for tests and the
 * example: a jdbc:oracle: URL opens H2's in-memory database named after the URL's last part, kept
 * while the JVM runs (see OracleConnection).
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
    public Connection connect( String url, Properties info) throws SQLException {
        if( !acceptsURL( url)) return null;
        // Opens H2, not Oracle: a URL ending :1521/db names database db.
        String name = url.substring( Math.max( url.lastIndexOf( ':'), url.lastIndexOf( '/')) + 1);
        return new OracleConnection( "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", info);
    }

    public boolean acceptsURL( String url) {
        return url != null && url.startsWith( "jdbc:oracle:");
    }

    public DriverPropertyInfo[] getPropertyInfo( String url, Properties info) {
        return new DriverPropertyInfo[ 0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
