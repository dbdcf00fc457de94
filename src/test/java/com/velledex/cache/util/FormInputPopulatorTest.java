/*
 * Refills a form holding two checked checkboxes from a urlencoded body that names only b. Box a
 * loses its checked attribute, and b's attribute is written out as checked="checked", as the
 * compared HTML shows.
 */
package com.velledex.cache.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A pending form filled again from its posted body. */
public class FormInputPopulatorTest {
    @Test
    public void onlySubmittedCheckboxesStayChecked() throws Exception {
        FormInputPopulator form = new FormInputPopulator("<form><input type=\"checkbox\" name=\"a\" checked>"
                + "<input type=\"checkbox\" name=\"b\" checked></form>", null);
        form.setValues(new FormEncodedPostBodyParser("application/x-www-form-urlencoded", "b=on"));
        assertEquals("<form><input type=\"checkbox\" name=\"a\"  >"
                + "<input type=\"checkbox\" name=\"b\" checked=\"checked\"  ></form>", form.getHtml());
    }
}
