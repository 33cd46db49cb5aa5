package uz.fido_biznes.cms;

/**
 * The signed-in user of a session; iabs.User implements it.
 */
public interface User {
}
