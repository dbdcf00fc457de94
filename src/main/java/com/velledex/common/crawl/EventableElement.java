package com.velledex.common.crawl;

import com.velledex.common.config.EventableConfig;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.w3c.dom.Element;

/**
 * <p>
 * Title: EventableElement
 * </p>
 * <p>
 * Description: This should be named by what it is an Element that has Events.
 * We find all the elements and try tie the events to them, we want to attach
 * the events to the element than try find it later.
 * </p>
 */
public class EventableElement extends Trackable implements Serializable
{
  /**
   * Determines if a de-serialized file is compatible with this class.
   *
   * Maintainers must change this value if and only if the new version of this
   * class is not compatible with old versions.
   */
  private static final long serialVersionUID = 3942480835099552580L;
  
  /**
   * has the Navigation got added down yet?
   */
  private @Deprecated boolean _isNav = false;
  /** list of navigation URLs triggered. Element could cause multiple. */
  private List _navUrl = new LinkedList();
  
  private final EventableConfig _config;
  /** the thing that can go wrong with this javascript event */
  private String _result;
  private final ElemInfo _elem;
  /**
   * we need this when doing the navigation so we do it in a static way so
   * remember when we fired a dynamic one, could be stored much further up the
   * chain?
   */
  private transient Object _fireable;
  private final int _hashCode;
  private CrawlRequest _scoutTask;
  
  public EventableElement(ElemInfo info, EventableConfig config)
  {
    _elem = info;
    _config = config;
    // The hash is computed once, here, from the element's hash and the events array.
    // HashCodeBuilder hashes an array by its contents, which matches the Arrays.equals check in
    // equals. A null element adds 0, so two elementless instances with the same events hash alike.
    // If the config's events change later, the hash does not follow, while equals reads them
    // afresh.
    _hashCode = new HashCodeBuilder(19, 39).append(_elem == null ? 0
          : _elem.hashCode()).append(config.getEvents()).toHashCode();
  }
  
  /**
   * otherwise known as onclick on a href.
   * 
   * @param id the id of the element
   * @param elem someway of reacting to the html, low value for anything other
   *          than a href
   * @param eventType
   * @param anchorRef
   */
  public EventableElement(String id, Element elem, String eventType,
        String anchorRef)
  {
    // The anchor form always gets a fresh default config, so its events come from that config and
    // not from eventType.
    this(new ElemInfo(id, elem, eventType, true, anchorRef),
          new EventableConfig());
  }
  
  public void addNavigation(String url)
  {
    _navUrl.add(url);
  }
  
  public void clearActiveEvent()
  {
    // The active event is transient, so after deserialization it is null and getActiveEvent throws
    // until setActiveEvent is called again.
    _fireable = null;
  }
  
  /**
   * If the object can be compared with an EventableElement then do the
   * comparison, if not return false. The hashcode is checked against the
   * result when assertions are enabled.
   */
  @Override
  public boolean equals(Object obj)
  {
    boolean result = false;
    // if the objects are of the same type
    if( obj instanceof EventableElement )
    {
      // Cast to the EventableElement so it can be compared
      final EventableElement otherElem = (EventableElement) obj;
      // Events are compared by content first, and differing events always mean not equal. The
      // assertion expects the cached hashes to differ as well.
      if( !Arrays.equals(otherElem.getEvents(), getEvents()) )
      {
        assert false == ( _hashCode == otherElem._hashCode ) : (_hashCode + " " + otherElem._hashCode + " BUG!!! ");
      }
      // Only compare elements if BOTH of them have it defined!
      else if( ( _elem != null ) && ( otherElem._elem != null ) )
      {
        // ElemInfo.equals must agree with ElemInfo.hashCode, or the assertion below fails when
        // assertions are enabled.
        result = _elem.equals(otherElem._elem);
        assert result == ( _hashCode == otherElem._hashCode ) : (result + " " + _hashCode + " " + otherElem._hashCode + " BUG!!! ");
      }
      // Only one of them has it defined so that do not equal
      else if( _elem != null )
      {
        assert false == ( _hashCode == otherElem._hashCode ) : (_hashCode + " " + otherElem._hashCode + " BUG!!! ");
      }
      else if( otherElem._elem != null )
      {
        assert false == ( _hashCode == otherElem._hashCode ) : (_hashCode + " " + otherElem._hashCode + " BUG!!! ");
      }
      else
      {
        // Both of the elems are null so they must be equal!
        result = true;
        // With no element on either side, equal events alone make the two equal.
        assert true == ( _hashCode == otherElem._hashCode ) : (_hashCode + " " + otherElem._hashCode + " BUG!!! ");
      }
    }
    return result;
  }
  
