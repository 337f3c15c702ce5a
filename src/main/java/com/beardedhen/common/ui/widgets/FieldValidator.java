package com.beardedhen.common.ui.widgets;

/**
 * A form input that can check its own value and take the focus, e.g. to show the user the first
 * field that failed.
 */
public interface FieldValidator {

    /**
     * Returns true when the current value is acceptable; an invalid field shows its own error.
     */
    boolean validate();

    /**
     * Moves the focus to the field; returns whether it took the focus.
     */
    boolean focusField();
}
