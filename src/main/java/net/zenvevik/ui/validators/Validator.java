/*
 * A single check on a string that answers whether the value is acceptable.
 */
package net.zenvevik.ui.validators;

public interface Validator {

    boolean isValid(String value);
}
