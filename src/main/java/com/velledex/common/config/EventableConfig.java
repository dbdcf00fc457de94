/*
 * Holds the settings for one eventable element: how to find it (a CSS selector or an XPath,
 * exactly one), which events to fire, plus its weight, timeout, and flags for waiting, restoring
 * and comparing. validate() must run after the fields are set, because it compiles textMatch and
 * parses compare into transient fields that their getters only return. The selector, XPath and
 * exclude subselector are parsed lazily on the first getter call and cached in transient fields.
 * After deserialization those lazy forms are rebuilt on demand, while textMatcher and
 * compareParsed stay null until validate() runs again. The nested CompareTypes enum maps compare
 * names to internal prefixed names, and DEFAULT_COMPARES joins the default types with a few
 * attribute names.
 */
package com.velledex.common.config;

import com.velledex.javax.naming.ConfigurationException;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import se.fishtank.css.selectors.scanner.Scanner;
import se.fishtank.css.selectors.scanner.ScannerException;

/******************************************************************************
* Compares:
* Compares specifies what attributes should be compared or not compared prior to triggering an event.
* The following compares are available:
*    INFO: This is the general comparator that compares attributes.
*    DOCURL: This compares the document URL.
*    BROWSERURL: This compares the current window location.
*    XPATH: This compares the Xpath.
*    TAG: This compares the element tags.
*    FRAME: This compares the frame.
*******************************************************************************/
public class EventableConfig extends SubPathConfigAbstract {

  /**
   * Null until setIsNav is called, and getIsNav throws NotFoundException while it is unset.
   */
  private Boolean                  isNav;
  private String                   name;
  private String                   restoreMode;
  private String                   xpath;
  /**
   * Compiled form of xpath, built on the first getXpathParsed call.
   */
  private transient XPathExpression xpathParsed;
  private String                   selector;
  /**
   * Scanner output for selector, filled lazily by getSelectorParsed3 and kept as is even if
   * setSelector later changes selector.
   */
  private transient List           selector3;
  /**
   * Null means unset, and getDepthCount throws NotFoundException in that case.
   */
  private Integer                  depthCount;
  /**
   * Empty by default, which validate() accepts; only a null array is rejected.
   */
  private String[]                 events                   = {};
  /**
   * Must be zero or more: setWeight and validate() both reject negative values, while 0 is
   * allowed.
   */
  private int                      weight                   = 1;
  private boolean                  waitQuiesced             = false;
  private boolean                  waitBrowserReady         = true;
  private boolean                  infoUnique               = true;
  private boolean                  fireOnRestore            = true;
  private boolean                  ignoreAfterFire          = false;
  private boolean                  async                    = false;
  private String                   textMatch                = null;
  /**
   * Set only by validate() from textMatch, so it is null until validate() has run with a
   * textMatch.
   */
  private transient Pattern        textMatcher;
  private String[]                 compare                  = null;
  /**
   * Parsed form of compare with one entry per element, set only by validate().
   */
  private transient List           compareParsed            = null;
  /**
   * Integer.MIN_VALUE marks the timeout as unset, and getTimeout throws while it holds that value,
   * so that value cannot serve as a real timeout.
   */
  private int                      timeout                  = Integer.MIN_VALUE;
  private boolean                  ignoreBeforeNav          = false;
  private boolean                  isRestartOnError         = false;
  private boolean                  isCompareByAttrs         = true;
  private boolean                  restoreToBrowserUrl      = false;
  private boolean                  forceReloadAfterFire     = false;
  private boolean                  domChanged               = false;
  private boolean                  enableScout              = true;
  private String                   excludeSubselector;
  /**
   * Scanner output for excludeSubselector, filled lazily by getExcludeSelectorParsed.
   */
  private transient List           excludeSubselectorParsed;
  private String                   frame;

  private static final long        serialVersionUID         = 7519599388811788329L;

