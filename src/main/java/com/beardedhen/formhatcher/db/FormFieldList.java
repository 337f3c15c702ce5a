/*
 * Keeps a form's field values in memory in an insertion-ordered map keyed by field name, so adding
 * a name again replaces the earlier field but keeps its first position. Fields come in one at a
 * time, in bulk, as copies from another list, or by walking a view tree in refreshVisibility,
 * which collects values from component views inside visible groups. The list also remembers the
 * last field added from an auto-incrementing TextField.
 */
package com.beardedhen.formhatcher.db;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.PhotoGallery;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.view.FieldCollectionView;
import com.beardedhen.formhatcher.view.FormComponentView;
import com.formsonmobile.lite.custom.R;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class FormFieldList implements Serializable {
    protected static final long serialVersionUID = 6867117263344549539L;

    /**
     * Holds the last field added through the component-based addField whose TextField has
     * auto-increment on; neither clearFields method resets it.
     */
    @SuppressWarnings("NonSerializableFieldInSerializableClass")
    private FormField autoIncrementField = null;
    private LinkedHashMap<String, FormField> fieldsListMap = new LinkedHashMap<String, FormField>();

    /**
     * Removes one tab's fields, found by the name prefix "<tabId>-". For tab "t2" it removes
     * "t2-name" but not "t20-name". Removal goes through the iterator because removing through the
     * map during iteration would throw ConcurrentModificationException.
     */
    public void clearFields(FormTab tab) {
        String startPattern = tab.getTabId() + "-";
        Iterator<FormField> iterator = fieldsListMap.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getFieldName().startsWith(startPattern)) {
                iterator.remove();
            }
        }
    }

    /**
     * Swaps in a new map instead of emptying the old one, so a map obtained earlier from
     * getFields() keeps its contents.
     */
    public void clearFields() {
        fieldsListMap = new LinkedHashMap<String, FormField>();
    }

    /**
     * Returns the live map, so any change the caller makes also changes this list.
     */
    public LinkedHashMap<String, FormField> getFields() {
        return fieldsListMap;
    }

    /**
     * Adds copies of the other list's fields as new FormField objects that carry only name and
     * value. Entries with the same names are overwritten and all other entries are kept. A null
     * argument does nothing.
     */
    public void deepCopyFormFields(FormFieldList other) {
        if (other != null) {
            String key;
            String value;

            for (FormField field : other.fieldsListMap.values()) {
                key = field.getFieldName() != null ? new String(field.getFieldName()) : null;
                value = field.getFieldValue() != null ? new String(field.getFieldValue()) : null;

                fieldsListMap.put(key, new FormField(key, value));
            }
        }
    }

    /**
     * Logs and drops null fields and fields with empty names; any other field is stored under its
     * name, replacing a field of the same name.
     */
    public void addField(FormField field) {
        if (field == null) {
            Log.e("FormsOnMobile", "Null field!");
        } else if (TextUtils.isEmpty(field.getFieldName())) {
            Log.e("FormsOnMobile", "Empty field being added to instance");
        } else {
            if (fieldsListMap == null) {
                fieldsListMap = new LinkedHashMap<String, FormField>(1);
            }
            fieldsListMap.put(field.getFieldName(), field);
        }
    }

    public void addFields(Collection<FormField> field) {
        for (FormField formField : field) {
            addField(formField);
        }
    }

    /**
     * Builds the FormField from the component, the value field and the list and gallery indexes,
     * then stores it through addField. It records the field as the auto-increment field when the
     * component is an auto-incrementing TextField.
     */
    public void addField(ComponentValueField field, FormComponent component, Long listIndex, Integer galleryIndex) {
        FormField formField = new FormField(component, field, listIndex, galleryIndex);
        addField(formField);
        if (component instanceof TextField &&
                ((TextField) component).getAutoIncrement()) {
            autoIncrementField = formField;
        }
    }

    /**
     * Gives null when there is no map, no field of that name, or a field whose value is null.
     */
    public String getFieldValue(String dataFieldName) {
        String value = null;
        if (fieldsListMap != null) {
            FormField field = fieldsListMap.get(dataFieldName);
            if (field != null) {
                value = field.getFieldValue();
            }
        }

        return value;
    }

    public boolean containsField(String name) {
        return fieldsListMap.get(name) != null;
    }

    /**
     * Returns the live values view of the map, or null when there is no map.
     */
    protected Collection<FormField> getFieldsListValues() {
        return fieldsListMap == null ? null : fieldsListMap.values();
    }

    protected boolean isInFieldList(String dataFieldName) {
        return fieldsListMap == null ? false : fieldsListMap.containsKey(dataFieldName);
    }

    public FormField getAutoIncrementField() {
        return autoIncrementField;
    }

    /**
     * Writes "key = value, " for each entry in insertion order, including a trailing separator, so
     * fields a=1 and b=2 give "a = 1, b = 2, ".
     */
    public String toString() {
        String result = "";

        if (fieldsListMap != null) {
            StringBuilder stringBuilder = new StringBuilder();
            FormField field;
            for (String key : fieldsListMap.keySet()) {
                field = fieldsListMap.get(key);
                stringBuilder.append(key).append(" = ").append(field != null ? field.getFieldValue() : "null").append(", ");
            }
            result = stringBuilder.toString();
        }


        return result;
    }

    /**
     * Walks the view tree and adds the current value fields of each FormComponentView it meets,
     * without clearing fields added earlier. A nested group is entered only when it is VISIBLE, so
     * values inside hidden groups are not collected. Component views sitting directly in a group
     * that is visited are read whatever their own visibility. A FieldCollectionView is asked to
     * update its visibility against this list before its visibility is checked.
     */
    public void refreshVisibility(ViewGroup viewGroup) {
        View child;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            child = viewGroup.getChildAt(i);
            if (child instanceof FormComponentView) {
                FormComponentView formComponentView = (FormComponentView) child;
                List<ComponentValueField> componentValueFields = formComponentView.getValueFields(false);

                if (componentValueFields != null) {
                    FormComponent component = formComponentView.getComponent();

                    // Photo gallery is special
                    Integer galleryIndex = component instanceof PhotoGallery ? 0 : null;
                    for (ComponentValueField field : componentValueFields) {
                        // Don't add empty fields
                        if (!TextUtils.isEmpty(field.getFieldName()) && field.getFieldValue() != null) {
                            // Takes the list index from the view's ListIndex tag, which is null
                            // when the tag is unset.
                            addField(field, component, (Long) formComponentView.getTag(R.id.ListIndex), galleryIndex);
                            if (galleryIndex != null) ++galleryIndex;
                        }
                    }
                }
            } else if (child instanceof ViewGroup) {
                if (child instanceof FieldCollectionView) {
                    ((FieldCollectionView) child).updateVisibility(this, null);
                }

                if (child.getVisibility() == View.VISIBLE) {
                    refreshVisibility((ViewGroup) child);
                }
            }
        }
    }
}
