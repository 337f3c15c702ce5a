/*
 * Callback an activity can implement to hear when a radio choice changes.
 */
package com.beardedhen.formhatcher.view;

public interface ChoiceChangeListener {
    void onChoiceChanged();
}
