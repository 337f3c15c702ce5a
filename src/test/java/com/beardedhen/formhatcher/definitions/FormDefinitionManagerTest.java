/*
 * Robolectric tests of FormDefinitionManager through the application's shared instance. They cover
 * loading the shipped site_inspection definition into its summary, app and PDF forms, and applying
 * customer definition attributes to AppPreferences. They also cover rejecting a malformed form
 * definition and the order in which option lists are looked up. Definitions are written as XML
 * strings with saveCustomerDefinition or saveSyncedDefinition and then read back. collectTypes
 * walks nested rows and columns to gather the class names of the components.
 */
package com.beardedhen.formhatcher.definitions;

import android.app.Application;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.OptionListDao;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.PdfFormDefinition;
import com.beardedhen.formhatcher.form.component.ColumnDefinition;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FormDefinitionManagerTest {

    /**
     * Opening tags only: callers append an app definition and close FormDefinition. test_form is
     * the label that getAppDefinition and getOptionList look up later.
     */
    private static final String FORM_START = "<FormDefinition formTitle='Test' formLabel='test_form' formColour='fomBlue'"
            + " versionCode='1' versionName='1'><ListingDefinition><ListingField dataFieldName='name'/></ListingDefinition>";

    private Application context;
    private FormDefinitionManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The manager is the application-wide one, so the definitions saved here are read through
        // the same object the app uses.
        manager = InputHoundApplication.getFormManager();
    }

    @Test
    public void shippedDefinitionLoadsIntoSummaryAppAndPdfDefinitions() throws Exception {
        // The order matters: the shipped files are copied into place first, then the customer
        // definition is loaded, and then the summaries that the assertions below read are built.
        manager.copyDefinitionsOnUpgrade();
        manager.loadCustomerDefinition();
        manager.loadSummaries(true);

        assertEquals("site_inspection", manager.getSummaryDefinitions(false).get(0).getFormLabel());
        AppFormDefinition app = manager.getAppDefinition("site_inspection");
        assertEquals("general", app.getFormTabs().get(0).getTabId());
        assertEquals("details", app.getFormTabs().get(1).getTabId());
        Set<String> types = new TreeSet<String>();
        for (FormTab tab : app.getFormTabs()) {
            collectTypes(tab.getRows(), types);
        }
        // The set must match exactly, so the shipped form has to use each of these fifteen
        // component types and no other, counting both tabs and any nested rows or columns.
        assertEquals(new TreeSet<String>(Arrays.asList("AggregateField", "CheckBoxField", "CheckBoxMultiField",
                "DateTimeField", "Divider", "Dropdown", "FreeText", "Heading", "PhotoCapture", "PhotoGallery",
                "RadioGroup", "RatingBar", "SignaturePanel", "SketchPad", "TextField")), types);

        PdfFormDefinition pdf = manager.getPdfDefinition("site_inspection");
        assertNotNull(pdf.getDefaultReportParameters());
        // Two tabs, matching general and details in the app definition.
        assertEquals(2, pdf.getFormTabs().size());
        // Building the PDF definition leaves the app definition's fields with the app definition.
        FormComponent condition = app.getFormComponentForField("general", null, "condition");
        assertEquals("Rate the overall condition of the site", condition.getGuidanceNotes("condition"));
    }

    @Test
    public void customerDefinitionSettingsGoToThePreferences() throws Exception {
        manager.saveCustomerDefinition("<CustomerDefinition versionCode='2' hostUrl='http://127.0.0.1:8080' testApp='true' defaultAccessPIN='2468'/>");
        manager.loadCustomerDefinition();

        assertEquals("http://127.0.0.1:8080", AppPreferences.getServerHostUrl(context));
        assertTrue(AppPreferences.isTestApp(context));
        assertEquals("2468", AppPreferences.getCurrentAccessPin(context));
    }

    @Test(expected = FormDefinitionManager.FormDefinitionException.class)
    public void brokenDefinitionGivesFormDefinitionException() throws Exception {
        // Only the extra colour attribute on TextField sets this apart from the well-formed app
        // definition used below. The test passes whether this save or the parse below throws the
        // exception.
        manager.saveSyncedDefinition(FORM_START
                + "<AppDefinition><Row><TextField dataFieldName='name' colour='red'/></Row></AppDefinition></FormDefinition>");

        manager.getAppDefinition("test_form");
    }

    @Test
    public void optionListsAreFoundInFormThenCustomerThenDatabase() throws Exception {
        manager.saveCustomerDefinition("<CustomerDefinition versionCode='1'>"
                + "<OptionList name='shared'><Option label='Customer'/></OptionList>"
                + "<OptionList name='customerOnly'><Option label='Customer'/></OptionList></CustomerDefinition>");
        manager.saveSyncedDefinition(FORM_START + "<OptionList name='shared'><Option label='Form'/></OptionList>"
                + "<AppDefinition><Row><TextField dataFieldName='name'/></Row></AppDefinition></FormDefinition>");
        OptionListDao optionListDao = new OptionListDao(context);
        // Every list gets a database item, so a lookup could find each one in the database. Which
        // label comes first shows which source won.
        for (String listName : new String[] {"shared", "customerOnly", "databaseOnly"}) {
            optionListDao.addItem(listName, new OptionListItem("Database", "db"));
        }

        // shared exists in all three sources and resolves to the form's list. customerOnly has no
        // form list, so the customer definition wins. databaseOnly is found only in the database.
        assertEquals("Form", firstLabel("shared"));
        assertEquals("Customer", firstLabel("customerOnly"));
        assertEquals("Database", firstLabel("databaseOnly"));
    }

    /**
     * Looks the list up within test_form and returns the first option's label. A missing list or
     * an empty option list fails the test here.
     */
    private String firstLabel(String listName) {
        return manager.getOptionList(context, "test_form", listName).getOptions().get(0).getLabel();
    }

    private static void collectTypes(List<RowDefinition> rows, Set<String> types) {
        for (RowDefinition row : rows) {
            // Nested rows are walked before the row's own components, so types inside groups of
            // rows are counted too.
            if (row.getRows() != null) {
                collectTypes(row.getRows(), types);
            }
            for (RowComponent component : row.getComponents()) {
                // A column holds its own list of cells, one level deep. Any other component counts
                // as a single cell of itself.
                List<RowComponent> cells = component instanceof ColumnDefinition
                        ? ((ColumnDefinition) component).getComponents() : Arrays.asList(component);
                for (RowComponent cell : cells) {
                    types.add(cell.getClass().getSimpleName());
                }
            }
        }
    }
}
