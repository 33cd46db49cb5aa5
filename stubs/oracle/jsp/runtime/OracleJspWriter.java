/*
 * Stand-in for the page writer of Oracle's JSP container, for tests and the example: a writer of
 * this name makes GZIPOutSupport and CacheOutSupport take their Oracle path. It writes the page into
 * the response as spring-test's MockJspWriter does.
 */
package oracle.jsp.runtime;

import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockJspWriter;

public class OracleJspWriter extends MockJspWriter {
    public OracleJspWriter( HttpServletResponse response) {
        super( response);
    }
}
