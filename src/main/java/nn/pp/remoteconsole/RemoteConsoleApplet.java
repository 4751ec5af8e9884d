package nn.pp.remoteconsole;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.MouseEvent;
import java.net.URL;

import nn.pp.rckbd.KbdFactory;

public class RemoteConsoleApplet extends Applet
{

   ConnectionOptions primarySettings;
   ConnectionOptions secondarySettings;
   ServerConsolePanelBase consolePanel;
   ConsoleFrame popupFrame = null;
   /**
    * Stay 0 until init() parses java.version; if parsing fails they stay 0 and every isJava*
    * version check returns false.
    */
   private static int javaMajor = 0;       /* java version */
   private static int javaMinor = 0;
   private static String javaVendor = "";  /* java vendor */

   private Image logoImage;
   private Image logoOffImage;
   private URL logoUrl;
   boolean inFrame; /* true if applet shall run in own frame */
   private boolean connected = false; /* connection state */
   private Color backgroundColor;
   private String connectingText = "Remote Console connecting...";
   private String connectedText = "Remote Console connected!";
   private String disconnectedText = "Remote Console disconnected!";
   /**
    * Sentinel meaning textX has not been computed yet; setConnected() resets it because the
    * displayed text changes.
    */
   private static final int unsetPosition = 9999; /* text is centered, this is illegal */
   private int textX = unsetPosition; /* will hold the last textposition, to avoid recalculation over and over */
   private String boardName;

   public RemoteConsoleApplet()
   {
      // Mouse events are enabled here so that processMouseEvent() runs without any registered
      // listener.
      enableEvents(AWTEvent.MOUSE_EVENT_MASK);
   }