  /**
   * Starts with the internal names of the five default compare types, and the static block then
   * appends three attribute names, giving eight entries; the list is public, static and mutable,
   * so any change is shared by all instances.
   */
  public static List               DEFAULT_COMPARES         = new LinkedList( CompareTypes.DEFAULT_COMPARES );
  static {
    // attribute names compared by default, in addition to the default compare types
    DEFAULT_COMPARES.addAll( Arrays.asList( "class", "id", "onclick" ) );
  }

  public EventableConfig() {

  }

  /**
   * A null argument keeps the field default, and a null subPath matches every URL. There is no
   * xpath argument, so a null selector always makes validate() throw IllegalArgumentException.
   */
  public EventableConfig( String subPath, String selector, String[] events, String textMatch, String[] compare, Integer depthCount, Integer timeout, Integer weight,
                          Boolean async, Boolean waitQuiesced, Boolean waitBrowserReady, Boolean fireOnRestore, Boolean infoUnique, Boolean ignoreAfterFire ) {
    if (subPath == null) {
      super.setSubPath( ".*" ); // all URLs
    } else {
      super.setSubPath( subPath );
    }
    if (selector != null) {
      this.selector = selector;
    }
    if (events != null) {
      this.events = events;
    }
    if (textMatch != null) {
      this.textMatch = textMatch;
    }
    if (compare != null) {
      this.compare = compare;
    }
    if (depthCount != null) {
      this.depthCount = depthCount;
    }
    if (timeout != null) {
      this.timeout = timeout;
    }
    if (weight != null) {
      this.weight = weight;
    }
    if (async != null) {
      this.async = async;
    }
    if (waitBrowserReady != null) {
      this.waitBrowserReady = waitBrowserReady;
    }
    if (waitQuiesced != null) {
      this.waitQuiesced = waitQuiesced;
    }
    if (fireOnRestore != null) {
      this.fireOnRestore = fireOnRestore;
    }
    if (infoUnique != null) {
      this.infoUnique = infoUnique;
    }
    if (ignoreAfterFire != null) {
      this.ignoreAfterFire = ignoreAfterFire;
    }
    validate();
  }

  /**
   * Returns the configs that match the given path, or an empty list if there are no configs.
   */
  public static List getEventablesHelper( EventableConfig[] configs, String path, boolean flag ) {
    List result;
    // A null array returns the shared immutable empty list, so callers must not add to it;
    // otherwise a new LinkedList collects the matches in array order.
    if (configs == null) {
      result = Collections.emptyList();
    } else {
      result = new LinkedList();
      for (EventableConfig next : configs) {
        // isMatch is inherited, since this class does not define it, and decides by the path and
        // flag.
        if (next.isMatch( path, flag )) {
          result.add( next );
        }
      }
    }
    return result;
  }

  public String[] getCompare() {
    return compare;
  }

  public synchronized List getCompareParsed() {
    return compareParsed;
  }

  public int getDepthCount() throws NotFoundException {
    if (depthCount == null) {
      throw new NotFoundException( "Depth count unset" );
    }
    return depthCount;
  }

  public String[] getEvents() {
    return events;
  }

  /**
   * Scans excludeSubselector on the first call and caches the result, and returns null when no
   * exclude subselector is set; a scanner error becomes ConfigurationException and leaves the
   * cache null, so the next call parses again.
   */
  public List getExcludeSelectorParsed() throws ConfigurationException {
    String excludeSelector = this.excludeSubselector;
    // Return the parsed selector if possible, and the parsed selector not already set, and a selector was set. //
    if (this.excludeSubselectorParsed == null && excludeSelector != null) {
      try {
        this.excludeSubselectorParsed = new Scanner( excludeSelector ).scan();
      } catch (ScannerException e) {
        throw new ConfigurationException( "Invalid CSS: " + excludeSelector + " detail=" + e.getMessage() );
      }
    }
    return this.excludeSubselectorParsed;
  }

  public String getExcludeSubselector() {
    return excludeSubselector;
  }

