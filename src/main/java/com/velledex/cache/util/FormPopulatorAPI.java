/*
 * Contract for filling a form from a PostBodyParser, then reading back its HTML.
 */
package com.velledex.cache.util;

import java.text.ParseException;

public interface FormPopulatorAPI
{
    public abstract String getHtml() throws ParseException;

    public abstract void setValues(PostBodyParser parser) throws ParseException;

}