   /**
    * initializes this applet
    */
   public void init()
   {
      KbdFactory.applet_codebase = getCodeBase();/* hand my codebase to the kbd factory */

      String strVers = System.getProperty("java.version");
      javaVendor = System.getProperty("java.vendor");

      try
      {
         int firstDot, secondDot;
         // "1.4.2_05" gives major 1, minor 4; "1.3" has no second dot, so minor takes the rest of
         // the string, 3.
         javaMajor = Integer.valueOf(strVers.substring(0, firstDot = strVers.indexOf('.')));
         javaMinor = Integer.valueOf(strVers.substring(firstDot+1, (secondDot = strVers.indexOf('.', firstDot+1)) < 0 ? strVers.length() : secondDot));
      }
      catch(Exception e0)
      {
      }

      System.out.println("rca init: java.vender=" + javaVendor + " java.version=" + strVers + " major=" + javaMajor + " minor=" + javaMinor);
      setLayout(new BorderLayout());

      /* build up the ConnectionsOptions objects with their values */
      primarySettings = buildSettings(false);
      secondarySettings = buildSettings(true);

      boardName = getParameter("BOARD_NAME");
      if (boardName == null) boardName = "";

      String[] hotkeyName = getNumberedParams("hotkey_", true);
      String[] hotkeyCodes = getNumberedParams("hotkeycode_", true);

      int hotkeyPause;
      try
      {
         // A missing or non-numeric value falls back to 100, since parseInt(null) also throws.
         hotkeyPause = Integer.parseInt(readParam("hotkeypause", false));
      }
      catch (Exception e)
      {
         hotkeyPause = 100;
      }

      boolean isMonitor = false;
      boolean showMonitorSw = true;
      // "yes" means monitor mode with the switch shown; "sticky" means monitor mode without it;
      // any other value or none means neither.
      String strMonitor = getParameter("MONITOR_MODE");
      if (strMonitor != null)
      {
         if (strMonitor.equals("yes"))
         {
            isMonitor = true;
         }
         else if (strMonitor.equals("sticky"))
         {
            isMonitor = true;
            showMonitorSw = false;
         }
      }


      boolean exclusive = false;
      boolean showExSw = false;
      // on: exclusive, switch shown. off: not exclusive, switch shown. sticky: exclusive, switch
      // hidden. Absent or other: both false.
      String strExclusive = getParameter("EXCLUSIVE_PERM");
      if (strExclusive != null) {
        if (strExclusive.equals("on")) {
          exclusive = true;
          showExSw = true;
        } else if (strExclusive.equals("off")) {
          exclusive = false;
          showExSw = true;
        } else if (strExclusive.equals("sticky")) {
          exclusive = true;
          showExSw = false;
        }
      }

      String strLocalCursor = getParameter("LOCAL_CURSOR");
      String mouseSyncKey = getParameter("MOUSESYNC_KEY");
      String mouseSyncKeyCode = getParameter("MOUSESYNC_KEYCODE");
      boolean exclusiveMouse = false;
      String strExclusiveMouse = getParameter("EXCLUSIVE_MOUSE");
      if( strExclusiveMouse != null && ( strExclusiveMouse.equals( "yes" )))
      {
        exclusiveMouse = true;
      }
      String permStd = getParameter("VS_PERM_STD");
      String permAdv = getParameter("VS_PERM_ADV");
      // Advanced wins when both are "yes"; 0 when neither is.
      int vsPerm = 0;
      if( permAdv != null && permAdv.equals( "yes" ))
      {
         vsPerm = 2;
      }
      else if( permStd != null && permStd.equals( "yes" ))
      {
         vsPerm = 1;
      }

      boolean useIIP = false;
      String useIIPparam = getParameter("USE_IIP");
      if( useIIPparam != null && useIIPparam.equals( "yes" ))
      {
         useIIP = true;
      }
      boolean rdpMode = false;


       boolean rdpenabled = false;
       boolean rdpkvmenabled = false;
      /* get rdp settings */
       String rdp_enabled  = getParameter("RDP_ENABLED");
       if( rdp_enabled != null && rdp_enabled.equals( "yes" )) rdpenabled = true;
       String rdp_kvm_enabled  = getParameter("RDP_KVM_ENABLED");
       if( rdp_kvm_enabled != null && rdp_kvm_enabled.equals( "yes" )) rdpkvmenabled = true;

      String inframeParam = getParameter("InFrame");
      if (inframeParam != null && inframeParam.equals("yes"))
      {
         // yes, in InFrame mode
         inFrame = true;
      }
      else
      {
         // no InFrame mode
         inFrame = false;
      }


      /* wait until we get a locale, retrying up to 10 times */
      int waitTime = 0;

      // getLocale() can throw before the applet has a locale. This tries 10 times, 500 ms apart
      // (about 5 s), then goes on; the getLocale() call below can still throw.
      for (waitTime = 0; waitTime < 10; waitTime++)
      {
         try
         {
            getLocale();
            break;
         }
         catch (IllegalComponentStateException e)
         {
            /*  ignore */
         }

         try
         {
            Thread.sleep(500);
         }
         catch (Exception e)
         { /*ignore*/
         }
      }


      consolePanel = PanelFactory.create();

      consolePanel.setup(this, boardName, secondarySettings, hotkeyName, hotkeyCodes, hotkeyPause, isMonitor,
                         showMonitorSw, exclusive, showExSw, getLocale(), mouseSyncKey, mouseSyncKeyCode, strLocalCursor,
                         exclusiveMouse, vsPerm, useIIP, rdpenabled, rdpkvmenabled, rdpMode);

      if (inFrame)
      {
         popupFrame = new ConsoleFrame(this, boardName, consolePanel);

         String onCloseURL = getParameter("OnCloseURL");
         if (onCloseURL != null) {
             popupFrame.setOnCloseUrl(onCloseURL, getParameter("OnCloseURLTarget"));
         }
         // The frame peer is created before layout and packing so that they run on a displayable
         // frame.
         popupFrame.addNotify();
         consolePanel.updateLayout();
         popupFrame.pack();
         popupFrame.show();

         /* retrieve the properties necessary to draw the logo image */
         try
         {
            // Expects "#RRGGBB": the first character is dropped and the rest is read as hex, so
            // "#336699" gives 0x336699. The first failure skips all later assignments in this
            // block.
            String bgcolor = getParameter("bgcolor").substring(1);
            backgroundColor = new Color(Integer.valueOf(bgcolor, 16).intValue());
            logoImage = getImage(new URL(getCodeBase(), getParameter("logo")));
            logoOffImage = getImage(new URL(getCodeBase(), getParameter("logo_off")));
            logoUrl = new URL(getParameter("logourl"));
         }
         catch (Exception e)
         {
            System.out.println("rca: ERROR: " + e);
         }
      }
      else
      {
         add(consolePanel, "Center");
         consolePanel.updateLayout();
         // Embedded mode: the panel fills the applet and is sized to the applet's current size.
         consolePanel.resizeToFit(new Dimension(getSize()));
      }

      // Started last, after the panel is placed and laid out.
      consolePanel.startSession(primarySettings);
   }