  public String getFrame() {
    return frame;
  }

  public boolean getIsNav() throws NotFoundException {
    if (isNav == null) {
      throw new NotFoundException();
    }
    return isNav.booleanValue();

  }

  public String getName() throws NotFoundException {
    if (name == null) {
      throw new NotFoundException( "No name is specified" );
    }
    return name;
  }

  public String getRestoreMode() throws NotFoundException {
    if (restoreMode == null) {
      throw new NotFoundException( "Restore mode not set" );
    }
    return restoreMode;
  }

  /**
   * Returns selector when set, otherwise xpath, otherwise the empty string; the NotFoundExceptions
   * from the getters serve only as the signal that a value is unset.
   */
  public String getSearcher() {
    String searcher = "";
    try {
      searcher = getSelector();
    } catch (NotFoundException e) {
      try {
        searcher = getXpath();
      } catch (NotFoundException e2) {
      }
    }
    return searcher;

  }

  public String getSelector() throws NotFoundException {
    if (selector == null) {
      throw new NotFoundException( "Selector not set" );
    }
    return selector;
  }

  /**
   * Synchronized, so only one thread scans and later callers get the cached list. Throws
   * NotFoundException for a config that has only an xpath, and ConfigurationException for invalid
   * CSS, which leaves the cache null.
   */
  public synchronized List getSelectorParsed3() throws ConfigurationException, NotFoundException {
    // Parse selector if possible. //
    if (selector3 == null && selector != null) {
      try {
        selector3 = new Scanner( selector ).scan();
      } catch (ScannerException e) {
        throw new ConfigurationException( "Invalid CSS: " + selector + " detail=" + e.getMessage() );
      }
    }
    if (selector3 == null) {
      throw new NotFoundException( "No selector set" );
    }
    return selector3;
  }

  /**
   * Returns the regular expression to use on the text of the matching element(s) or null if none.
   * 
   * @return String textMatch or null
   */
  public String getTextMatch() {
    return this.textMatch;
  }

  public Pattern getTextMatcher() {
    return this.textMatcher;
  }

  public int getTimeout() throws NotFoundException {
    if (timeout == Integer.MIN_VALUE) {
      throw new NotFoundException();
    }
    return timeout;
  }

  public int getWeight() {
    return weight;
  }

  public String getXpath() throws NotFoundException {
    if (xpath == null) {
      throw new NotFoundException( "Xpath not set" );
    }
    return xpath;
  }

  /**
   * Compiles xpath with a new XPath from the default XPathFactory on the first call; a compile
   * error propagates as XPathExpressionException and leaves the cache null, and NotFoundException
   * means no xpath is set.
   */
  public synchronized XPathExpression getXpathParsed() throws NotFoundException, XPathExpressionException {
    if (xpathParsed == null && xpath != null) {
      XPathFactory xPathFactory = XPathFactory.newInstance();
      XPath xPath = xPathFactory.newXPath();
      xpathParsed = xPath.compile( xpath );
    }
    if (xpathParsed == null) {
      throw new NotFoundException( "No xpath set" );
    }
    return xpathParsed;
  }

  public boolean isAsync() {
    return async;
  }

  public boolean isCompareByAttrs() {
    return isCompareByAttrs;
  }

  public boolean isDomChanged() {
    return domChanged;
  }

  public boolean isEnableScout() {
    return enableScout;
  }

  public boolean isFireOnRestore() {
    return fireOnRestore;
  }

  public boolean isForceReloadAfterFire() {
    return forceReloadAfterFire;
  }

  public boolean isIgnoreAfterFire() {
    return ignoreAfterFire;
  }

  public boolean isIgnoreBeforeNav() {
    return ignoreBeforeNav;
  }

  public boolean isInfoUnique() {
    return infoUnique;
  }

  public boolean isRestartOnError() {
    return isRestartOnError;
  }

  public boolean isRestoreToBrowserUrl() {
    return restoreToBrowserUrl;
  }

