package net.zenvevik.ui.validators;

import java.util.regex.Pattern;

public class EmailValidator implements Validator {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

    @Override
    public boolean isValid(String value) {
        return EMAIL.matcher(value).matches();
    }
}
