package com.beardedhen.formhatcher.form.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.DefinitionUtils;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.attributes.FieldFormula;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.style.StyleItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Attribute;

/**
 * Base class for all form components
 */
public abstract class FormComponent extends RowComponent implements Serializable {
   /**
    * Bump this if the serialised fields change; instances are written with Java serialisation.
    */
   private static final long serialVersionUID = 1L;

   /** Token in data field names that is replaced by the field list row prefix
    */
   public static final String FORM_DEF_PREFIX_TOKEN="##";

   /**
    * Single-character field prefix token, visible to subclasses only.
    */
   protected static final String FORM_DEF_FIELD_PREFIX_TOKEN="#";

   /** Patterns for matching list and gallery field names
    */
   public static Pattern PATTERN_LIST_FIELD;
   public static Pattern PATTERN_GALLERY_FIELD;
   static {
      try {
         PATTERN_LIST_FIELD= Pattern.compile("([a-zA-Z0-9_-]+)\\[([0-9]+)\\]");
         PATTERN_GALLERY_FIELD= Pattern.compile("([a-zA-Z0-9_-]+)\\(([0-9]+)\\)");
      } catch (Exception e) {
         Log.e("FormsOnMobile", "Error initialising style patterns", e);
      }
   }

   /** Indexes of the parts returned by getFormFieldParts
    */
   public static final int FIELD_PART_TAB_PREFIX = 0;
   public static final int FIELD_PART_LIST_PREFIX = 1;
   public static final int FIELD_PART_LIST_INDEX = 2;
   public static final int FIELD_PART_DATA_FIELD_NAME = 3;
   public static final int FIELD_PART_GALLERY_INDEX = 4;

   /** Clone flag, overriding the style's setting
    */
   @Attribute(required=false)
   private Boolean doNotClone;

   /** Link to data field, if part of a FormField value display
    */
   @Attribute(required=false)
   private String dataFieldName;

   /** True if required to be filled in
    */
   @Attribute(required=false)
   private Boolean required;

   /** Explicit requirement per component for draft forms
    */
   @Attribute(required=false)
   private Boolean requiredForDraft;

   /** Default value for component
    */
   @Attribute(required=false)
   private String defaultValue="";

   /** Bold label
    */
   @Attribute(required=false)
   private Boolean labelBold;

   /** Italic label
    */
   @Attribute(required=false)
   private Boolean labelItalic;

   /** Text color for label
    */
   @Attribute(required=false)
   private String labelTextColor;

   /** Text size for label
    */
   @Attribute(required=false)
   private String labelTextSize;

   /** Left Padding for label
    */
   @Attribute(required=false)
   private Integer labelPaddingLeft;

   /** Right Padding for label
    */
   @Attribute(required=false)
   private Integer labelPaddingRight;

   /** Weighting for label layout
    */
   @Attribute(required=false)
   private Integer labelLayoutWeight;

   /** Text alignment for label
    */
   @Attribute(required=false)
   private TextAlignmentType labelTextAlignment;

   /** Bolding for text elements
    */
   @Attribute(required=false)
   private Boolean bold;

   /** Italics for text elements
    */
   @Attribute(required=false)
   private Boolean italic;

   /** Text color
    */
   @Attribute(required=false)
   private String textColor;

   /** Text size
    */
   @Attribute(required=false)
   private String textSize;

   /** Bold text for field value
    */
   @Attribute(required=false)
   private Boolean valueBold;

   /** Italic text for field value
    */
   @Attribute(required=false)
   private Boolean valueItalic;

   /** Text color for field value
    */
   @Attribute(required=false)
   private String valueTextColor;

   /** Text size for field value
    */
   @Attribute(required=false)
   private String valueTextSize;

   /** Left padding for field value
    */
   @Attribute(required=false)
   private Integer valuePaddingLeft;

   /** Right padding for field value
    */
   @Attribute(required=false)
   private Integer valuePaddingRight;

