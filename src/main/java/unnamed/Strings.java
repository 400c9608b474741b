/*
 * Appends the element's string form to the prefix; a null element appends "null".
 */
package unnamed;

public abstract class Strings {
    public static String concat(String prefix, Object element) {
        return new StringBuilder(prefix).append(element).toString();
    }
}
