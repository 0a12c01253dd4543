/*
 * Declares an empty class with no fields or methods.
 */
package velrerix.utils;

public class Notifier {
}