   /** Weighting for form field layout
    */
   @Attribute(required=false)
   private Integer valueLayoutWeight;

   /** Text alignment for value
    */
   @Attribute(required=false)
   private TextAlignmentType valueTextAlignment;

   /** Exclude field from upload
    */
   @Attribute(required=false)
   private Boolean excludeFromUpload=false;

   /** Fully parsed text colour
    */
   private Integer parsedTextColour=null;

   /** Fully parsed label text colour
    */
   private transient Integer parsedLabelTextColour=null;

   /** Flag to indicate whether or not a column component
    */
   private boolean columnComponent=false;


   /** Copy field component
    * @param existingComponent existing component to copy
    * @param fieldListRow link to field list row
    */
   @Override
   protected void copyComponent(RowComponent existingComponent, FormRowFieldRow fieldListRow) {
      // Null is passed up on purpose: the list row prefix is applied only to this class's
      // dataFieldName below.
      super.copyComponent(existingComponent, null);
      FormComponent component = (FormComponent) existingComponent;

      /* Copy modified data field name, if data field present
       */
      if (component.dataFieldName != null && fieldListRow != null) {
         // Every "##" is replaced by the row prefix, e.g. "##total" with prefix "r2" becomes
         // "r2total".
         dataFieldName= component.dataFieldName.replace(FORM_DEF_PREFIX_TOKEN, fieldListRow.getPrefix());
      } else {
         dataFieldName=null;
      }

      /* Copy remaining attributes
       */
      defaultValue= component.defaultValue;
      required= component.required;
      requiredForDraft= component.requiredForDraft;
      bold= component.bold;
      italic= component.italic;
      textColor= component.textColor;
      textSize= component.textSize;
      labelBold= component.labelBold;
      labelItalic= component.labelItalic;
      labelTextColor= component.labelTextColor;
      labelTextSize= component.labelTextSize;
      labelPaddingLeft= component.labelPaddingLeft;
      labelPaddingRight= component.labelPaddingRight;
      labelLayoutWeight= component.labelLayoutWeight;
      labelTextAlignment=component.labelTextAlignment;
      valueBold= component.valueBold;
      valueItalic= component.valueItalic;
      valueTextColor= component.valueTextColor;
      valueTextSize= component.valueTextSize;
      valuePaddingLeft=component.valuePaddingLeft;
      valuePaddingRight=component.valuePaddingRight;
      valueLayoutWeight = component.valueLayoutWeight;
      valueTextAlignment= component.valueTextAlignment;
      // doNotClone, excludeFromUpload, parsedTextColour and columnComponent are not copied, so the
      // copy keeps its own defaults for these.
      formDefinition= component.formDefinition;
   }

   /** Return orientation of this component
    * @return true if this component can be placed in a vertical strip (false -> horizontal)
    */
   public boolean isVerticalOrientation() {
      return false;
   }

   /** Return data field name of this component
    * @return data field name
    */
   public String getDataFieldName() {
      return dataFieldName;
   }

   /** Return full data field name of this component. For components that have no data field (TextString etc)
    * return null
    * @param listIndex index into the containing list on data repeat
    * @return full data field name, containing any relevant prefixes
    */
   public String getFullDataFieldName(Long listIndex) {
      return getFullDataFieldName(dataFieldName, listIndex, null);
   }

   /** Return full data field name of this component. For components that have no data field (TextString etc)
    * return null
    * @param listIndex index into the containing list on data repeat
    * @return full data field name, containing any relevant prefixes
    */
   public String getFullDataFieldName(Long listIndex, Integer galleryIndex) {
      return getFullDataFieldName(dataFieldName, listIndex, galleryIndex);
   }