  public boolean isWaitBrowserReady() {
    return waitBrowserReady;
  }

  public void setAsync( boolean async ) {
    this.async = async;
  }

  public void setCompare( String[] compare ) {
    this.compare = compare;
  }

  public void setCompareByAttrs( boolean isCompareByAttrs ) {
    this.isCompareByAttrs = isCompareByAttrs;
  }

  public void setDepthCount( int depth ) {
    this.depthCount = depth;
  }

  public void setDomChanged( boolean domChanged ) {
    this.domChanged = domChanged;
  }

  public void setEnableScout( boolean enableScout ) {
    this.enableScout = enableScout;
  }

  public void setEvents( String[] events ) {
    this.events = events;
  }

  public void setExcludeSubselector( String excludeSubselector ) {
    this.excludeSubselector = excludeSubselector;
  }

  public void setFireOnRestore( boolean fireOnRestore ) {
    this.fireOnRestore = fireOnRestore;
  }

  public void setForceReloadAfterFire( boolean forceReloadAfterFire ) {
    this.forceReloadAfterFire = forceReloadAfterFire;
  }

  public void setFrame( String frame ) {
    this.frame = frame;
  }

  public void setIgnoreAfterFire( boolean ignoreAfterFire ) {
    this.ignoreAfterFire = ignoreAfterFire;
  }

  public void setIgnoreBeforeNav( boolean ignoreBeforeNav ) {
    this.ignoreBeforeNav = ignoreBeforeNav;
  }

  public void setInfoUnique( boolean infoUnique ) {
    this.infoUnique = infoUnique;
  }

  public void setIsNav( boolean isNav ) {
    this.isNav = isNav;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public void setRestartOnError( boolean isRestartOnError ) {
    this.isRestartOnError = isRestartOnError;
  }

  public void setRestoreMode( String restoreMode ) {
    this.restoreMode = restoreMode;
  }

  public void setRestoreToBrowserUrl( boolean restoreToBrowserUrl ) {
    this.restoreToBrowserUrl = restoreToBrowserUrl;
  }

  public void setSelector( String selector ) {
    this.selector = selector;
  }

  /**
   * 
   * @param textMatch is a regular expression for matching against the text of the matching element(s) or null if no text should be checked.
   */
  public void setTextMatch( String textMatch ) {
    this.textMatch = textMatch;
  }

  public void setTimeout( int timeout ) {
    this.timeout = timeout;
  }

  public void setWaitBrowserReady( boolean waitBrowserReady ) {
    this.waitBrowserReady = waitBrowserReady;
  }

  public void setWaitQuiesced( boolean waitQuiesced ) {
    this.waitQuiesced = waitQuiesced;
  }

  public void setWeight( int weight ) {
    if (weight < 0) {
      throw new IllegalArgumentException( "Weight cannot be negative" );
    }
    this.weight = weight;
  }

  public void setXpath( String xpath ) {
    this.xpath = xpath;
  }

  /**
   * Restores only the serialized fields, and no parsed form is rebuilt here.
   */
  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    if (this.name != null) {
      buf.append( name );
    }
    // For name "login", selector "#go" and events {"click"} this yields login(#go)[click]; without
    // a name the text starts at the parenthesis.
    buf.append( '(' ).append( this.getSearcher() ).append( ')' ).append( Arrays.toString( events ) );
    return buf.toString();
  }

