/*
 * A concrete list type, so a plain Class reference keeps the item type.
 */
package com.beardedhen.formhatcher.server.requests.definition;

import java.util.ArrayList;

public class FormDefinitionsResponse extends ArrayList<FormDefinitionsListItem> {

    private static final long serialVersionUID = 1L;
}