   /**
    * @param fullDataFieldName - contains a field name and possibly list name and tab name
    * @return an array with the parts separated out, or null if the name is malformed
    *
    * Form Field Names are of the form:
    * [<tab>-][<list>[<list_index>]:]<element>[(<gallery_index>)]
    *
    * The returned array holds, in order: tab, list, list index, element, gallery index.
    * Parts not present in the name are null.
    *
    * <list>[<list_index>] is matched using PATTERN_LIST_FIELD, which outputs the list name from group 1 and the
    * list index from group 2.
    *
    * Gallery field names are of the form <field>(<index>). PATTERN_GALLERY_FIELD outputs
    * <field> from group 1 and <index> from group 2.
    */
   public static String[] getFormFieldParts(String fullDataFieldName) {
      // Slots are indexed by the FIELD_PART_* constants; any part absent from the name stays null,
      // and a null name gives an array of five nulls rather than null.
      String[] parts= new String[5];

      if (fullDataFieldName!=null) {
         /* Divide into parts separated by '-'s
         */
         String[] fieldParts= fullDataFieldName.split("-");
         String element;
         if (fieldParts.length>1) {
            /* Handle tab id
             */
            parts[FIELD_PART_TAB_PREFIX]=fieldParts[0];

            /* Do next level
             */
            element= fieldParts[1];
         } else if (fieldParts.length==1){
            element= fieldParts[0];
         } else {
            /* Unexpected number -> exit without populating elements
             */
            return null;
         }

         // Same rule as the tab split: only the first two ':' pieces count. For
         // "t1-items[3]:name(2)" this gives list "items", index "3", element "name" and gallery
         // index "2".
         fieldParts= element.split(":");
         if (fieldParts.length>1) {
            /* Handle list and index
             */
            Matcher match= PATTERN_LIST_FIELD.matcher(fieldParts[0]);
            // find() accepts a match anywhere in the prefix, so surrounding characters are ignored
            // rather than rejected. groupCount() is fixed by the pattern and is always 2 here.
            if (match.find() && match.groupCount()==2) {
               parts[FIELD_PART_LIST_PREFIX]= match.group(1);
               parts[FIELD_PART_LIST_INDEX]=match.group(2);
            } else {
               /* Element is formatted wrongly -> exit without populating elements
                */
               return null;
            }

            /* Do next level
             */
            element= fieldParts[1];
         } else if (fieldParts.length==1){
            element= fieldParts[0];
         } else {
            /* Unexpected number -> exit without populating elements
             */
            return null;
         }

         /* Handle gallery indexes
          */
         if (element.contains("(")) {
            Matcher match= PATTERN_GALLERY_FIELD.matcher(element);
            if (match.find() && match.groupCount()==2) {
               element= match.group(1);
               parts[FIELD_PART_GALLERY_INDEX]=match.group(2);
            } else {
               /* Element is formatted wrongly -> exit without populating elements
                */
               return null;
            }
         }

         /* Handle element
          */
         parts[FIELD_PART_DATA_FIELD_NAME]=element;
      }

      return parts;
   }

