/*
 * Tests oraReports on an in-memory H2 database: saveReport writes the first column of a query to a
 * Cp1251 text file, and the saveZipFile methods put the same text into a zip with a single entry.
 * Before each test table rep gets three rows, one holding null, so the expected text also shows
 * how a null line is written, and the reports are pointed at a fresh temporary folder. Failures
 * come back in the returned value, not as exceptions.
 */
package iabs;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OraReportsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Connection conn;
    /**
     * A new instance per test, as JUnit makes a new test object for each method.
     */
    private oraReports reports = new oraReports();
    private static final String QUERY = "select line from rep order by id";
    /**
     * Rows in id order, with the null line written as an empty line; every line ends in \r\n
     * whatever the platform.
     */
    private static final String EXPECTED = "Счёт 1\r\n\r\nСчёт 2\r\n";

    @Before
    public void setUp() throws Exception {
        // A nameless in-memory H2 URL opens a private database that disappears when tearDown
        // closes this connection.
        conn = DriverManager.getConnection( "jdbc:h2:mem:");
        Statement st = conn.createStatement();
        st.execute( "create table rep( id int, line varchar(40))");
        st.execute( "insert into rep values( 1, 'Счёт 1'), ( 2, null), ( 3, 'Счёт 2')");
        st.close();
        // A directory path with a trailing separator, to which oraReports adds each file name.
        reports.setFileURL( folder.getRoot().getPath() + File.separator);
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
    }

    private String read( InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[ 1024];
        // Reads until -1; on a ZipInputStream that is the end of the current entry, not of the
        // whole zip.
        for( int n; (n = in.read( b)) > 0; ) buf.write( b, 0, n);
        // Cp1251 is the charset the reports are expected to write.
        return new String( buf.toByteArray(), "Cp1251");
    }

    /** the zip holds exactly one entry, entryName, and returns its text */
    private String readZip( String name, String entryName) throws Exception {
        ZipInputStream zip = new ZipInputStream( new FileInputStream( new File( folder.getRoot(), name)));
        try {
            ZipEntry entry = zip.getNextEntry();
            assertEquals( entryName, entry.getName());
            String text = read( zip);
            // No second entry may follow.
            assertNull( zip.getNextEntry());
            return text;
        } finally {
            zip.close();
        }
    }

    @Test
    public void saveReportWritesFirstColumnInCp1251() throws Exception {
        Object[] res = reports.saveReport( QUERY, "rep.txt", conn);
        // res[0] is the text null when nothing failed, and res[1] the number of lines written, 3
        // counting the null line.
        assertArrayEquals( new Object[] { "null", 3}, res);
        assertEquals( EXPECTED, new String( Files.readAllBytes( new File( folder.getRoot(), "rep.txt").toPath()), "Cp1251"));
    }

    @Test
    public void saveReportReturnsErrorOfBadQuery() {
        Object[] res = reports.saveReport( "select nothing from nowhere", "bad.txt", conn);
        // On failure res[0] holds the error with a fixed prefix and res[1] stays 0; the message is
        // passed to assertTrue so a mismatch shows it.
        assertTrue( (String) res[ 0], ((String) res[ 0]).startsWith( "Ошибка при формировании файла: "));
        assertEquals( 0, res[ 1]);
    }

    @Test
    public void saveZipFileWritesResultSetIntoZip() throws Exception {
        Statement st = conn.createStatement();
        // A null result means success; without an extension the entry is report.txt, with csv it
        // is report.csv, and the file name gets .zip added.
        assertNull( reports.saveZipFile( QUERY, "z1", st.executeQuery( QUERY)));
        assertNull( reports.saveZipFile( QUERY, "z2", "csv", st.executeQuery( QUERY)));
        st.close();
        assertEquals( EXPECTED, readZip( "z1.zip", "report.txt"));
        assertEquals( EXPECTED, readZip( "z2.zip", "report.csv"));
    }

    @Test
    public void saveZipFileFromDiskZipsTextFile() throws Exception {
        FileOutputStream out = new FileOutputStream( new File( folder.getRoot(), "disk.txt"));
        out.write( EXPECTED.getBytes( "Cp1251"));
        out.close();
        // Zips disk.txt into disk.zip as entry report.txt; a missing source file gives a non-null
        // result instead of an exception.
        assertNull( reports.saveZipFileFromDisk( "disk"));
        assertEquals( EXPECTED, readZip( "disk.zip", "report.txt"));
        assertNotNull( reports.saveZipFileFromDisk( "absent"));
    }
}