   /**
    * only logs the start
    */
   public void start()
   {
      System.out.println("rca: start...");
   }

   /*
    * only logs the stop
    */
   public void stop()
   {
      System.out.println("rca: stop...");
   }

   /**
    * destroy panel.
    */
   public void destroy()
   {
      System.out.println("rca: destroy...");
      // In frame mode the frame closes the panel; otherwise the panel is closed directly.
      if (popupFrame != null)
      {
         popupFrame.closeFrame();
      }
      else
      {
         consolePanel.close();
      }
      consolePanel = null;

      if (logoImage != null)
      {
         logoImage.flush();
      }
      if (logoOffImage != null)
      {
         logoOffImage.flush();
      }
      ResourceCleaner.cleanup();
   }

   /**
    * checks whether the java version is at least 1.3
    *
    */
   public static boolean isJavaAtLeast13()
   {
      // True for "1.3" and later "1.x" versions and for every version numbered from 2 on, such as
      // "17.0.15"; an unparsed version (major 0) gives false.
      if (javaMajor > 1 || javaMajor == 1 && javaMinor >= 3)
      {
         return true;
      }

      return false;
   }

   /**
    * checks whether the java version is at least 1.4
    *
    */
   public static boolean isJavaAtLeast14()
   {
      if (javaMajor > 1 || javaMajor == 1 && javaMinor >= 4)
      {
         return true;
      }

      return false;
   }

   /**
    * checks whether the java version is 3.1
    *
    */
   public static boolean isJava31()
   {
      if (javaMajor == 3 && javaMinor == 1)
      {
         return true;
      }

      return false;
   }

   /**
    * checks whether the java vendor is netscape/communicator
    *
    */
   public static boolean isNetscape()
   {
      if (javaVendor.startsWith("Netscape"))
      {
         return true;
      }

      return false;
   }

   /**
    * set connect state in order to trigger repaint
    *
    */
   public void setConnected(boolean b)
   {
      connected = b;
      textX = unsetPosition;
      repaint(); /* force repaint */
   }

   /**
    * method repaints the logo
    */
   public void paint(Graphics g)
   {
      if (inFrame)
      { /* paint the banner */
         Image logo = connected ? logoImage : logoOffImage;

         Dimension size = getSize();

         g.setColor(backgroundColor);
         g.fillRect(0, 0, size.width, size.height);

         /* draw the Image if it was loaded */
         if (logo != null)
         {
            int width = logo.getWidth(this);
            // Before the image has loaded, the width is not positive and the logo is drawn at x 0;
            // the applet, as image observer, is repainted as loading goes on.
            g.drawImage(logo, width > 0 ? (size.width-width)/2 : 0, 0, /* draw at top */
                        backgroundColor, this);
         }

         g.setColor(Color.black);
         if (consolePanel.isReady())
         { /* something can be drawn */
            String displayText = connected ? connectedText : disconnectedText;
            // Computed once per connection change: a 400 px wide applet and a 160 px text give
            // textX 120.
            if (unsetPosition == textX)
            { /* text position is not yet set, calculate and store! */
               FontMetrics fm = g.getFontMetrics();
               textX = (size.width - fm.stringWidth(displayText)) / 2;
            }
            g.drawString(displayText, textX, consolePanel.getTextBaseline(size.height));
         }
         return;
      }
      else
      {
         super.paint(g);
      }
   }