   /**
    * List fields have the format [<tab>-]<list>[<index>]:<fieldName>.
    * Renumber the list indexes so that each list's indexes run from 0 without gaps.
    */
   public static void standardiseListFieldNames(LinkedHashMap<String, FormField> fields) {
      if (fields!=null) {
         /* Sort field names first, and regex them against PATTERN_LIST_FIELD. The groups should be 1: tabprefix-list
          * and 2: index. Tab prefix is optional.
          */
         List<Map.Entry<String,FormField>> data= new ArrayList<Map.Entry<String,FormField>>(fields.entrySet());
         // Sorting by getFieldNameForComparing brings rows of the same list together so the
         // renumbering pass can treat each list as one consecutive run.
         Collections.sort(data, new Comparator<Map.Entry<String,FormField>>() {
            @Override
            public int compare(Map.Entry<String,FormField> lhs, Map.Entry<String,FormField> rhs) {
               FormField fLhs= lhs.getValue();
               FormField fRhs=rhs.getValue();
               return fLhs.getFieldNameForComparing().compareTo(fRhs.getFieldNameForComparing());
            }
         });

         /* ...and then renumber them in order.
          */
         String lastField=null;
         String prevIndex=null;
         int newIndex=0;
         for (Map.Entry<String,FormField> fieldItem : data) {
            String fieldName= fieldItem.getValue().getFieldName();

            Matcher match= PATTERN_LIST_FIELD.matcher(fieldName);
            // Only names with a list part are renumbered; any other name ends the current run, so
            // a later entry for the same list starts again at 0.
            if (match.find()) {
               /* We're in a list, so split out the dynamic parts and the remaining field name
                */
               String[] parts = FormComponent.getFormFieldParts(fieldName);
               String tabPrefix = parts[FormComponent.FIELD_PART_TAB_PREFIX];
               String listName = parts[FormComponent.FIELD_PART_LIST_PREFIX];
               String listIndex = parts[FormComponent.FIELD_PART_LIST_INDEX];
               String elementName= parts[FormComponent.FIELD_PART_DATA_FIELD_NAME];

               /* Recreate the static part of the field name
                */
               String staticPart="";
               if (tabPrefix!=null) {
                  staticPart=tabPrefix+"-";
               }
               staticPart+=listName;

               /* If we're not talking about the same list from the same tab, set the new index to 0
                * -> record the original index so that a change of index within the same list
                * moves on to the next new index
                */
               if (!staticPart.equals(lastField)) {
                  newIndex=0;
                  lastField = staticPart;
               } else if (!listIndex.equals(prevIndex)) {
                  newIndex++;
               }
               prevIndex=listIndex;

               /* Rewrite list details with the new index
                */
               staticPart+=String.format("[%d]",newIndex);
               // Any gallery suffix is kept, so "list[4]:photo(1)" is renamed
               // "list[0]:photo(1)".
               fieldName= staticPart+":"+elementName;
               if (parts[FormComponent.FIELD_PART_GALLERY_INDEX]!=null) {
                  fieldName+="("+parts[FormComponent.FIELD_PART_GALLERY_INDEX]+")";
               }
               fieldItem.getValue().setFieldName(fieldName);
            } else {
               prevIndex=null;
               lastField=null;
            }
         }
      }
   }

   /** Return specifiable alignment for component - defaults to right
    * @return alignment for this component
    */
   public AlignmentType getFieldAlignment() {
      return AlignmentType.RIGHT;
   }

   /** Base class implementation replaces tokens in data field names with actual elements
    * @return full data field name - may be null if no data field present
    */
   public String getFullDataFieldName(String dataFieldName, Long listIndex, Integer galleryIndex) {
      // An empty or null data field name gives null, which marks a component without a data field.
      String fullDataFieldName=null;
      if (!TextUtils.isEmpty(dataFieldName)) {
         String prefix="";
         if (containingTab!=null && !TextUtils.isEmpty(containingTab.getTabId())) {
            prefix=containingTab.getTabId()+"-";
         }
         if (!TextUtils.isEmpty(containingListName)) {
            if (listIndex==null) {
               prefix += containingListName+":";
            } else {
               // With tab "t1", list "items", index 3 and gallery index 2, field "photo" becomes
               // "t1-items[3]:photo(2)". With no index the list part is "items:" and has no
               // brackets.
               prefix += String.format("%s[%d]:", containingListName, listIndex);
            }
         }
         if (galleryIndex==null) {
            fullDataFieldName= prefix+dataFieldName;
         } else {
            fullDataFieldName= prefix+dataFieldName+String.format("(%d)",galleryIndex);
         }
      }
      return fullDataFieldName;
   }

   /**
    * Same prefix as getFullDataFieldName, but never with a list or gallery index, so every row of
    * a list shares this id.
    */
   public String getFullFieldComponentId() {
      String fullDataFieldName=null;
      if (!TextUtils.isEmpty(dataFieldName)) {
         String prefix="";
         if (containingTab!=null && !TextUtils.isEmpty(containingTab.getTabId())) {
            prefix=containingTab.getTabId()+"-";
         }
         if (!TextUtils.isEmpty(containingListName)) {
            prefix += containingListName+":";
         }
         fullDataFieldName= prefix+dataFieldName;
      }
      return fullDataFieldName;
   }

