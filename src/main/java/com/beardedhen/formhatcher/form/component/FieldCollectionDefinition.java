package com.beardedhen.formhatcher.form.component;

import android.text.TextUtils;

import com.beardedhen.formhatcher.form.FormRowField;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.attributes.VisibilityRule;
import com.beardedhen.formhatcher.form.listing.ListingField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * <p>
 * Shared model base class for any top level row container components.
 */
public abstract class FieldCollectionDefinition extends RowComponent implements Serializable
{
    private static final long serialVersionUID = 1L;

    @ElementList(required = false, inline = true)
    private List<CheckBoxField> checkBoxFields;

    @ElementList(required = false, inline = true)
    private List<Divider> dividers;

    @ElementList(required = false, inline = true)
    private List<Dropdown> dropdowns;

    @ElementList(required = false, inline = true)
    private List<Heading> headings;

    @ElementList(required = false, inline = true)
    private List<FreeText> texts;

    @ElementList(required = false, inline = true)
    private List<TextField> textFields;

    @ElementList(required = false, inline = true)
    private List<ListingField> textLabels;

    @ElementList(required = false, inline = true)
    private List<PhotoCapture> photoCaptures;

    @ElementList(required = false, inline = true)
    private List<SketchPad> sketches;

	@ElementList(required = false, inline = true)
	private List<PhotoGallery> photoGalleries;

    @ElementList(required = false, inline = true)
    private List<DateTimeField> dateTimeFields;

    @ElementList(required = false, inline = true)
    private List<SignaturePanel> signaturePanels;

    @ElementList(required = false, inline = true)
    private List<RatingBar> ratingBars;

    @ElementList(required = false, inline = true)
    private List<RadioGroup> radioGroups;

    @ElementList(required = false, inline = true)
    private List<CheckBoxMultiField> checkBoxMultiFields;

    @ElementList(required = false, inline = true)
    private List<AggregateField> aggregateFields;

    @Attribute(required = false)
    private Integer paddingTop = null;

    @Attribute(required = false)
    private Integer paddingBottom = null;

    @Attribute(required = false)
    private String hide = null;
    
    private VisibilityRule hideRule = null;

    @Attribute(required = false)
    private Boolean hideAfterCreation = null;

    @Attribute(required = false)
    private Integer defaultRowCount = null;

    /**
     * Built lazily from the typed XML lists by getComponents and cached; once set, later changes
     * to the typed lists are not reflected.
     */
    private List<RowComponent> components;

    public FieldCollectionDefinition()
    {
    }

    /**
     * Builds a per-row copy of the model: padding is shared, the hide rule has its placeholders
     * substituted for this row, and each component is deep-copied through the factory.
     */
    public FieldCollectionDefinition(final int id, final FormTab formTab, final FieldCollectionDefinition modelFieldCollection,
            final FormRowFieldRow fieldListRow)
    {
        super(id);

        this.paddingTop = modelFieldCollection.paddingTop;
        this.paddingBottom = modelFieldCollection.paddingBottom;
        this.containingTab = formTab;

        // Build a version of the hide rule with hash values replaced by the field or field prefix. Used to get the views and test visibility.
        final String hidePrefix = "##";
        if (!TextUtils.isEmpty(modelFieldCollection.hide))
        {
            final String prefix = fieldListRow.getPrefix();
            // "##" is replaced by the row prefix first, so the single "#" checks below also see
            // any text left by that step.
            hide = modelFieldCollection.hide.replace(hidePrefix, prefix);
            
            // Skip replacement if no replacement of the field name is required.
            if (modelFieldCollection.hide.contains("#"))
            {
                // Only the first field whose "#name" occurs is substituted, and the replacement
                // works on the string that already has the "##" prefix substitution made above.
                for (FormRowField field : fieldListRow.getFields())
                {
                    final String fieldName = "#" + field.getName();
                    if (hide.contains(fieldName))
                    {
                        hide = hide.replace(fieldName, field.getValue());
                        break;
                    }
                }
            }
        }

        // Force hide rule to null, it is rebuilt upon request from the parsed string.
        hideRule = null;

        // Duplicate components from the model
        final List<RowComponent> componentsSource = modelFieldCollection.getComponents();
        // With no model components the copy keeps components null, so getComponents will rebuild
        // it from this instance's typed lists.
        if (componentsSource != null)
        {
            components = new ArrayList<RowComponent>(componentsSource.size());
            
            for (final RowComponent modelComponent : componentsSource)
            {
                final RowComponent component = ComponentFactory.copyComponent(modelComponent, fieldListRow);
                components.add(component);
            }
        }
    }

    public abstract List<ColumnDefinition> getColumns();

    public List<RowComponent> getComponents()
    {
        if (components == null)
        {
            components = new ArrayList<RowComponent>();

            // Add component types to unordered row components collection
            if (checkBoxFields != null)
            {
                components.addAll(checkBoxFields);
            }
            if (dividers != null)
            {
                components.addAll(dividers);
            }

            if (dropdowns != null)
            {
                components.addAll(dropdowns);
            }

            if (headings != null)
            {
                components.addAll(headings);
            }

            if (texts != null)
            {
                components.addAll(texts);
            }

            if (photoCaptures != null)
            {
                components.addAll(photoCaptures);
            }

	        if (photoGalleries != null)
	        {
		        components.addAll(photoGalleries);
	        }

            if (radioGroups != null)
            {
                components.addAll(radioGroups);
            }

            if (sketches != null)
            {
                components.addAll(sketches);
            }

            if (textFields != null)
            {
                components.addAll(textFields);
            }

            if (dateTimeFields != null)
            {
                components.addAll(dateTimeFields);
            }

            if (signaturePanels != null)
            {
                components.addAll(signaturePanels);
            }

            if (ratingBars != null)
            {
                components.addAll(ratingBars);
            }
            
            if (checkBoxMultiFields != null)
            {
                components.addAll(checkBoxMultiFields);
            }
            
            if (aggregateFields != null)
            {
                components.addAll(aggregateFields);
            }

            // Columns are added as components themselves, and each column's own component list is
            // built now so nested components are ready before sorting.
            final List<ColumnDefinition> columns = getColumns();
            
            if (columns != null)
            {
                components.addAll(columns);
                
                for (final ColumnDefinition entry : columns)
                {
                    entry.getComponents();
                }
            }

            // Sort the unordered components
            Collections.sort(components);
        }

        return components;
    }

    /**
     * The parsed rule is cached; a rule that fails to parse is discarded and is parsed again on
     * every call.
     */
    public VisibilityRule getHideRule()
    {
        // If there is a hide rule but it has not been parsed yet
        if (!TextUtils.isEmpty(hide) && hideRule == null)
        {
            hideRule = new VisibilityRule();
            
            if (!hideRule.parseRule(this, hide))
            {
                // Reset invalid hide rule
                hideRule = null;
            }
        }
        
        return hideRule;
    }

    public Integer getPaddingTop()
    {
        return paddingTop;
    }

    public Integer getPaddingBottom()
    {
        return paddingBottom;
    }

    /**
     * Returns true if the collection should be hidden after creation. Always returns false if the field
     * is null, ensuring it defaults to False.
     * 
     * @return true if hidden after created, otherwise false.
     */
    public boolean getHideAfterCreation()
    {
        return hideAfterCreation != null && hideAfterCreation.booleanValue();
    }

    /**
     * Gets the default row count, which is 1 when not set.
     * 
     * @return the default row count.
     */
    public Integer getDefaultRowCount()
    {
        // A missing attribute defaults to one row.
        return defaultRowCount == null ? 1 : defaultRowCount;
    }
}
