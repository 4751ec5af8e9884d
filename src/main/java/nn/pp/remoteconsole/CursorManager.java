package nn.pp.remoteconsole;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Keeps cursors by name: Default and Crosshair always, plus custom cursors from a list file on
 * Java 1.2 and later.
 */
public class CursorManager {

  private boolean cursorsLoaded;

  private Dimension dimension;

  private Integer maxCursorColors=new Integer(0);

  private Hashtable cursors=new Hashtable();

  private int index;

  private Vector cursorList;

  private NamedCursor currentCursor;




  // // //
  //
  // Constructors
  //

  public CursorManager(String currentCursorName) {

    initDefaultCursors();

    // The version is matched by prefix of java.version; 1.0 and 1.1 get only the two built-in
    // cursors.
    if (isJavaAtLeast12()) {
      loadCustomCursors();
    }

    currentCursor = getCursor(currentCursorName);

    // An unknown or null name falls back to Default, which initDefaultCursors always registers.
    if (currentCursor==null) {
      currentCursor = getCursor("Default");
    }

  }

  /**
   * The order follows Hashtable enumeration, not insertion order, and cursorList is rebuilt on
   * every call.
   */
  public Object[] getCursors() {
    cursorList = new Vector();
    Enumeration e = cursors.elements();
    while (e.hasMoreElements()) {
      cursorList.addElement(e.nextElement());
    }
    return toArray(cursorList);
  }

  public NamedCursor getCursor(String name) {
    if (name==null) return null;
    return (NamedCursor) cursors.get(name);
  }

  public NamedCursor getCurrentCursor() { return currentCursor; }

  public void setCurrentCursor(NamedCursor cursor) { this.currentCursor=cursor; }

  // // //
  //
  // Utility methods
  //

  //
  // Initialise the cursor sets.
  // Reflection is used to reach the custom cursor API of the Toolkit.
  //

  private boolean isJavaAtLeast12() {

    String javaVersion = System.getProperty("java.version");
    System.out.println("Java version : " + javaVersion);

    // "1.2" to "1.9" and every version numbered from 2 on, such as "17.0.15"
    if (!javaVersion.startsWith("1.0") &&
      !javaVersion.startsWith("1.1")
      ) {
      return true;
    } else {
      return false;
    }

    }

  private void initDefaultCursors() {

    Cursor co;
    NamedCursor namedCursor;

    co=new Cursor(java.awt.Cursor.DEFAULT_CURSOR);
    namedCursor=new NamedCursor("Default", co);
    cursors.put("Default", namedCursor);

    co=new Cursor(java.awt.Cursor.CROSSHAIR_CURSOR);
    namedCursor=new NamedCursor("Crosshair", co);
    cursors.put("Crosshair", namedCursor);

  }

  /**
   * Any failure before the list file is read returns early and leaves only the built-in cursors.
   */
  private void loadCustomCursors() {

    Toolkit tk=Toolkit.getDefaultToolkit();  // singleton
    BufferedReader cursorsFile=null;
    String line=null;
    StringTokenizer tokens=null;

    // Method: public int getMaximumCursorColors()
    Method methodGetMaximumCursorColors = null;
    try {
      methodGetMaximumCursorColors = Class.forName("java.awt.Toolkit").getMethod(
        "getMaximumCursorColors",
        null // argument list
      );
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Returns : the maximum number of colours supported by the Toolkit's custom cursors.
    try {
      // If the lookup above failed, the method is null; invoke then throws NullPointerException,
      // which is caught below. A value of 0 means no custom cursor support.
      maxCursorColors = (Integer) methodGetMaximumCursorColors.invoke(
        tk,  // object
        null // argument list
      );
      if (maxCursorColors.intValue()==0) {
        // Toolkit doesn't support custom cursors
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    // Method: public Cursor createCustomCursor(Image cursor, Point hotSpot, String name)
    Method methodCreateCustomCursor = null;
    // arguments is reused for every line, and all three slots are overwritten before each invoke.
    Object[] arguments = new Object[3];
    Class[] argumentTypes = new Class[3];
    argumentTypes[0] = Image.class;
    argumentTypes[1] = Point.class;
    argumentTypes[2] = String.class;
    try {
      methodCreateCustomCursor = Class.forName("java.awt.Toolkit").getMethod(
        "createCustomCursor",
        argumentTypes
      );
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    // A missing resource gives a null stream, and InputStreamReader then throws
    // NullPointerException, which is caught here.
    try {
      // Cursor list file

      cursorsFile = new BufferedReader(
        new InputStreamReader(
          getClass().getClassLoader().getResourceAsStream("nn/pp/rc/"+"cursors.txt")
        )
      );

    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    try {
      while ((line = cursorsFile.readLine())!=null) {

        tokens=new StringTokenizer(line, " ");
        // Each line holds name, image file, hotspot x and hotspot y, split on single spaces, for
        // example "Hand hand.gif 4 1". Lines with any other token count are skipped.
        if (tokens.countTokens()!=4) { continue; }

        String name=tokens.nextToken();
        String file=tokens.nextToken();
        // A non-numeric hotspot throws NumberFormatException, caught outside the loop. It ends
        // reading, but cursors already added are kept.
        Integer x=new Integer(tokens.nextToken());
        Integer y=new Integer(tokens.nextToken());

        // Argument 1 - cursor image
        arguments[0] = tk.getImage(
          getClass().getClassLoader().getResource("nn/pp/rc/"+file));
        // Argument 2 - hotSpot
        arguments[1] = new Point(x.intValue(), y.intValue());
        // Argument 3 - name
        arguments[2] = name;

        Cursor c = (Cursor) methodCreateCustomCursor.invoke(
          tk,
          arguments
        );

        NamedCursor namedCursor=new NamedCursor(name, c);
        // A repeated name replaces the earlier entry, including Default and Crosshair.
        cursors.put(name, namedCursor);

      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      cursorsFile.close();
    } catch (Exception e) {
    }

  }

  private Object[] toArray(Vector v) {
      Object[] arr = new Object[v.size()];
      for (int i = 0; i < v.size(); i++) {
          arr[i] = v.elementAt(i);
      }
      return arr;
  }

  private static void swapElements(Vector v, int first, int last) {
    Object tempElementHolder = v.elementAt(first);
    v.setElementAt(v.elementAt(last), first);
    v.setElementAt(tempElementHolder, last);
  }

} // class CursorManager