   /** Return default value for component, with escaped newlines converted
    * @param context app context
    * @return default value or blank if none present
    */
   public String getDefaultValue(Context context) {
      if (defaultValue!=null) {
         // The regex matches a backslash followed by 'n' and turns it into a real newline. The
         // result is stored back, so the conversion runs only once. A null default is returned as
         // null.
         defaultValue= defaultValue.replaceAll("([\\\\]n)", "\n");
      }
      return defaultValue;
   }

   /** Return value for component
    * @param context app context
    * @return field value from the form instance
    */
   public String getDisplayableFieldValue(Context context, FormInstance formInstance, String fullDataFieldName) {
      // Formats nothing here; subclasses may override this to change how the stored value is
      // shown.
      return formInstance.getFieldValue(fullDataFieldName);
   }

   /** Return flag to indicate if bold representation
    * @param labelField true if we're talking about the label (false if value)
    * @return BOLD flag
    */
   public Boolean getBold(boolean labelField) {
      // Priority order: the label or value specific flag, then the shared flag, then the style.
      // Null means none of them set it.
      if (labelField) {
         if (labelBold!=null) {
            return labelBold;
         }
      } else {
         if (valueBold!=null) {
            return valueBold;
         }
      }
      if (this.bold!=null) {
         return this.bold;
      } else {
         StyleItem style= this.getStyle();
         if (style!=null) {
            Boolean styleBold= style.getBold(labelField);
            if (styleBold!=null) {
               return styleBold;
            }
         }
      }
      return null;
   }

   /** Return flag to indicate if italic representation
    * @param labelField true if we're talking about the label (false if value
    * @return ITALIC flag
    */
   public Boolean getItalic(boolean labelField) {
      if (labelField) {
         if (labelItalic!=null) {
            return labelItalic;
         }
      } else {
         if (valueItalic!=null) {
            return valueItalic;
         }
      }
      if (this.italic!=null) {
         return this.italic;
      } else {
         StyleItem style= this.getStyle();
         if (style!=null) {
            Boolean styleItalic= style.getItalic(labelField);
            if (styleItalic!=null) {
               return styleItalic;
            }
         }
      }
      return null;
   }

   /** Return flag to indicate if field is mandatory
    * @param newForm true if this is a blank form
    * @return MANDATORY flag
    */
   public boolean isRequired(boolean newForm) {
      boolean isRequired=true;
      // A new form with requiredForDraft set is always required. Otherwise the explicit flag
      // applies, then the style, and the default is false.
      if (!newForm || this.requiredForDraft==null || !this.requiredForDraft) {
         if (this.required !=null) {
            isRequired = this.required;
         } else {
            StyleItem style = this.getStyle();
            if (style != null) {
               // The style value is cached into required, so later changes to the style are not
               // seen by this component.
               this.required = style.getRequired();
               isRequired = (this.required != null && this.required);
            } else {
               isRequired = false;
            }
         }
      }
      return isRequired;
   }

   /** Return flag to indicate if field is filled in on draft forms
    * @return DRAFT MANDATORY flag
    */
   public boolean isRequiredForDraft() {
      return (this.requiredForDraft !=null && this.requiredForDraft);
   }

   /** Set require for draft forms flag
    */
   public void setRequiredForDraft(boolean requiredForDraft) {
      this.requiredForDraft= requiredForDraft;
   }

   /** Return flag to indicate if field is excluded from upload. The default is false.
    * @return EXCLUDE FROM UPLOAD flag
    */
   public boolean isExcludedFromUpload() {
      return (this.excludeFromUpload !=null && this.excludeFromUpload);
   }

   /** Components are not read-only by default
    * @return READONLY status
    */
   public boolean isReadOnly() {
      return false;
   }

