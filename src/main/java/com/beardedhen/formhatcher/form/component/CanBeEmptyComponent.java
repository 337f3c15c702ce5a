/*
 * Declares a single check through which a component reports whether it may be empty.
 */
package com.beardedhen.formhatcher.form.component;

public interface CanBeEmptyComponent
{
    public boolean canBeEmptyComponent();
}
