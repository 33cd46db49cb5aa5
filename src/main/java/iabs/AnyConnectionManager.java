/*
 * Contract pairing connection setup from user name, password and instance with fetching a JDBC
 * Connection by user, password and status.
 */
package iabs;

import java.sql.Connection;

public interface AnyConnectionManager 
{
  public Connection getConnection (String userName, String password, String status) throws Exception;
  public void initConnection (String userName, String userPassword, String Instance) throws Exception;
}
