/*
 * A JLabel that opens its URL through BareBonesBrowserLaunch.openIE when clicked and shows a hand
 * cursor when the mouse enters. One static listener serves every instance and finds the clicked
 * label from the event source. setURL attaches the listener when the URL changes from null to a
 * value and detaches it when the URL changes back to null, so it is never registered twice.
 */
package com.velledex.manager.utilities;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JLabel;

import com.velledex.utilities.BareBonesBrowserLaunch;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * A JHyperlinkLabel is a JLabel which has it's setURL(String url)
 * attribute set. Clicking on the JHyperlinkLabel will invoke the
 * BareBonesBrowserLaunch.openIE(String url) method.
 *
 */
public class JHyperlinkLabel extends JLabel {

  private static final long serialVersionUID = 1L;
  
  /**
   * Shared and stateless. It must only be registered on JHyperlinkLabel instances, because
   * mouseClicked casts the event source to this class.
   */
  private static MouseListener LINKER = new MouseAdapter() {
    
    @Override
    public void mouseClicked(MouseEvent me) {
      
      final JHyperlinkLabel link = (JHyperlinkLabel) me.getSource();
      
      // Covers a click that arrives after the URL was cleared but before the listener was removed.
      if (link._url == null) return;
      
        /* Failures to open the browser only surface when assertions are enabled */
        try {
          BareBonesBrowserLaunch.openIE(link._url);
        }
        catch (IOException ioe) { assert false; }
        catch (NotFoundException nfe) { assert false; }
      
    }
    @Override
    public void mouseEntered(MouseEvent me) {
      me.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
  };
  
  /**
   * Package-private so the static listener can read it. Null means no link and no listener
   * attached.
   */
  String _url;

  public JHyperlinkLabel() {
    super();
  }
  public JHyperlinkLabel(String text) {
    super();
    setText(text);
  }
  public JHyperlinkLabel(String text, String url) {
    // Delegates to the text constructor and then setURL, so a non-null url attaches the listener
    // immediately.
    this(text);
    setURL(url);
  }
  
  public String getURL() {
    return _url;
  }
  
  /**
   * For example, setURL("a") attaches the listener, a following setURL("b") only replaces the URL,
   * and setURL(null) then removes the listener.
   */
  public void setURL(String url) {
    if (_url == null && url != null) {
      addMouseListener(LINKER);
    }
    else if (_url != null && url == null) {
      removeMouseListener(LINKER);
    }
    _url = url;
  }
}
