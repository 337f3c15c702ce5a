/*
 * Walks a form's components as a builder and indexes each one by its full field component id, so a
 * component can be found by its data field name. The first component with a given id is kept.
 * Later components with the same id are recorded as duplicates and do not replace it.
 */
package com.beardedhen.formhatcher.form;

import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.form.builder.BaseFormDefinitionBuilder;
import com.beardedhen.formhatcher.form.component.FormComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldNameBuilder
    extends BaseFormDefinitionBuilder {

    private Map<String, FormComponent> formFieldToComponentMap;
    private List<String> duplicatedFieldNames;

    public Map<String, FormComponent> getFormFieldToComponentMap() {
        return formFieldToComponentMap;
    }

    public List<String> getDuplicatedFieldNames() { return duplicatedFieldNames; }

    @Override
    protected void preBuildForm() {
        // Created only when null, so the map keeps its entries if the same builder runs again;
        // buildComponent depends on it existing.
        if (formFieldToComponentMap == null) {
            formFieldToComponentMap = new HashMap<String, FormComponent>();
        }
    }

    @Override
    protected void postBuildForm() {
    }

    @Override
    protected void buildComponent(FormComponent nextComponent) {
        String fieldId = nextComponent.getFullFieldComponentId();
        // Components with no id are not indexed.
        if (!TextUtils.isEmpty(fieldId)) {
            if (formFieldToComponentMap.containsKey(fieldId)) {
                if (duplicatedFieldNames == null) {
                    duplicatedFieldNames = new ArrayList<String>();
                }
                // Each repeat is added, so an id used three times appears twice; the list stays
                // null if no id repeats.
                duplicatedFieldNames.add(fieldId);
                Log.d("FormsOnMobile", "*******  Duplicate: "+fieldId);
            } else {
                formFieldToComponentMap.put(fieldId, nextComponent);
            }
        }
    }
}
