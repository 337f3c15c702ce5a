/*
 * Holds one text field of an XML form definition, filled from optional attributes by the Simple
 * XML framework, and works out the value the field starts with. getDefaultValue first tries an
 * auto-increment value built from the last value stored in AppPreferences. If that gives nothing,
 * it either evaluates an "=" formula over other fields' default values, for read-only or
 * parent-label fields, or passes the raw default through the number display/database conversion.
 * The parsed formula is cached in defaultFieldFormula and shared by getDefaultFieldFormula and
 * copyComponent. Validator patterns, field actions and aggregate functions are resolved from their
 * attribute strings into Pattern and enum values.
 */
package com.beardedhen.formhatcher.form.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.attributes.FieldFormula;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;

import java.io.Serializable;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "TextField")
public class TextField extends OptionGroup implements Serializable
{
	@Attribute(required = false)
	private String	        parentOptionList;

	@Attribute(required = false)
	private String	        parentGeneratedIdPattern;

	@Attribute(required = false)
	private Integer	        maxLength;

	@Attribute(required = false)
	private String	        validatorRegEx;

	@Attribute(required = false)
	private String	        validatorMessage;

	@Attribute(required = false)
	private String	        smsMessage;

	@Attribute(required = false)
	private Boolean	        autoIncrement;

	private String	        fieldActionValue;

	@Attribute(required = false)
	private String	        hint;

	@Attribute(required = false)
	private String	        orientation;

	private Pattern	        validatorRegExPattern;

	private FieldActionType	fieldAction;

	private static final long		serialVersionUID				= 1L;

	private FieldFormula	        defaultFieldFormula;

	private static final String	FORMULA_INDICATOR				= "=";

	private AggregateFunctionType	aggregateFunctionType;

	/**
	 * Named validators that getValidatorRegExPattern checks first, using the validatorRegEx
	 * attribute as a key, before it compiles that attribute as a raw regular expression.
	 */
	private static Map<String, Pattern>	PATTERN_STANDARD_VALIDATORS		= new HashMap<String, Pattern>();

	// standard validations
	static
	{
		try
		{
			PATTERN_STANDARD_VALIDATORS.put("fomEmailAddress", Pattern.compile("[a-zA-Z0-9._%+-]*@[a-zA-Z0-9._-]*"));
		}
		catch (Exception e)
		{
			Log.e("FormsOnMobile", "Error initialising standard field validator patterns", e);
		}
	}

	/**
	 * Trailing digits of a value, which may be none: on "ABC" find() still succeeds with an empty
	 * match at the end of the string, so getDefaultValue appends "1" and gives "ABC1".
	 */
	private static Pattern	PATTERN_FIELD_ID_NUMERIC_PART	= Pattern.compile("[0-9]*$");

	@Override
	public boolean isVerticalOrientation()
	{
		// Only the exact lowercase string "vertical" counts; a null or any other orientation is
		// treated as horizontal.
		return orientation != null && orientation.equals("vertical");
	}

	public enum AggregateFunctionType
	{
		SUM("sum"), AVERAGE("average");

		private String	token;

		private AggregateFunctionType(String val)
		{
			token = val;
		}

		/**
		 * Scans the constants in a linear pass and returns null when no token matches, so an
		 * unknown aggregate attribute leaves aggregateFunctionType null.
		 */
		public static AggregateFunctionType find(String token)
		{
			AggregateFunctionType type = null;
			for (AggregateFunctionType t : AggregateFunctionType.values())
			{
				if (token.equals(t.token))
				{
					type = t;
					break;
				}
			}
			return type;
		}
	}

	public enum FieldActionType
	{
		/**
		 * Each action pairs the token used in the form XML with the icon code returned by
		 * getAwesomeIconCode.
		 */
		LOCATION("location", "fa-map-marker"), NAVIGATION("navigate", "fa-location-arrow"), BARCODE("barcode", "fa-barcode"), CALL("call",
		        "fa-phone"), SMS_TEXT("SMSText", "fa-envelope-o");

		private String	token;
		private String	awesomeIconCode;

		private FieldActionType(String token, String awesomeIconCode)
		{
			this.token = token;
			this.awesomeIconCode = awesomeIconCode;
		}

		public static FieldActionType findFieldType(String token)
		{
			FieldActionType type = null;
			for (FieldActionType t : FieldActionType.values())
			{
				if (token.equals(t.token))
				{
					type = t;
					break;
				}
			}
			return type;
		}

		public String getAwesomeIconCode()
		{
			return awesomeIconCode;
		}
	}

	public TextField()
	{
	}

