/*
 * Drives the remote pointer with relative motion. The local cursor is hidden, and after each real
 * move the physical mouse is pushed back to the component's centre, while the offsets are summed
 * and later sent to the host. Until a button is released inside the component, events are
 * discarded. A 100 ms timer and each button change flush the summed motion. handleMouseEvent
 * leaves the mode again.
 */
package nn.pp.remoteconsole;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Handles mouse events in relative (single mouse) mode
 */
public class MouseHandlerRelative extends MouseHandler
{

   /**
    * One Robot is shared by all instances and is created by the first constructor.
    */
   private static Robot robot = null;
   /**
    * Guards accumDx and accumDy, which onMouse adds to and flushMotion sends and clears.
    */
   private Object lock = new Object();
   /**
    * True while the next motion event is expected to be the one caused by the Robot recentering,
    * which must not count as user movement.
    */
   private boolean recentered = false;
   private int accumDx;
   private int accumDy;
   private int buttonMask = 0;
   private boolean singleMouseMode=false;
   private CursorManager cursorProvider;
   private PrintStream logStream;
   private String exitKeyName;
   private boolean hintShown = false;

   public MouseHandlerRelative(Component component, CursorManager cursorProvider, PrintStream logStream, String exitKeyName)
          throws AWTException,SecurityException
   {
      super(component);
      this.cursorProvider = cursorProvider;
      this.logStream=logStream;
      this.exitKeyName=exitKeyName;
      /* get Robot instance */
      if (robot == null) {
         robot = new Robot();
      }
      /* for regular updates */
      new PeriodicTimer(100, this).start();
   }

   protected void onMouse(MouseEvent evt)
   {
      int eventId = evt.getID();
      if (!singleMouseMode)
      { /* ignore/discard everything except a button release to set us into singlemousemode */
         if (eventId == MouseEvent.MOUSE_RELEASED)
         {
            singleMouseMode = true;
            component.setCursor(cursorProvider.getCursor("Transparent").cursor);
            logStream.println("Single mouse mode entered, press " + exitKeyName + " to leave");
         }
         else
         {
            if (!hintShown)
            {
               logStream.println("Single mouse mode (click into screen to start)");
               hintShown = true;
            }
         }
         lastPosition.x = evt.getX();
         lastPosition.y = evt.getY();
         return; /* discard */
      }

      /* if we are already in single mouse mode... */
      switch (eventId) {
      case MouseEvent.MOUSE_PRESSED:
         component.requestFocus();
         /* fall through */
      case MouseEvent.MOUSE_RELEASED:
         // Pending motion is sent first, so the host applies the movement before the button
         // change.
         flushMotion();

         buttonMask = mapButtons(evt);
         try
         {
            host.writePointerEvent(true, 0, 0, 0, buttonMask); /* use the relative mouse pointer event for buttons */
         }
         catch (IOException e)
         {
            System.out.println("Could not write relative MouseEvent: " + e.getMessage());
         }
         break;

      case MouseEvent.MOUSE_DRAGGED:
      case MouseEvent.MOUSE_MOVED:

         // A real move adds its offset from lastPosition and then warps the pointer to the centre;
         // the event that warp produces goes to the else branch and is skipped. Example:
         // lastPosition (100,100) and an event at (103,98) add (3,-2).
         if (!recentered)
         {
            synchronized(lock)
            {
               accumDx += evt.getX() - lastPosition.x;
               accumDy += evt.getY() - lastPosition.y;
            }
            Point loc = component.getLocationOnScreen();
            Dimension size = component.getSize();
            recentered = true;
            robot.mouseMove(loc.x + size.width / 2, loc.y + size.height / 2);
         }
         else
         {
            recentered = false;
         }
         lastPosition.x = evt.getX();
         lastPosition.y = evt.getY();
      }
   }

   public void actionPerformed(ActionEvent evt)
   {
      flushMotion();
   }

   private void flushMotion()
   {
      // Nothing is sent while no motion is pending or before host is set.
      if ((accumDx != 0 || accumDy != 0) && host != null)
      {
         synchronized(lock)
         {
            try
            {
               host.writePointerEvent(true, accumDx, accumDy, 0, buttonMask);
            }
            catch (IOException e)
            {
               System.out.println("Could not write relative MouseEvent: " + e.getMessage());
            }
            // The totals are cleared under the same lock as the send, so offsets added meanwhile
            // wait for the next flush.
            accumDx = accumDy = 0;
         }
      }
   }

   public boolean isButtonDown()
   {
      return false;
   }

   public void handleMouseEvent()
   {
      // After leaving, the cursor is restored and the next button release enters single mouse mode
      // again.
      singleMouseMode = false;
      component.setCursor(cursorProvider.getCurrentCursor().cursor);
      logStream.println("Single mouse mode left, click to control mouse again");
   }

   public int getModifiers()
   {
      return buttonMask;
   }
}
