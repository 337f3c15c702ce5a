/*
 * Maps a component's value alignment to an Android Gravity constant for text fields. right and
 * center map to their gravity, while null or any other value yields LEFT.
 */
package com.beardedhen.formhatcher.view;

import com.beardedhen.formhatcher.form.component.FormComponent;

/**
 * alignment utils for {@link TextFieldView}
 */

public class TextAlignments {


    public static int toGravity(FormComponent.TextAlignmentType align) {
        int retVal = android.view.Gravity.LEFT;

        if (align != null) {
            switch (align) {
                case right:
                    retVal = android.view.Gravity.RIGHT;
                    break;
                case center:
                    retVal = android.view.Gravity.CENTER;
                    break;
            }

        }

        return retVal;
    }
}
