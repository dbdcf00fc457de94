package com.velledex.common.database.cache;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.config.DisplayMetadataConfig;
import com.velledex.common.crawl.ProtocolCrawlRequest.ProtocolCrawlAction;
import com.velledex.common.database.core.ODBObject;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.net.UrlHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Holds info about a pending write request (file save or form submission) so that it can be
 * continued later and conflicts and ambiguous scenarios can be resolved
 */
public class WriteRequestMetaInfo extends ODBObject implements
                                                                    Serializable
{
    /** Default display prefix for pending file saves */
    private static final String FILE_SAVE_DISPLAY_PREFIX = "File save";

    /** Default display prefix for pending form submissions */
    private static final String FORM_SUBMIT_DISPLAY_PREFIX = "Form submit";

    /** Logger */
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(WriteRequestMetaInfo.class.getName());

    /** Serialization version */
    private static final long serialVersionUID = -5451161612830910367L;

    /** When the pending item metadata was assigned */
    private long _creationTime;

    /** The string to display for this action */
    private String _displayName;

    /** The body of the original form, kept so the form can be re-opened later */
    private String _originalFormBody;

    /** The headers of the original form, kept so the form can be re-opened later */
    private String _originalFormHeaders;

    /** The filtered url of the original form, kept so the form can be re-opened later */
    private String _originalFormUrl;

    /** The uid of the original write request, if any */
    private Integer _originalWriteRequestUid;

    /** The item location we are currently pending */
    private String _pendingItemLocation;

    /** The item name we are currently pending */
    private String _pendingItemName;

    // All of the text that is shown in the resolve form pages
    /** Caption of the resolve dialog */
    private String _resolveDialogCaption;

    /** Label of the "discard mine" choice */
    private String _resolveDiscardMineLabel;

    /** Location of the original item */
    private String _resolveOriginalItemLocation;

    /** Name of the original item */
    private String _resolveOriginalItemName;

    /** Label of the "overwrite theirs" choice */
    private String _resolveOverwriteTheirsLabel;

    /** Caption of the "save alternate" dialog */
    private String _resolveSaveAlternateDialogCaption;

    /** Label of the location in the "save alternate" dialog */
    private String _resolveSaveAlternateLocationLabel;

    /** Label of the new name in the "save alternate" dialog */
    private String _resolveSaveAlternateNewNameLabel;

    /** Label of the "save mine as alternate" choice */
    private String _resolveSaveMineAlternateLabel;

    /** Label of the "view mine" choice */
    private String _resolveViewMineLabel;

    /** Whether to overwrite */
    private boolean _forceOverwrite = false;

    /** Variables on a pending action that we need to save in order to later deal with */
    private Map _variables = new HashMap();

    /** Maximum length of the new name in the "save alternate" dialog; 100 chars by default */
    private int _resolveSaveAlternateMaxNewNameLength = 100;

    /** Unique ID for this instance */
    private final int _uid = UUID.randomUUID().hashCode();

    /** The acct uid of the database object that spawned this object */
    private int _acctUid;

    /**
     * The action associated with the pending file save or form submission we want to continue
     * later on
     */
    private ProtocolCrawlAction _writeRequest;
    
    /**
     * Differentiates a form submission from a file save
     */
    private boolean _isFormSubmission;

    /**
     * The url to open when resolving this pending write request
     */
    private String _openUrl;

    /** The configuration associated with this write request */
    private WriteRequestConfig _writeRequestConfig;

    /**
     * Only available constructor
     * 
     * @param acctUid The acct uid of the database object that created this object
     * @param openUrl The url from where this request came from
     * @param writeRequest The write request that we're pulling in
     * @param isFormSubmission See {@link WriteRequestMetaInfo#_isFormSubmission}
     */
    public WriteRequestMetaInfo(int acctUid, String openUrl, ProtocolCrawlAction writeRequest,
                                boolean isFormSubmission)
    {
        // None of the arguments is checked. A null write request is tolerated by cleanup, and a
        // null open url is simply returned by getOpenUrl.
        _acctUid = acctUid;
        _openUrl = openUrl;
        _writeRequest = writeRequest;
        _isFormSubmission = isFormSubmission;
    }

    /**
     * Return whether or not the user can re-open this write request
     * 
     * @return See above
     */
    private boolean canEditWriteRequest()
    {
        // False whenever no configuration or no pending section is assigned, so re-opening must be
        // turned on by configuration.
        return _writeRequestConfig != null && _writeRequestConfig.getPending() != null &&
               _writeRequestConfig.getPending().isCanOpen();
    }

    /**
     * Filter the url based on the configured rules
     * 
     * @param config The current configuration
     * @param url The url to filter
     * @return The filtered url, or the url unchanged if no rule is configured
     */
    private String filterUrl(AppConfig config, String url)
    {
        try
        {
            // The rule lookup uses the configuration's case sensitivity setting. When no rule
            // matches, NotFoundException leaves the url as passed in.
            url = config.getCache().getGetConfig(config.isUrlIgnoreCase(), url, "").filterUrl(url);
        }
        catch(NotFoundException ne)
        {
            // No filtering rule configured; keep the url as is
        }

        return url;
    }

    /**
     * Releases the resources held by the write request
     */
    public void cleanup()
    {
        LOGGER.debug("cleanup: entered");
        
        // Does nothing when the instance was built without a write request.
        if (_writeRequest != null)
        {
            _writeRequest.cleanup();
        }
    }

    /**
     * Instances are equal iff they are of the same type and same UID
     * 
     * @return See above
     */
    public boolean equals(Object object)
    {
        boolean equal;

        // Two instances with the same uid are equal even if every other field differs, which keeps
        // equals in step with hashCode returning the uid. Any other object falls through to the
        // superclass comparison.
        if (object instanceof WriteRequestMetaInfo && ((WriteRequestMetaInfo)object).getUid() == getUid())
            equal = true;
        else
            equal = super.equals(object);

        return equal;
    }

    /**
     * See {@link WriteRequestMetaInfo#_acctUid}
     * 
     * @return See above
     */
    public int getAcctUid()
    {
        return _acctUid;
    }

    /**
     * When the pending item metadata was assigned
     * 
     * @return See above
     */
    public long getCreationTime()
    {
        // Zero until parsePendingItemMetaData runs with display metadata configured; otherwise it
        // is wall-clock milliseconds since the epoch.
        return _creationTime;
    }

    /**
     * See {@link WriteRequestMetaInfo#_displayName}
     * 
     * @return See above
     * @throws NotFoundException
     */
    public String getDisplayName() throws NotFoundException
    {
        // An unset value throws NotFoundException rather than returning null, so callers must
        // treat the exception as "not set". The pending item and resolve text getters follow the
        // same rule.
        if (_displayName == null)
            throw new NotFoundException("No display name set");
        return _displayName;
    }

    /**
     * Return the display prefix, configured or hard-coded
     * 
     * @return The configured prefix, else the default for a form submission or file save
     */
    public String getDisplayPrefix()
    {
        // Any missing link among config, pending, display name or prefix yields the default
        // prefix, which is chosen by whether this is a form submission.
        return _writeRequestConfig != null && 
               _writeRequestConfig.getPending() != null && 
               _writeRequestConfig.getPending().getDisplayName() != null && 
               _writeRequestConfig.getPending().getDisplayName().getDisplayPrefix() != null ?         
               _writeRequestConfig.getPending().getDisplayName().getDisplayPrefix() :
                   _isFormSubmission ? FORM_SUBMIT_DISPLAY_PREFIX : FILE_SAVE_DISPLAY_PREFIX;
    }

    /**
     * See {@link WriteRequestMetaInfo#_forceOverwrite}
     * 
     * @return See above
     */
    public boolean getForceOverwrite()
    {
        return _forceOverwrite;
    }

    /**
     * See {@link WriteRequestMetaInfo#_openUrl}
     * 
     * @return See above; null if the form can be re-opened but the original form is missing
     */
    public String getOpenUrl()
    {
        // The open url is withheld only for a form submission that can be re-opened but lacks any
        // of the saved url, headers or body, since re-opening needs all three. A file save, or a
        // form that cannot be re-opened, returns the stored url even when those parts are missing.
        if (_isFormSubmission && canEditWriteRequest() && (_originalFormUrl == null || _originalFormHeaders == null || _originalFormBody == null))
        {
            LOGGER.warn("Disabling open url, form can be re-opened but can't find original form");
            return null;
        }

        return _openUrl;
    }

    /**
     * Return the original form posted body, header or url
     * 
     * @return See above
     */
    public String getOriginalFormBody()
    {
        // Null until set. getOpenUrl treats a null body, headers or url as a missing original
        // form.
        return _originalFormBody;
    }

    public String getOriginalFormHeaders()
    {
        return _originalFormHeaders;
    }

    public String getOriginalFormUrl()
    {
        return _originalFormUrl;
    }

    /**
     * See {@link WriteRequestMetaInfo#_originalWriteRequestUid}
     * 
     * @return See above
     */
    public Integer getOriginalWriteRequestUid()
    {       
        return _originalWriteRequestUid;
    }

    /**
     * See {@link WriteRequestMetaInfo#_pendingItemLocation}
     * 
     * @return See above
     * @throws NotFoundException
     */
    public String getPendingItemLocation() throws NotFoundException
    {
        if (_pendingItemLocation == null)
            throw new NotFoundException("No pending item location defined");
        return _pendingItemLocation;
    }

    /**
     * See {@link WriteRequestMetaInfo#_pendingItemName}
     * 
     * @return See above
     * @throws NotFoundException
     */
    public String getPendingItemName() throws NotFoundException
    {
        if (_pendingItemName == null)
            throw new NotFoundException("No pending item name defined");

        return _pendingItemName;
    }

    public String getResolveDialogCaption() throws NotFoundException
    {
        if (_resolveDialogCaption == null)
            throw new NotFoundException("No resolve dialog caption configured");

        return _resolveDialogCaption;
    }

    public String getResolveDiscardMineLabel() throws NotFoundException
    {
        if (_resolveDiscardMineLabel == null)
            throw new NotFoundException("No resolve discard mine label configured");

        return _resolveDiscardMineLabel;
    }

    public String getResolveOriginalItemLocation() throws NotFoundException
    {
        if (_resolveOriginalItemLocation == null)
            throw new NotFoundException("No resolve original item location configured");

        return _resolveOriginalItemLocation;
    }

    public String getResolveOriginalItemName() throws NotFoundException
    {
        if (_resolveOriginalItemName == null)
            throw new NotFoundException("No resolve original item name configured");

        return _resolveOriginalItemName;
    }

    public String getResolveOverwriteTheirsLabel() throws NotFoundException
    {
        if (_resolveOverwriteTheirsLabel == null)
            throw new NotFoundException("No resolve overwrite theirs label configured");

        return _resolveOverwriteTheirsLabel;
    }

    public String getResolveSaveAlternateDialogCaption() throws NotFoundException
    {
        if (_resolveSaveAlternateDialogCaption == null)
            throw new NotFoundException(
                                        "No resolve save alternate dialog caption configured");

        return _resolveSaveAlternateDialogCaption;
    }

    public String getResolveSaveAlternateLocationLabel() throws NotFoundException
    {
        if (_resolveSaveAlternateLocationLabel == null)
            throw new NotFoundException("No resolve save alternate location label");

        return _resolveSaveAlternateLocationLabel;
    }

    public int getResolveSaveAlternateMaxNewNameLength()
    {
        return _resolveSaveAlternateMaxNewNameLength;
    }

    public String getResolveSaveAlternateNewNameLabel() throws NotFoundException
    {
        if (_resolveSaveAlternateNewNameLabel == null)
            throw new NotFoundException(
                                        "No resolve save alternate new name label configured");

        return _resolveSaveAlternateNewNameLabel;
    }

    public String getResolveSaveMineAlternateLabel() throws NotFoundException
    {
        if (_resolveSaveMineAlternateLabel == null)
            throw new NotFoundException(
                                        "No resolve save mine alternate label configured");

        return _resolveSaveMineAlternateLabel;
    }

    public String getResolveViewMineLabel() throws NotFoundException
    {
        if (_resolveViewMineLabel == null)
            throw new NotFoundException("No resolve view mine label configured");

        return _resolveViewMineLabel;
    }

    /**
     * See {@link WriteRequestMetaInfo#_uid}
     * 
     * @return See above
     */
    public int getUid()
    {
        return _uid;
    }

    /**
     * See {@link WriteRequestMetaInfo#_variables}
     * 
     * @return See above
     */
    public Map getVariables()
    {
        // Returns the live map, so changes made by the caller alter this instance's variables.
        return _variables;
    }

    /**
     * See {@link WriteRequestMetaInfo#_writeRequest}
     * 
     * @return See above
     */
    public ProtocolCrawlAction getWriteRequest()
    {
        return _writeRequest;
    }

    /**
     * See {@link WriteRequestMetaInfo#_writeRequestConfig}
     * 
     * @return See above
     */
    public WriteRequestConfig getWriteRequestConfig()
    {
        return _writeRequestConfig;
    }

    /**
     * Return this {@link Object#hashCode()}
     * 
     * @return This object's uid
     */
    public int hashCode()
    {
        // Must stay consistent with equals, which treats a matching uid as equality. The uid is
        // fixed at construction and never reassigned.
        return _uid;
    }

    /**
     * Return whether or not this was a form submission or not
     * 
     * @return See {@link WriteRequestMetaInfo#_isFormSubmission}
     */
    public boolean isFormSubmission()
    {
        return _isFormSubmission;
    }

    /**
     * Return whether or not the url passed in, once filtered, matches the original form url
     * 
     * @param config The current configuration we're in
     * @param url The url to compare
     * @return See above
     */
    public boolean isOriginalFormUrlMatch(AppConfig config, String url)
    {
        // setOriginalFormUrl stored the filtered form of the url, so the incoming url is filtered
        // here the same way before comparing. Comparing a raw url against the stored one could
        // miss a match that the filter would have made.
        return UrlHelper.isUrlSame(filterUrl(config, url), _originalFormUrl);
    }

    /**
     * @return Whether the pending item is viewable; true if no configuration is assigned
     */
    public boolean isUserVisible()
    {
        // The configuration can be null, so assume visible in that case
        return (_writeRequestConfig != null && _writeRequestConfig.getPending() != null) ? _writeRequestConfig.getPending().isViewable() : true;
    }

    /**
     * Parse Pending Item metadata
     * 
     * @param requestConfig The write request configuration object to parse
     * @param resourceContent The original resource we are about to pend
     * @param processedRequest The processed request that we are about to pend
     * @param status The current status of the request
     */
    public void parsePendingItemMetaData(WriteRequestConfig requestConfig,
                                                final String resourceContent, 
                                                final HttpRequest processedRequest,
                                                final int status)
    {
        // Nothing changes unless the whole chain of pending display metadata is configured. In
        // that case the name, location and creation time keep their previous values.
        if (requestConfig != null &&
             requestConfig.getPending() != null &&
             requestConfig.getPending().getDisplayName() != null &&
             requestConfig.getPending().getDisplayName().getDisplayMetadata() != null)
        {
            DisplayMetadataConfig displayNameConfig = requestConfig.getPending().getDisplayName().getDisplayMetadata();
            
            try
            {
                // A missing parser or a NotFoundException clears the name rather than keeping an
                // earlier value. The location is parsed on its own, so a failure in one does not
                // stop the other. The parse result is cast to String, so a parser returning
                // another type throws ClassCastException.
                _pendingItemName = displayNameConfig.getItemName() == null ? null : (String)displayNameConfig.getItemName().parse(resourceContent, processedRequest, status);
            }
            catch (NotFoundException ne)
            {
                _pendingItemName = null;
            }

            try
            {
                _pendingItemLocation = displayNameConfig.getItemLocation() == null ? null : (String)displayNameConfig.getItemLocation().parse(resourceContent, processedRequest, status);
            }
            catch (NotFoundException ne)
            {
                _pendingItemLocation = null;
            }
            
            // The metadata was assigned at the time this method was called
            _creationTime = System.currentTimeMillis();
        }
    }

    /**
     * See {@link WriteRequestMetaInfo#_displayName}
     * 
     * @param displayName The display name to set this under
     */
    public void setDisplayName(final String displayName)
    {
        _displayName = displayName;
    }

    /**
     * See {@link WriteRequestMetaInfo#_forceOverwrite}
     * 
     * @param forceOverwrite See above
     */
    public void setForceOverwrite(final boolean forceOverwrite)
    {
        _forceOverwrite = forceOverwrite;
    }

    /**
     * See {@link WriteRequestMetaInfo#_originalFormBody}
     * 
     * @param body See above
     */
    public void setOriginalFormBody(final String body)
    {
        _originalFormBody = body;
    }

    /**
     * See {@link WriteRequestMetaInfo#_originalFormHeaders}
     * 
     * @param headers See above
     */
    public void setOriginalFormHeaders(final String headers)
    {
        _originalFormHeaders = headers;
    }

    /**
     * See {@link WriteRequestMetaInfo#_originalFormUrl}
     * 
     * @param config The current configuration to filter this url under
     * @param url See above
     */
    public void setOriginalFormUrl(final AppConfig config, final String url)
    {
        // Stored already filtered so isOriginalFormUrlMatch compares like with like. Pass the same
        // configuration here and there, or the two filters may differ.
        _originalFormUrl = filterUrl(config, url);
    }

    /**
     * See {@link WriteRequestMetaInfo#_originalWriteRequestUid}
     * 
     * @param uid See above
     */
    public void setOriginalWriteRequestUid(final Integer uid)
    {
        _originalWriteRequestUid = uid;
    }

    /**
     * See {@link WriteRequestMetaInfo#_pendingItemLocation}
     * 
     * @param location See above
     */
    public void setPendingItemLocation(final String location)
    {
        _pendingItemLocation = location;
    }

    /**
     * See {@link WriteRequestMetaInfo#_pendingItemName}
     * 
     * @param name See above
     */
    public void setPendingItemName(final String name)
    {
        _pendingItemName = name;
    }

    /**
     * See {@link WriteRequestMetaInfo#_resolveDialogCaption}
     * 
     * @param caption See above
     */
    public void setResolveDialogCaption(final String caption)
    {
        _resolveDialogCaption = caption;
    }

    /**
     * See {@link WriteRequestMetaInfo#_resolveDiscardMineLabel}
     * 
     * @param label See above
     */
    public void setResolveDiscardMineLabel(final String label)
    {
        _resolveDiscardMineLabel = label;
    }

    /**
     * See {@link WriteRequestMetaInfo#_resolveOriginalItemLocation}
     * 
     * @param location See above
     */
    public synchronized void setResolveOriginalItemLocation(final String location)
    {
        _resolveOriginalItemLocation = location;
    }

    /**
     * See {@link WriteRequestMetaInfo#_resolveOriginalItemName}
     * 
     * @param name See above
     */
    public void setResolveOriginalItemName(final String name)
    {
        _resolveOriginalItemName = name;
    }

    /**
     * See {@link WriteRequestMetaInfo#_resolveOverwriteTheirsLabel}
     * 
     * @param label See above
     */
    public void setResolveOverwriteTheirsLabel(final String label)
    {
        _resolveOverwriteTheirsLabel = label;
    }

    /**
     * See {@link WriteRequestMetaInfo#_resolveSaveAlternateDialogCaption}
     * 
     * @param caption See above
     */
    public void setResolveSaveAlternateDialogCaption(final String caption)
    {
        _resolveSaveAlternateDialogCaption = caption;
    }

    /**
     * See {@link WriteRequestMetaInfo#_resolveSaveAlternateLocationLabel}
     * 
     * @param label See above
     */
    public void setResolveSaveAlternateLocationLabel(final String label)
    {
        _resolveSaveAlternateLocationLabel = label;
    }

    /**
     * See {@link WriteRequestMetaInfo#_resolveSaveAlternateMaxNewNameLength}
     * 
     * @param length See above
     */
    public void setResolveSaveAlternateMaxNewNameLength(final int length)
    {
        // Stored as given with no range check; the default is 100.
        _resolveSaveAlternateMaxNewNameLength = length;
    }

    /**
     * See {@link WriteRequestMetaInfo#_resolveSaveAlternateNewNameLabel}
     * 
     * @param label See above
     */
    public void setResolveSaveAlternateNewNameLabel(final String label)
    {
        _resolveSaveAlternateNewNameLabel = label;
    }

    /**
     * See {@link WriteRequestMetaInfo#_resolveSaveMineAlternateLabel}
     * 
     * @param label See above
     */
    public void setResolveSaveMineAlternateLabel(final String label)
    {
        _resolveSaveMineAlternateLabel = label;
    }

    /**
     * See {@link WriteRequestMetaInfo#_resolveViewMineLabel}
     * 
     * @param label See above
     */
    public void setResolveViewMineLabel(final String label)
    {
        _resolveViewMineLabel = label;
    }

    /**
     * See {@link WriteRequestMetaInfo#_variables}
     * 
     * @param variables See above
     */
    public void setVariables(final Map variables)
    {
        // Replaces the map reference without copying it. Passing null makes getVariables return
        // null.
        _variables = variables;
    }

    /**
     * See {@link WriteRequestMetaInfo#_writeRequestConfig}
     * 
     * @param config See above
     */
    public void setWriteRequestConfig(final WriteRequestConfig config)
    {
        _writeRequestConfig = config;
    }

    /**
     * Update this instance from another instance
     * 
     * @param object Instance to do the update over
     * @throws IllegalArgumentException If we're not a WriteRequestMetaInfo
     */
    public void update(final Object object)
    {
        // A null argument also fails this check, so null raises IllegalArgumentException rather
        // than NullPointerException.
        if (!(object instanceof WriteRequestMetaInfo))
            throw new IllegalArgumentException("Object is not a WriteRequestMetaInfo");

        WriteRequestMetaInfo wr = (WriteRequestMetaInfo)object;
        // Updates are meant only between instances with the same uid. The assert is checked only
        // when assertions are enabled, so with them off a different uid passes through.
        assert _uid == wr.getUid();

        super.update(object);
    }
}
