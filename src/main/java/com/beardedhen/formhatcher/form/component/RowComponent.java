package com.beardedhen.formhatcher.form.component;

import android.text.TextUtils;

import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.style.StyleItem;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * Common tag definitions and processing.
 */
public abstract class RowComponent implements Serializable, Comparable<RowComponent> {

    private static final long serialVersionUID = 1L;

    /**
     * Shared counter across all components, so ids keep rising in creation order over every form
     * loaded in the process.
     */
    protected static int nextComponentId = 0;

	@Attribute(required = false)
	private int componentId;
	@Attribute(required = false)
	private Integer layoutWeight;

	// Optional per-component padding ("paddingLeft", "paddingRight")
	@Attribute(required = false)
	private Integer paddingLeft;
	@Attribute(required = false)
	private Integer paddingRight;

	/**
	 * Tag which adds a named style to a component
	 * e.g. "style" = "myStyle"
	 * Where "myStyle" is named in a StyleDefinition in the layout
	 */
	@Attribute(name = "style", required = false)
	private String styleName;
	private StyleItem styleItem = null;

    protected String containingListName;
    protected FormTab containingTab;

    protected FormDefinition formDefinition;

	/**
	 * Copies the id too, so the copy sorts in the same position as its source; the style name and
	 * containment fields are not copied.
	 */
	protected void copyComponent(RowComponent existingComponent, FormRowFieldRow fieldListRow) {
		componentId = existingComponent.componentId;
		paddingLeft = existingComponent.paddingLeft;
		paddingRight = existingComponent.paddingRight;
		layoutWeight = existingComponent.layoutWeight;
	}
	
	/**
	 * Each new component takes the next sequence number, so definition order sets sort order
	 * unless the id attribute overrides it.
	 */
	public RowComponent() {
		// Default to sequence ordering
		componentId = nextComponentId;
		nextComponentId++;
	}

    public RowComponent(int componentId) {
        this.componentId = componentId;
    }

	/**
	 * Compares ids directly rather than by subtraction, which could overflow for ids far apart.
	 */
	@Override
	public int compareTo(RowComponent other) {
		// Order in id ascending order
		if (other.componentId > componentId) {
			return -1;
		}
		else if (other.componentId < componentId) {
			return +1;
		}
		return 0;
	}

	/**
	 * @return the component id
	 */
	public int getComponentId() {
		return componentId;
	}

	/**
	 * A directly set weight wins over the style's weight; null means neither gives one.
	 */
	public Integer getLayoutWeight() {
		if (layoutWeight != null) {
			return layoutWeight;
		}

		StyleItem style = getStyle();
		if(style != null) {
			Integer weight = style.getLayoutWeight();
			if (weight != null) {
				return weight;
			}
		}

		return null;
	}

	public Integer getPaddingLeft() {
		return paddingLeft;
	}

	public Integer getPaddingRight() {
		return paddingRight;
	}
	
	public abstract void finaliseDefinition(FormDefinition formDefinition, FormTab containingTab,
                                            String containingListName);

	/**
	 * The looked-up style is cached on first use; needs formDefinition set when a style name is
	 * present.
	 */
	protected StyleItem getStyle() {
        if ((styleItem == null) && (styleName != null)) {
			styleItem = formDefinition.getStyle(styleName);
		}
		return styleItem;
	}

	/**
	 * Gives this component a fresh id from the shared counter, moving it after all components
	 * created so far.
	 */
	public void resetComponentId() {
	    componentId = nextComponentId;
        nextComponentId++;
    }

	/**
	 * Obtains the tab that contains this field grouping.
	 *
	 * @return the tab field
	 */
	public FormTab getContainingTab() {
		return containingTab;
	}

	public String getContainingListName() {
        return containingListName;
    }

	/**
	 * Obtains the prefix for constructing a fully qualified variable name.
	 *
	 * @return the built prefix with optional tab ID and list name
	 */
    public String getFullPrefix(Long listIndex) {
        String namePrefix = "";
        if ((containingTab != null) && !TextUtils.isEmpty(containingTab.getTabId())) {
            namePrefix = containingTab.getTabId() + RowDefinition.TAB_SECTION_SEPARATOR;
        }

        if (!TextUtils.isEmpty(containingListName)) {

            if (listIndex == null) {
                namePrefix += containingListName + RowDefinition.DATA_LIST_SEPARATOR;
            }
            else {
                namePrefix += String.format(RowDefinition.DATA_LIST_FORMAT, containingListName, listIndex);
            }
        }

        return namePrefix;
    }

    /**
	 * Obtains the fully qualified variable name for storing the data value.
	 *
	 * @param dataFieldName
	 *            the field name
	 * @return the built name with optional tab ID and list name, or NULL if the field is not defined
	 **/
	public String getFullDataNamePrefix(String dataFieldName, Long listIndex) {
		// An empty or null field name yields null rather than just the prefix.
		if (!TextUtils.isEmpty(dataFieldName)) {
            return getFullPrefix(listIndex) + dataFieldName;
		}
		return null;
	}
}