	/**
	 * Only non-empty NUMBER or NUMBER_DECIMAL values with a format specifier are rewritten by
	 * Label.getDbFieldValue; every other value is returned unchanged.
	 */
	public String convertFromDisplayToDBValue(Context context, String displayValue) throws ParseException
	{
		String result = displayValue;

		if (!TextUtils.isEmpty(displayValue) && hasFormatSpecifier())
		{
			if (getFieldInputType() == Label.FieldInputType.NUMBER || getFieldInputType() == Label.FieldInputType.NUMBER_DECIMAL)
			{
				result = Label.getDbFieldValue(getFormatSpecifier(context), displayValue);
			}
		}

		return result;
	}

	@Override
	public String getDefaultValue(Context context)
	{
		// result starts as the raw default from the form definition, and defaultValue is the value
		// this method returns.
		String result = super.getDefaultValue(context);

		String defaultValue = "";

		if (getAutoIncrement())
		{
			// The edit screen stores the last value under the field's full name (tab prefix included)
			defaultValue = AppPreferences.getFieldAutoIncrement(context, formDefinition.getFormLabel(), getFullDataFieldName(null));
			if (!TextUtils.isEmpty(defaultValue))
			{
				// Increments the trailing number and keeps its width, so "INV009" becomes "INV010"
				// (009 to 10, one padding zero), while "INV99" becomes "INV100" because the longer
				// number needs no padding.
				Matcher m = PATTERN_FIELD_ID_NUMERIC_PART.matcher(defaultValue);
				if (m.find())
				{
					String numericPart = m.group();
					if (!TextUtils.isEmpty(numericPart))
					{
						BigInteger val = new BigInteger(numericPart);
						String s = val.add(BigInteger.ONE).toString();
						// keep the zero padding; a longer number replaces the whole numeric part
						String padding = "0000000000000".substring(0, Math.max(0, numericPart.length() - s.length()));
						String newStr = padding + s;
						defaultValue = defaultValue.substring(0, defaultValue.length() - numericPart.length()) + newStr;
					}
					else
					{
						defaultValue += "1";
					}
				}
			}
		}

		// The formula or conversion path runs only when auto-increment produced nothing and the
		// definition supplies a raw default.
		if (TextUtils.isEmpty(defaultValue) && !TextUtils.isEmpty(result))
		{
			try
			{
				if (isReadOnly() || isParentLabelField())
				{
					if (result.trim().startsWith(FORMULA_INDICATOR))
					{
						String s = result.trim().substring(1).trim();
						// The formula is parsed once and cached, so later calls reuse it even if
						// the raw default text is different.
						if (defaultFieldFormula == null && !TextUtils.isEmpty(s))
						{
							defaultFieldFormula = new FieldFormula();
							defaultFieldFormula.parseFormula(s);
						}

						if (defaultFieldFormula != null)
						{
							Map<String, String> valuesMap = new HashMap<String, String>();

							for (String arg : defaultFieldFormula.getArguments())
							{
								// Each argument is looked up as a field in the same tab and list,
								// and its own default value is computed recursively.
								FormComponent component = formDefinition.getFormComponentForField(containingTab == null ? null : containingTab.getTabId(), containingListName,
								        arg);
								if (component != null)
								{
									String argVal = component.getDefaultValue(context);
									if (defaultFieldFormula.isConcatMode())
									{
										valuesMap.put(arg, argVal);
									}
									else
									{
										// In arithmetic mode an empty argument counts as "0.0",
										// and a percentage is turned into a fraction, so "15%"
										// becomes "0.15".
										if (TextUtils.isEmpty(argVal))
											valuesMap.put(arg, "0.0");
										else
										{
											if (argVal.endsWith("%"))
											{
												String str = argVal.substring(0, argVal.length() - 1);
												float val = Float.parseFloat(str) / 100;
												argVal = String.valueOf(val);
											}
											
											valuesMap.put(arg, argVal);
										}
									}
								}
								else
								{
									Log.e("FormsOnMobile", "Component not found for argument : " + arg);
								}
							}
							
							// The formula is evaluated only with two or more arguments; with one
							// argument the result is defaultValue, which is still empty on this
							// path.
							if (defaultFieldFormula.getArguments().size() > 1)
							{
								result = defaultFieldFormula.calculateValue(valuesMap);

								if (hasFormatSpecifier() && getAlternateSeparator(getFormatSpecifier(context)) != null)
								{
									// When the format uses an alternate separator, the fractional
									// part is dropped, so "12.5" becomes "12".
									result = result.split("[.]")[0];
								}
							}							
							else
							{
								result = defaultValue;
							}
							
						}
						else
						{
							Log.e("FormsOnMobile", "No formula : " + result);
							result = defaultValue;
						}
					}
					else
					{
						// A plain default for a read-only field is resolved through
						// getCompanyField, then converted to display form and back so it is stored
						// in database form.
						result = getCompanyField(context, result);
						defaultValue = convertFromDbToDisplayValue(context, result);
						result = convertFromDisplayToDBValue(context, defaultValue);
					}
				}
				else
				{
					// An editable field's default is converted to display form and back, so it is
					// stored in database form.
					defaultValue = convertFromDbToDisplayValue(context, result);
					result = convertFromDisplayToDBValue(context, defaultValue);
				}

				defaultValue = result;
			}
			catch (ParseException e)
			{
				// On a parse failure the method returns whatever defaultValue last held:
				// empty, or the display value.
				Log.e("FormsOnMobile", "Error parsing value: " + result, e);
			}
		}

		return defaultValue;
	}