   /**
    * method fills the ConnectionOptions object with values taken from
    * the html file
    */
   private ConnectionOptions buildSettings(boolean secondary)
   {
      String portStr;
      String idParam = "";
      portStr = "PORT";

      if (secondary)
      {
         idParam = "SRV_ID";
         String secid = getParameter(idParam);
         // With SRV_ID missing or empty there is no secondary session, so secondarySettings is
         // null.
         if ((null == secid) || (0 == secid.length()))
         { /* no secondary server configured, return */
            return null;
         }

         portStr = "SRV_PORT";
      }
      else
      {
         idParam = "APPLET_ID";
      }

      ConnectionOptions options = new ConnectionOptions();

      try
      {
         // One try for all three ports: the first failure leaves that port and the ones after it
         // at their defaults.
         options.port = Integer.parseInt(this.readParam(portStr, false));
         options.sslPort = Integer.parseInt(this.readParam("SSLPORT", false));
         options.rdpPort = Integer.parseInt(this.readParam("RDP_PORT", false));
      }
      catch (Exception e)
      { /* any exception -> leave default values */
      }

      options.rdpUser = this.readParam("RDP_USER", false);
      options.rdpPassword = this.readParam("RDP_PASSWORD", false);
      options.authToken = this.readParam(idParam, true);
      options.host = this.readParam("HOST", false);
      if (options.host == null) options.host = getCodeBase().getHost();

      options.norbox = this.readParam("NORBOX", false);
      // After this, norbox is always "ipv4", "ipv6" or "no".
      if( options.norbox == null || !options.norbox.equals( "ipv4" ) && !options.norbox.equals( "ipv6" ))
      {
         options.norbox = "no";
      }

      if (options.norbox.equals("ipv4"))
      {
         options.norboxIpv4Target = this.readParam("NORBOX_IPV4TARGET", true);
      }

      if (options.norbox.equals("ipv6"))
      {
         options.norboxIpv6Target = this.readParam("NORBOX_IPV6TARGET", true);
      }


      // REAL_HOST is read only when norbox is not "no"; without it the real host falls back to
      // host.
      if (options.norbox.equals("no") || ((options.realHost = this.readParam("REAL_HOST", false)) == null))
      { /* if no norbox, also no real host */
         options.realHost = options.host;
      }

      options.proxyHost = this.readParam("PROXY_HOST", false);
      try
      {
         options.proxyPort = Integer.parseInt(this.readParam("PROXY_PORT", false));
      }
      catch (Exception e)
      { /* any exception -> leave default values */
      }
      // A proxy is used only when both a host and a non-zero port are given.
      if (options.proxyHost != null && options.proxyPort != 0)
      {
         options.useTunnel = true;
      }

      // "force" requires SSL; "try" clears sslAllowPlain; any other value keeps the defaults.
      String sslStr = this.readParam("SSL", false);
      if (sslStr != null && sslStr.equals("force"))
      {
         options.proxyOnly = true;
      }
      if (sslStr != null && sslStr.equals("try"))
      {
         options.allowDirect = false;
      }

      // Must come before buildEncodings(), which reads the three values set here.
      this.readEncodingSettings(options);
      this.buildEncodings(options);

      // Set after buildEncodings() so that it overrides whatever quality that chose.
      if (secondary)
      { /* secondary session always uses jpeg quality 8 */
         options.bitsPerPixel = 8;
      }

      String protocol = this.readParam("PROTOCOL_VERSION", false);
      if (protocol != null)
      {
         options.protocolVersion = protocol;
      }

      try
      {
         options.portId = Integer.parseInt(this.readParam("PORT_ID", false));
      }
      catch (Exception e)
      { /* any exception -> leave default values */
      }

      return options;
   }

   /**
    * method to read all params which are necessary in order to figure out
    * the encoding type
    */
   private void readEncodingSettings(ConnectionOptions options)
   {
      try
      {
         // Any failure resets all three, including values already parsed, to 0, 0, 1.
         options.selectedEncoding = Integer.parseInt(readParam("SelEnc", false));
         options.compression = Integer.parseInt(readParam("AdvEncIndCR", false));
         options.colorDepth = Integer.parseInt(readParam("AdvEncIndCD", false));
      }
      catch (Exception e)
      {   /* there was an error. Use default values */
         options.selectedEncoding = 0;
         options.compression = 0;
         options.colorDepth = 1;
      }
   }

