/*
 * Forwards AWT mouse events to the host as absolute pointer positions. The last button mask is
 * kept, so moves and drags report which buttons are held and getModifiers can return it.
 */
package nn.pp.remoteconsole;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

/**
 * Handles mouse events in absolute pointer mode
 */
public class MouseHandlerAbsolute extends MouseHandler
{

  int buttonMask = 0;

  public MouseHandlerAbsolute(Component component)
  {
    super(component);
  }

  protected void onMouse(MouseEvent evt)
  {
    // A press requests focus and then, like a release, refreshes the mask. All four handled event
    // types fall through to send the current coordinates with that mask. Other event IDs send
    // nothing but still update lastPosition.
    switch (evt.getID()) {
       case MouseEvent.MOUSE_PRESSED:
         component.requestFocus();
         /* fall through */
       case MouseEvent.MOUSE_RELEASED:
         buttonMask = mapButtons(evt);

         /* fall through */
       case MouseEvent.MOUSE_MOVED:
       case MouseEvent.MOUSE_DRAGGED:
         try
         {
           host.writePointerEvent(false, evt.getX(), evt.getY(), 0, buttonMask);
         }
         catch (IOException e)
         {
           System.out.println("Could not write MouseEvent: " + e.getMessage());
         }
         break;
    }

    lastPosition.x = evt.getX();
    lastPosition.y = evt.getY();
  }

  public void actionPerformed(ActionEvent evt)
  {
  }

  public boolean isButtonDown()
  {
    return true;
  }

  public void handleMouseEvent()
  {
      try {
        // Sends a bare message of type 2; any failure is only printed.
        host.writeMessage((byte) 2);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
  }

  public int getModifiers()
  {
      return buttonMask;
  }
}