  /**
   * Exactly one of selector and xpath must be set, so having neither or both throws
   * IllegalArgumentException. After that, events must be non-null and weight non-negative. Each
   * call then recompiles textMatch and reparses compare when they are set.
   */
  @Override
  public void validate() {
    // Superclass checks run first, so their exceptions come before the selector/xpath check.
    super.validate();
    if (selector == null) {
      if (xpath == null) {
        throw new IllegalArgumentException( "Selector/Xpath not set" );
      }
    } else {
      if (xpath != null) {
        throw new IllegalArgumentException( "Both selector and Xpath not set" );
      }
    }
    // make sure there are events to fire
    if (events == null) {
      throw new IllegalArgumentException( "Event(s) not set" );
    }
    if (weight < 0) {
      throw new IllegalArgumentException( "Weight cannot be negative" );
    }
    // if text is configured, then compile here
    if (this.textMatch != null) {
      try {
        this.textMatcher = Pattern.compile( textMatch );
      } catch (PatternSyntaxException e) {
        throw new IllegalArgumentException( "Invalid regex for textMatch", e );
      }
    }
    if (compare != null) {
      compareParsed = CompareTypes.parse( compare );
      // parse emits one entry for each input name, known or not, so the sizes match; this check
      // runs only when assertions are enabled.
      assert(compareParsed.size() == compare.length);
    }

  }

  public boolean waitQuiesced() {
    return waitQuiesced;
  }

  /**
   * Each constant's internal name is the prefix followed by its lower-case constant name, and
   * DOCURL is the only constant left out of the defaults.
   */
  public enum CompareTypes {
    // The parameter indicates if this type should be in the default set of compares
    INFO( true ), BROWSERURL( true ), DOCURL( false ), XPATH( true ), TAG( true ), FRAME( true );
    /**
     * Keeps internal compare names apart from plain attribute names such as class or id, which
     * parse passes through unchanged.
     */
    private static final String INTERNAL_PREFIX = "_Mobo_";
    static final List           DEFAULT_COMPARES;
    static {
      DEFAULT_COMPARES = new LinkedList();
      // values() order makes the list INFO, BROWSERURL, XPATH, TAG, FRAME in internal form.
      for (CompareTypes next : CompareTypes.values()) {
        if (next.isDefault) {
          DEFAULT_COMPARES.add( next.toString() );

        }
      }

    }

    /**
     * A null name throws NullPointerException from lookup instead of returning false.
     */
    public static boolean isValid( String name ) {
      boolean result = false;
      try {
        lookup( name );
        result = true;
      }
      catch (NotFoundException e) {
        // Not needed.
      }
      return result;
    }

    /**
     * Matches case-insensitively against the part of each internal name after the prefix. For
     * example, "Tag" becomes "tag", TAG's internal name is the prefix length plus 3 long and its
     * tail equals "tag", so TAG is returned. A name that already carries the prefix is too long to
     * match any constant.
     */
    public static CompareTypes lookup( String name ) throws NotFoundException {
      CompareTypes result = null;
      String lowerName = name.toLowerCase();
      for (CompareTypes next : CompareTypes.values()) {
        if (next.isMatch( lowerName )) {
          result = next;
          break;
        }
      }
      if (result == null) {
        throw new NotFoundException( "No match" );
      }
      return result;
    }

    /**
     * Known names become their internal form and unknown names are kept verbatim, in input order;
     * for example, {"docurl", "onclick"} yields DOCURL's internal name followed by "onclick".
     */
    public static List parse( String[] entry ) {
      List result = new LinkedList();
      for (String next : entry) {
        try {
          CompareTypes temp = lookup( next );
          result.add( temp.toString() );
        }
        catch (NotFoundException e) {
          result.add( next );
        }
      }
      return result;
    }

    private final String name;
    private final boolean isDefault;

    private CompareTypes( boolean isDefault ) {
      // name() here is the enum constant name, not the field.
      this.name = INTERNAL_PREFIX + name().toLowerCase();
      this.isDefault = isDefault;
    }

    // Matches the given name against this type's name without the internal prefix.
    public boolean isMatch( String name ) {
      // The length check makes this an exact match rather than a prefix match: "ta" fails against
      // TAG because the lengths differ.
      return this.name.length() == INTERNAL_PREFIX.length() + name.length()
          && this.name.regionMatches( true, INTERNAL_PREFIX.length(), name, 0, name.length() );
    }

    @Override
    public String toString() {
      return name;
    }
  }

}
