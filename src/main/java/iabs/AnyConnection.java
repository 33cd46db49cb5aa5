/*
 * Contract for handing a user name, password and instance string to an implementer.
 */
package iabs;

public interface AnyConnection {
public void initConnection (String userName, String userPassword, String Instance) throws Exception;
}