   /**
    * method builds the encodings which the viewer requests,
    * depending on the selected encoding settings
    */
   public void buildEncodings(ConnectionOptions options)
   {
      // Four slots hold at most one cursor entry plus three from the switch; unused trailing slots
      // stay 0.
      int[] enc = new int[4];
      int encInd = 0;
      boolean cursorEncodingEnabled = false;
      options.tileCache = cursorEncodingEnabled;

      if (cursorEncodingEnabled)
      { //cursor shape encoding
         enc[encInd++] = 1;
      }

      switch (options.selectedEncoding)
      {
         //standard encoding selected
         case 0:
         {
            enc[encInd++] = 255;
            enc[encInd++] = 7;
            enc[encInd++] = -250;
            break;
         }
         //advanced encoding selected
         default:
         {
            if (options.compression == 0)
            {
               enc[encInd++] = 5;

               // With level 0 the quality index is forced to 1.
               options.colorDepth = 1;
            }
            else
            {
               enc[encInd++] = 7;
               // The level goes into the low byte of a negative marker: level 3 gives 0xffffff03,
               // which is -253.
               enc[encInd++] = options.compression | 0xffffff00;

               // Levels of 6 and above also request entry 9 and turn on tileCache.
               if (options.compression >= 6)
               {
                  enc[encInd++] = 9;
                  options.tileCache = true;
               }

               // Index 5 to 2 maps to quality 1 to 4; anything else maps to 8.
               switch (options.colorDepth)
               {
                  case 5:
                  {
                     options.bitsPerPixel = 1;
                     break;
                  }
                  case 4:
                  {
                     options.bitsPerPixel = 2;
                     break;
                  }
                  case 3:
                  {
                     options.bitsPerPixel = 3;
                     break;
                  }
                  case 2:
                  {
                     options.bitsPerPixel = 4;
                     break;
                  }
                  default:
                  {
                     options.bitsPerPixel = 8;
                     break;
                  }
               }
            }
         }
      }

      options.encodings = enc;
   }


   /**
    * returns the value of a parameter
    */
   private String readParam(String name, boolean required)
   {
      String retValue;

      retValue = getParameter(name);
      // A missing required parameter ends in showFatalError(), which stops the calling thread; a
      // missing optional one returns null.
      if (retValue == null && required)
      {
         showFatalError("Required Applet parameter '" + name + "' not found");
      }
      return retValue;
   }

   /**
    * read a sequence of numbered parameters
    *
    * @param startsWith  returns all parameters starting with the given string
    * @param assertNotNull  returns only strings that are not empty
    */
   private String[] getNumberedParams(String startsWith, boolean assertNotNull)
   {
      int i = 0;
      int j = 0;
      String param;

      // Scanning stops at the first missing index: with hotkey_0, hotkey_1 and hotkey_3, only 0
      // and 1 are read. Empty values still count toward i.
      while ((param = getParameter(startsWith + i)) != null)
      {
         i++;
         if (param.length() > 0) {
            j++;
         }
      }

      String[] retValue = new String[assertNotNull ? j : i];

      j = 0;
      for (int k=0; k < i; k++) {
         param = getParameter(startsWith + k);

         // With assertNotNull, empty values are dropped, which matches the size j counted above.
         if (!assertNotNull || param.length() > 0) {
            retValue[j++] = param;
         }
      }

      return retValue;
   }

   /**
    * set text and stop
    */
   private void showFatalError(String errStr)
   {
      System.out.println(errStr);
      add(new Label("Fatal Error: " + errStr));

      Thread.currentThread().stop();
   }

   /**
    * traverse upwards to find a frame parent
    */
   private Frame findFrame(Component c)
   {
      if (c == null)
      {
         return null;
      }

      if (c instanceof Frame)
      {
         return (Frame)c;
      }

      return findFrame(c.getParent());
   }

   public void processMouseEvent(MouseEvent evt)
   {
      switch (evt.getID()) {
         case MouseEvent.MOUSE_CLICKED: {
               if (logoUrl != null)
               {
                  // "_top" replaces the whole browser window with the logo link.
                  getAppletContext().showDocument(logoUrl, "_top");
               }
               break;
            }
         case MouseEvent.MOUSE_ENTERED: {
               if (logoUrl != null)
               {
                  setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
               }
               break;
            }
         case MouseEvent.MOUSE_EXITED: {
               if (logoUrl != null)
               {
                  setCursor(Cursor.getDefaultCursor());
               }
               break;
            }
         default: {
               break;
            }
      }
   }


   /* forward the rdp flag to the console panel */
   public void setFocusEnabled(boolean di) { consolePanel.setRdpEnabled(di); }

}
