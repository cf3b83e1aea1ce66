/*
 * An EditText that reads its validation rules from XML attributes, or from setters, and checks its
 * text against them when isValid is called. init takes the minimum length, required flag,
 * trimming, error display, error message and an optional built-in validator from the layout's
 * styled attributes. getValue yields the possibly trimmed text, which checkValid tests in turn for
 * emptiness, length and then the Validator. validate puts an error on the field when the check
 * fails and errors are shown.
 */
package net.zenvevik.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import net.zenvevik.core.utils.Strings;
import net.zenvevik.ui.R;
import net.zenvevik.ui.helpers.TypefaceStore;
import net.zenvevik.ui.validators.EmailValidator;
import net.zenvevik.ui.validators.Validator;

public class ExtendedEditText extends EditText {
    //region Public types
    public enum BuiltinValidator {NONE, EMAIL}
    //endregion

    //region Private members
    private boolean trimText;
    /**
     * Defaults to true in init, so a failed check marks the field unless the layout turns it off.
     */
    private boolean showError;
    private boolean required;
    private int minLength;
    private String errorMessage;
    private Validator validator;
    //endregion

    //region Initialization
    public ExtendedEditText(Context context) {
        this(context, null);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypefaceStore.setFromAttributes(this, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtendedEditText, defStyle, 0);
        minLength = a.getInt(R.styleable.ExtendedEditText_minLength, 0);
        required = a.getBoolean(R.styleable.ExtendedEditText_required, false);
        trimText = a.getBoolean(R.styleable.ExtendedEditText_trim, false);
        showError = a.getBoolean(R.styleable.ExtendedEditText_showValidationErrors, true);
        errorMessage = a.getString(R.styleable.ExtendedEditText_errorMessage);

        int builtinValidatorIndex = a.getInt(R.styleable.ExtendedEditText_validator, 0);
        // Index 0 is NONE and is skipped; any index past the enum's end is ignored rather than
        // thrown on, so only EMAIL installs a validator.
        if (builtinValidatorIndex != 0 && builtinValidatorIndex < BuiltinValidator.values().length) {
            BuiltinValidator builtinValidator = BuiltinValidator.values()[builtinValidatorIndex];
            switch (builtinValidator) {
                case EMAIL:
                    setValidator(new EmailValidator());
                    break;
            }
        }

        // The TypedArray must be recycled after every read above, including the validator lookup.
        a.recycle();
    }
    //endregion

    //region Getters and setters
    public String getValue() {
        // Whether leading and trailing spaces count is decided here, so length checks and the
        // validator both see trimmed text when trimText is set.
        String value = getText().toString();
        if (trimText) value = value.trim();
        return value;
    }

    public boolean isValid() {
        return validate();
    }

    /**
     * Shared by isValid, so each call to isValid may set an error on the view as a side effect.
     */
    private boolean validate() {
        boolean valid = checkValid();
        if (showError && !valid)
            setError(Strings.valueOrDefault(errorMessage, "Value not valid"));
        return valid;
    }

    private boolean checkValid() {
        String value = getValue();
        if (Strings.isNullOrEmpty(value))
            return !required;
        // A minLength of 0 or less turns the length check off.
        if (minLength > 0 && value.length() < minLength)
            return false;
        if (null != validator)
            return validator.isValid(value);
        return true;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public Validator getValidator() {
        return validator;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    //endregion
}
