/*
 * Builds AccountManagerMatcher instances that filter on the template flag alone; reserved uids
 * stay excluded by the parent's default, and every other criterion starts null.
 */
package com.velledex.common.database.accounts;

public class AccountTemplateMatcher extends AccountManagerMatcher
{
    private static final long serialVersionUID = 4139956038120660673L;

    /**
     * Constructor.  Does not filter on _isAccountTemplate.
     */
    public AccountTemplateMatcher()
    {
        super(null, null, null, true, null, null, null, null);
    }
    
    public AccountTemplateMatcher(final boolean isAccountTemplate)
    {
        super(null, null, null, true, null, null, null, isAccountTemplate);
    }
}