	@Override
	public FieldFormula getDefaultFieldFormula(Context context)
	{
		// Only read-only fields fill the cache here; for any other field this returns null until
		// getDefaultValue has parsed a formula.
		if (defaultFieldFormula == null && isReadOnly())
			getDefaultValue(context);
		return defaultFieldFormula;
	}

	@Override
	protected void copyComponent(RowComponent other, FormRowFieldRow parentRow)
	{
		// Nothing is copied, not even the base class state, unless other is a TextField; the
		// cached formula object is shared with the source, not re-parsed.
		TextField copy = null;
		if (other instanceof TextField)
			copy = (TextField) other;
		if (copy != null)
		{
			super.copyComponent(other, parentRow);
			aggregateFunctionType = copy.getAggregateFunctionType();
			orientation = copy.orientation;
			defaultFieldFormula = copy.defaultFieldFormula;
		}
	}

	public Integer getMaxLength()
	{
		return maxLength;
	}

	@Override
	public ReportLevel getReportingLevel(String fieldValue)
	{
		return ReportLevel.NO_PROBLEM;
	}

	/**
	 * Field action is exposed as a getter and setter pair so that reading the XML also resolves
	 * the enum; an unknown token keeps the raw string but leaves fieldAction null.
	 */
	@Attribute(required = false)
	public String getFieldAction()
	{
		return fieldActionValue;
	}

	@Attribute(required = false)
	public void setFieldAction(String fieldAction)
	{
		fieldActionValue = fieldAction;
		this.fieldAction = FieldActionType.findFieldType(fieldAction);
	}

	public FieldActionType getFieldActionEnum()
	{
		return fieldAction;
	}

	@Override
	public String getHint(Context context)
	{
		return hint != null ? hint : super.getHint(context);
	}

	public String getParentOptionList()
	{
		return parentOptionList;
	}

	public boolean isParentLabelField()
	{
		return !TextUtils.isEmpty(parentGeneratedIdPattern);
	}

	public Pattern getValidatorRegExPattern()
	{
		// Compiled lazily and cached; if compilation throws, the field stays null and the next
		// call tries again.
		if (validatorRegExPattern == null && !TextUtils.isEmpty(validatorRegEx))
		{
			validatorRegExPattern = PATTERN_STANDARD_VALIDATORS.get(validatorRegEx);
			if (validatorRegExPattern == null)
			{
				try
				{
					validatorRegExPattern = Pattern.compile(validatorRegEx);
				}
				catch (Exception e)
				{
					Log.e("FormsOnMobile", "Error initialising validator regex pattern", e);
				}
			}
		}
		return validatorRegExPattern;
	}

	public String getValidatorMessage()
	{
		return validatorMessage;
	}

	@Attribute(required = false)
	public void setAggregateFunction(String type)
	{
		aggregateFunctionType = AggregateFunctionType.find(type);
	}

	/**
	 * Always returns null; the resolved value is available only from getAggregateFunctionType.
	 */
	@Attribute(required = false)
	public String getAggregateFunction()
	{
		return null;
	}

	public AggregateFunctionType getAggregateFunctionType()
	{
		return aggregateFunctionType;
	}

	public Boolean getAutoIncrement()
	{
		// A missing attribute (null) is treated as false.
		return autoIncrement != null && autoIncrement;
	}

	@Override
	public FormComponent.TextAlignmentType getValueTextAlignment()
	{
		FormComponent.TextAlignmentType result = super.getValueTextAlignment();

		// With no explicit alignment, numeric input types are right-aligned and all others
		// left-aligned.
		if (result == null)
		{
			Label.FieldInputType fieldInputType = getFieldInputType();
			if (fieldInputType != null && fieldInputType.isNumericType())
				result = FormComponent.TextAlignmentType.right;
			else
				result = FormComponent.TextAlignmentType.left;
		}

		return result;
	}

	public String getSmsMessage()
	{
		return smsMessage;
	}
}
