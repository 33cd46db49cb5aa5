/*
 * Tests User through its public methods. After lockParameters, setters such as those for the user
 * code and filial name throw, while the language index can still change. Session values act like a
 * map whose put and remove return the previous value. The header-bank flag follows whether the
 * filial and header codes match.
 */
package iabs;

import static org.junit.Assert.*;

import org.junit.Test;

public class UserTest {
    /**
     * Every field is fixed except the filial and header codes, which the header-bank test varies.
     */
    private User newUser( String filialCode, String headerCode) {
        return new User( "17", "Ivanov", "01", "Local", filialCode, "Filial",
            headerCode, "Header", "rc", "Rank", "01.12.2026", 0);
    }

    @Test
    public void lockedParametersRefuseChangesButLanguage() {
        User user = newUser( "00450", "00450");
        // The name is set before locking, so the final assertion shows that earlier changes
        // survive the lock.
        user.setUserName( "Petrov");
        user.lockParameters();
        try {
            user.setUserCode( "18");
            fail( "a locked user code changed");
        } catch( RuntimeException expected) {
        }
        try {
            user.setFilialName( "Other");
            fail( "a locked filial name changed");
        } catch( RuntimeException expected) {
        }
        user.setLanguageIndex( 2);
        assertEquals( 2, user.getLanguageIndex());
        assertEquals( "17", user.getUserCode());
        assertEquals( "Petrov", user.getUserName());
    }

    @Test
    public void sessionValues() {
        User user = newUser( "00450", "00450");
        // A new key has no previous value, so putValue returns null.
        assertNull( user.putValue( "k", "v1"));
        assertEquals( "v1", user.putValue( "k", "v2"));
        assertTrue( user.hasValue( "k"));
        assertEquals( "v2", user.getValue( "k"));
        assertEquals( "v2", user.removeValue( "k"));
        assertFalse( user.hasValue( "k"));
    }

    @Test
    public void headerBankAndContextPath() {
        assertTrue( newUser( "00450", "00450").isHeaderBank());
        User user = newUser( "00451", "00450");
        assertFalse( user.isHeaderBank());
        // A fresh user's context path is empty rather than null.
        assertEquals( "", user.getContextPath());
        user.setContextPath( "/ibs");
        assertEquals( "/ibs", user.getContextPath());
    }
}