   public boolean isCloned() {
      boolean cloned;
      if (this.doNotClone !=null) {
         cloned= !this.doNotClone;
      } else {
         StyleItem style = this.getStyle();
         if (style != null) {
            cloned= style.isCloned();
         } else {
            /* Default to being cloned
             */
            cloned= true;
         }
      }
      return cloned;
   }

   public String getDataArrayId() {
      String id="";
      if (containingTab!=null) {
         // Unlike the full name methods, an empty tab id still adds a "-", and an empty list name
         // is not skipped.
         id=containingTab.getTabId()+"-";
      }
      if (containingListName!=null) {
         id+=containingListName;
      }
      return id;
   }

   /** Return text color
    * @param labelField true if we're talking about the label (false if value)
    * @return parsed text color
    */
   public Integer getTextColor(boolean labelField) {
      // Label and value colours are cached separately.
      if ((labelField ? this.parsedLabelTextColour : this.parsedTextColour) ==null) {
         String detected=null;
         if (labelField) {
            if (this.labelTextColor!=null) {
               detected = this.labelTextColor;
            }
         } else {
            if (this.valueTextColor!=null) {
               detected= this.valueTextColor;
            }
         }
         if (detected == null && textColor != null) {
            detected = textColor;
         }
         // formDefinition must already be set by finaliseDefinition, otherwise this throws.
         if (detected == null && formDefinition.getTextColor() != null) {
            detected = formDefinition.getTextColor();
         }
         // detected may still be null at this point; DefinitionUtils decides the colour in that
         // case.
         if (labelField) {
            this.parsedLabelTextColour = DefinitionUtils.getTextColour(detected);
         } else {
            this.parsedTextColour = DefinitionUtils.getTextColour(detected);
         }
      }
      return labelField ? this.parsedLabelTextColour : this.parsedTextColour;
   }

   /** Return text size for component.
    * @param context app context
    * @param labelField true if we're talking about the label (false if value
    * @return parsed text size
    */
   public Integer getTextSize(Context context, boolean labelField) {
      String detected=null;
      if (labelField) {
         if (this.labelTextSize!=null) {
            detected = this.labelTextSize;
         }
      } else {
         if (this.valueTextSize!=null) {
            detected= this.valueTextSize;
         }
      }
      // textSize takes priority over the style, unlike the text colour. The form definition is
      // consulted only when textSize is not set.
      if (detected == null) {
         if (textSize != null) {
            detected = textSize;
         } else {
            StyleItem style = this.getStyle();
            if (style != null) {
               String styleSize= style.getTextSize(labelField);
               if (styleSize != null) {
                  detected = styleSize;
               }
            }
            if (detected == null && formDefinition.getTextSize() != null) {
               detected= formDefinition.getTextSize();
            }
         }
      }

      Integer textSize=null;
      if (detected!=null) {
         // The value can be "14", or a list by device size such as "12:14:18", where the device
         // size index picks the entry.
         String[] textSizes= detected.split(":");
         if (textSizes.length==0) {
            /* Require At least one field to have been found
             */
         } else if (textSizes.length==1) {
            // A single value that is not an integer throws NumberFormatException. Per-device
            // entries that are not all digits are skipped and give null instead.
            textSize= Integer.valueOf(textSizes[0]);
         } else {
            /* Text sizes given per device size
             */
            int index= AppPreferences.getDeviceSize(context);
            // A device size index beyond the listed sizes leaves the size unset, so null is
            // returned.
            if (index>=textSizes.length) {
               /* Not for this type of device
                */
            } else {
               String size= textSizes[index];
               if (TextUtils.isDigitsOnly(size)) {
                  textSize= Integer.valueOf(size);
               }
            }
         }
      }

      return textSize;
   }

