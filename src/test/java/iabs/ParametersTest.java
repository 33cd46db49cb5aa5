/*
 * Checks that Parameters and DBParameters survive a save to file and a load back, and that
 * DBParameters hands its user name, password and URL, trimmed, to a ChatClient and to an
 * AnyConnectionManager.
 */
package iabs;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParametersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parametersRoundTripThroughFile() throws Exception {
        String fileName = new File( folder.getRoot(), "app.parameters").getPath();
        Parameters out = new Parameters();
        // Values are saved and read back as plain strings.
        out.put( "host", "bank.local");
        out.saveToFile( fileName);

        Parameters in = new Parameters( fileName);
        assertEquals( "bank.local", in.get( "host"));
        // A stored value wins over the default; the default is used only for a missing key, and
        // get without one returns null.
        assertEquals( "bank.local", in.get( "host", "other"));
        assertEquals( "default", in.get( "missing", "default"));
        assertNull( in.get( "missing"));
    }

    @Test
    public void dbParametersHandSettingsToConnectionAndManager() throws Exception {
        String fileName = new File( folder.getRoot(), "iabs.parameters").getPath();
        DBParameters out = new DBParameters();
        // Spaces around each value are saved to the file; the assertions below expect them
        // trimmed.
        out.put( "userName", " scott ");
        out.put( "userPassword", " tiger ");
        out.put( "url", " jdbc:oracle:thin:@localhost:1521:PARAMS ");
        out.saveToFile( fileName);
        DBParameters db = new DBParameters( fileName);

        // ChatClient keeps what it is given in static state, read back here through getProperties.
        db.initConnection( (AnyConnection) new ChatClient());
        String properties = ChatClient.getProperties();
        // Each key is padded to 16 characters before = and its value: userName has 8 letters and 8
        // spaces, and each line ends in \n.
        assertTrue( properties, properties.contains( "userName        = scott\n"));
        assertTrue( properties, properties.contains( "url             = jdbc:oracle:thin:@localhost:1521:PARAMS\n"));

        final String[] given = new String[ 3];
        // A manager that records its arguments instead of connecting; it returns null, which
        // db.getConnection passes back.
        AnyConnectionManager manager = new AnyConnectionManager() {
            public Connection getConnection( String userName, String password, String status) {
                given[ 0] = userName;
                given[ 1] = password;
                given[ 2] = status;
                return null;
            }
            public void initConnection( String userName, String userPassword, String Instance) {
            }
        };
        assertNull( db.getConnection( manager));
        // The URL goes in as the third argument, which this manager calls status.
        assertArrayEquals( new String[] { "scott", "tiger", "jdbc:oracle:thin:@localhost:1521:PARAMS"}, given);
    }
}
