package com.velledex.common.database.rows;

import java.util.Date;

/**
 * A class that represents a monthly statistic row.
 */
public class MonthlyStatisticRow extends UserStatisticRow
{
    /**
     * Equal when referrerDomain, statSource, and the month and year of the two dates all match.
     * Each check runs only if the previous one passed. A null referrerDomain or statSource on this
     * row throws NullPointerException.
     */
    @Override
    public boolean equals(final Object obj)
    {
        boolean result = false;

        if (obj instanceof MonthlyStatisticRow)
        {
            final MonthlyStatisticRow monthlyStaticRow = (MonthlyStatisticRow) obj;

            final Date monthlyStatisticRowDate = new Date(monthlyStaticRow.getCreateDate());
            final Date currentDate = new Date(date);

            final boolean referrerDomainOk = this.referrerDomain.equals(monthlyStaticRow.getReferrerDomain());
            final boolean statSourceOk = referrerDomainOk && statSource.equals(monthlyStaticRow.getStatSource());
            final boolean monthOk = statSourceOk && dateEquals(currentDate, monthlyStatisticRowDate);

            result = referrerDomainOk && statSourceOk && monthOk;

        }

        return result;
    }

    @Override
    public int hashCode()
    {
        final Date currentDate = new Date(date);
        int result = referrerDomain == null ? 0 : referrerDomain.hashCode();
        result = 31 * result + (statSource == null ? 0 : statSource.hashCode());
        return 31 * result + currentDate.getYear() * 12 + currentDate.getMonth();
    }

    /**
     * Compares two dates for equality to the month of the year and the year.
     * 
     * @param date
     *            A given date.
     * @param otherDate
     *            Another given date.
     * @return true if the two dates are of equal value, false otherwise.
     */
    public static boolean dateEquals(Date date, Date otherDate)
    {
        // Reads month and year in the default time zone and ignores day and time. For example, 3
        // March and 28 March of the same year are equal, while March of two different years is
        // not. A null argument throws.
        return (date.getMonth() == otherDate.getMonth() && date.getYear() == otherDate.getYear());
    }
}
