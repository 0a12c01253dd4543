/*
 * Package-private checked exception that carries nothing but a message.
 */
package velrerix.hotline;

class InvalidRealmException extends Exception {
    InvalidRealmException(String s) {
        super(s);
    }
}
