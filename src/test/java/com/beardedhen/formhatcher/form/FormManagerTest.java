/*
 * Builds a site_inspection form whose fields carry different report levels, saves it as a draft,
 * and checks that the draft summaries count critical, error and warning fields per form. setUp
 * resets the database and loads the bundled definitions before each test. The fill helper attaches
 * each value to its General tab component before the form is created.
 */
package com.beardedhen.formhatcher.form;

import android.content.Context;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.ui.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FormManagerTest {

    private Context context;
    private AppFormDefinition definition;
    private FormManager formManager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test starts from an empty database, so the draft box holds only the form this test
        // creates.
        AppDriver.resetDatabase();
        FormDefinitionManager definitions = InputHoundApplication.getFormManager();
        definitions.copyDefinitionsOnUpgrade();
        definitions.loadSummaries(true);
        // Looked up only after the definitions are copied and their summaries loaded.
        definition = definitions.getAppDefinition("site_inspection");
        formManager = new FormManager(context);
    }

    @Test
    public void reportSummaryCountsFieldsByReportLevel() throws Exception {
        FormInstance form = newForm();
        fill(form, "site_name", "Depot", ReportLevel.CRITICAL);
        fill(form, "asset_tag", "A-1", ReportLevel.ERROR);
        fill(form, "condition", "poor", ReportLevel.ERROR);
        fill(form, "revisit", "yes", ReportLevel.WARNING);
        // NO_PROBLEM fields count toward none of the three totals, so these five fields give 1
        // critical, 2 errors and 1 warning.
        fill(form, "weather", "dry", ReportLevel.NO_PROBLEM);
        formManager.createForm(form);

        List<FormInstanceDao.FormInstanceReportSummary> summaries =
                formManager.getFormInstanceSummaries(FormListInstance.InspectionBox.DRAFT);

        assertEquals(1, summaries.size());
        // createForm assigns the id that the summary must carry.
        assertEquals(form.getId().intValue(), summaries.get(0).getFormatInstanceId());
        assertEquals(1, summaries.get(0).getCriticalCount());
        assertEquals(2, summaries.get(0).getErrorCount());
        assertEquals(1, summaries.get(0).getWarningCount());
    }

    private FormInstance newForm() {
        return new FormInstance(context, definition);
    }

    /**
     * Adds a value the way a field view hands it over: named by its component on the General tab.
     */
    private void fill(FormInstance form, String field, String value, ReportLevel level) {
        ComponentValueField valueField = new ComponentValueField(field, value);
        valueField.setReportLevel(level);
        // The component is looked up by tab name and field name, with the other lookup arguments
        // and the trailing addField arguments left null.
        form.addField(valueField, definition.getFormComponentForField("general", null, field), null, null);
    }
}