  /**
   *@return the event currently in use
   */
  public Object getActiveEvent() throws NotFoundException
  {
    if( _fireable == null )
    {
      throw new NotFoundException("No current event");
    }
    return _fireable;
  }
  
  /**
   *@return EventableConfig
   */
  public EventableConfig getConfig()
  {
    return _config;
  }
  
  /**
   * @return the HTML element info
   * @throws NotFoundException if no element was specified
   */
  public ElemInfo getElemInfo() throws NotFoundException
  {
    if( _elem == null )
    {
      throw new NotFoundException("No element was specified");
    }
    return _elem;
  }
  
  /**
   * get all the available event types for this element that can be exercised by
   * the web crawler.
   * 
   * @return all possible events
   */
  public String[] getEvents()
  {
    return _config.getEvents();
  }
  
  public String getId()
  {
    // The id is the hash in hex, for example a hash of 255 gives "ff". Equal elements therefore
    // share an id.
    return Integer.toHexString(hashCode());
  }
  
  public String getNavUrl()
  {
    // This is the first navigation added, or null when there is none.
    return _navUrl.size() > 0 ? (String) _navUrl.get(0) : null;
  }
  
  public List getNavUrls()
  {
    // This is the live list, so changes made by the caller change this element.
    return _navUrl;
  }
  
  /**
   * the description of the error recorded for this element.
   * 
   * @return the error description
   * @throws NotFoundException if no result has been recorded yet
   */
  public String getResult() throws NotFoundException
  {
    if( _result == null )
    {
      throw new NotFoundException("Not yet done");
    }
    return _result;
  }
  
  public CrawlRequest getScoutTask() throws NotFoundException
  {
    if( _scoutTask == null )
    {
      throw new NotFoundException("No scout task defined");
    }
    return _scoutTask;
  }
  
  @Override
  public int getWeight()
  {
    return _config.getWeight();
  }
  
  @Override
  public int hashCode()
  {
    return _hashCode;
  }
  
  /**
   * check to see if that event points to a URL already.
   * 
   * @return has the event had a navigation associated with it?
   */
  public boolean isNavigated()
  {
    if( _navUrl.size() > 0 )
    {
      return true;
    }
    return false;
  }
  
  /**
   * fire it.
   * 
   * @param event
   */
  public void setActiveEvent(Object event)
  {
    _fireable = event;
  }
  
  /**
   * marks this element and its element info as done.
   */
  public void setDone()
  {
    // Both this trackable and its element info are marked done. With no element only the first
    // applies.
    super.setDone(true);
    if( _elem != null )
    {
      _elem.done();
    }
  }
  
  /**
   * records why this event didn't work.
   * 
   * @param result the error description
   */
  public void setError(String result)
  {
    _result = result;
  }
  
  public void setScoutTask(CrawlRequest request)
  {
    _scoutTask = request;
  }
  
  /**
   * Prints out a summary of the events available for this element
   * 
   * @return a summary of the events available for this element
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append(Arrays.toString(_config.getEvents())).append("@");
    // With no element the result ends at the separator, for example "[onclick]@".
    builder.append(_elem == null ? "" : _elem.toString());
    return builder.toString();
  }
  
  public String toStringVerbose()
  {
    return getId() + "#[" + toString() + "]";
  }
}