   /** Return padding left for component.
    * @param labelField true if we're talking about the label (false if value)
    * @return padding left
    */
   public Integer getPaddingLeft(boolean labelField) {
      if (labelField) {
         if (this.labelPaddingLeft !=null) {
            return this.labelPaddingLeft;
         }
      } else {
         if (this.valuePaddingLeft !=null) {
            return this.valuePaddingLeft;
         }
      }
      StyleItem style= this.getStyle();
      if (style!=null) {
         Integer styleValue= style.getPaddingLeft(labelField);
         if (styleValue!=null) {
            return styleValue;
         }
      }

      return null;
   }

   /** Return padding right for component.
    * @param labelField true if we're talking about the label (false if value)
    * @return padding right
    */
   public Integer getPaddingRight(boolean labelField) {
      if (labelField) {
         if (this.labelPaddingRight !=null) {
            return this.labelPaddingRight;
         }
      } else {
         if (this.valuePaddingRight !=null) {
            return this.valuePaddingRight;
         }
      }
      StyleItem style= this.getStyle();
      if (style!=null) {
         Integer styleValue= style.getPaddingRight(labelField);
         if (styleValue!=null) {
            return styleValue;
         }
      }

      return null;
   }

   /** Return layout weighting for component.
    * @param labelField true if we're talking about the label (false if value)
    * @return layout weight
    */
   public Integer getLayoutWeight(boolean labelField) {
      if (labelField) {
         if (this.labelLayoutWeight !=null) {
            return this.labelLayoutWeight;
         }
      } else {
         if (this.valueLayoutWeight !=null) {
            return this.valueLayoutWeight;
         }
      }
      StyleItem style= this.getStyle();
      if (style!=null) {
         Integer styleValue= style.getLayoutWeight(labelField);
         if (styleValue!=null) {
            return styleValue;
         }
      }

      // There is always a weight at the end: the form body definition supplies it when neither the
      // component nor the style does.
      return formDefinition.getFormBodyDefinition().getLayoutWeight(labelField);
   }

   public FormDefinition getFormDefinition() {
      return formDefinition;
   }

   @Override
   public void finaliseDefinition(FormDefinition formDefinition, FormTab containingTab, String containingListName) {
      // Each finalise call restarts component id numbering before the definition, tab and list
      // context are attached.
      super.resetComponentId();   // Start the component ids again
      this.formDefinition = formDefinition;
      this.containingTab=containingTab;
      this.containingListName=containingListName;
   }

   /** Return guidance notes for specified field
    * @param fieldName full name of field
    * @param prompt optional prompt to aid field choice
    * @return guidance notes
    */
   public String getGuidanceNotes(String fieldName, String prompt) {
      return formDefinition.getGuidanceNotes(fieldName, prompt);
   }

   /** Return guidance notes for specified field
    * @param fieldName full name of field
    * @return guidance notes
    */
   public String getGuidanceNotes(String fieldName) {
      return getGuidanceNotes(fieldName, null);
   }

   /** Return reporting level for given component
    * @param fieldValue field value
    * @return reporting level of component
    */
   public ReportLevel getReportingLevel(String fieldValue) {
      return ReportLevel.NO_PROBLEM;
   }

   /** Provide default calculated field formula, if available
    * @param context app context
    * @return formula if present, null otherwise
    */
   public FieldFormula getDefaultFieldFormula(Context context) {
      return null;
   }

   /** Return flag to say whether or not this is a column component
    * @return column component flag
    */
   public boolean isColumnComponent() {
      return columnComponent;
   }

   /** Set column component status
    * @param columnComponent true to indicate that a component is part of the infrastructure of a column
    */
   public void setColumnComponent(boolean columnComponent) {
      this.columnComponent = columnComponent;
   }

   public boolean isSingleHeight() {
      return false;
   }

   /** Enumeration for text alignment
    */
   public enum TextAlignmentType {
      left, right, center, justified
   }

   /** Enumeration for field widget alignment
    */
   public enum AlignmentType {
      LEFT, RIGHT, FIELD
   }

   public TextAlignmentType getLabelTextAlignment() {
      return labelTextAlignment;
   }

   public TextAlignmentType getValueTextAlignment() {
      return valueTextAlignment;
   }
}
