/*
 * Builds the AWT panel that hosts a remote console session: the console view (inside a scroll pane
 * or not), a keyboard side panel, a log panel, a toolbar with image buttons, and an Options popup
 * menu. setup must run first; it creates the shared widgets and calls the abstract
 * createRemoteMenus and createMenus, which pick from the protected add* helpers to fill the menu.
 * startSession then creates the RFB session, and the encoding menu is built there because it reads
 * the connection options. Button and menu events arrive in actionPerformed and itemStateChanged,
 * which find their source by reference and mostly send requests through rfbPanel.client. The panel
 * also switches between normal, host acceleration and Remote Desktop (RDP) modes, loading the RDP
 * handler by reflection from a jar beside the applet.
 */
package nn.pp.remoteconsole;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.SoftKbd;

//--------------------------------------------------------[ ServerConsolePanelBase ]

public abstract class ServerConsolePanelBase extends Panel implements ComponentAttacher, ItemListener, ActionListener
{
    public static final boolean DEBUG = false;

    /**
     * Added to both sides of the console's preferred size whenever the scroll pane or this panel
     * is sized to fit, so 800x600 content gives 804x604.
     */
    private static final int PAD = 4; // distance of console panel from frame border

    // keyboard layout name from the kbd_layout parameter
    public static String keyboardLayoutName;

    /**
     * The four scaling items act as one radio group through selectRadioItem, and itemStateChanged
     * tells them apart by reference.
     */
    private MenuItem scale100Item;
    private MenuItem scale50Item;
    private MenuItem scale25Item;
    private MenuItem scaleToFitItem;
    private MenuItem readabilityFilterItem;
    /**
     * Holds the scaling item that was last applied, so choosing the same entry again only
     * re-selects the radio item and doesn't rescale.
     */
    private MenuItem selectedScaleItem = scale100Item;
    private Menu mouseMenu;

    /**
     * These two parent menus are how itemStateChanged recognises a soft-keyboard or local-keyboard
     * mapping choice, since the chosen items themselves are created per value.
     */
    private Menu softKbdMappingMenu;
    private MenuItem localKbdMenu;
    private String currentLayout;

    /**
     * Fallback for both keyboard mappings when their applet parameters are missing or too short to
     * parse.
     */
    private Locale locale; // default keyboard locale
    private Locale softKbdLocale;
    private Locale localKbdLocale;
    /**
     * sidebarHidden and scrollMode mirror the current layout, and their setters return early when
     * asked for the state already in place; scrollMode starting false is what lets setup's first
     * setScrollMode(true, ...) install the scroll pane.
     */
    private boolean sidebarHidden = false;
    private boolean scrollMode = false;
    private boolean extraFlag = false;
    private boolean hostDirectMode = false;
    private KeyboardSidePanel sidePanel;
    /**
     * Caches the BorderLayout constant (WEST or SOUTH) that getLayoutPosition chose for the side
     * panel.
     */
    private String sidePosition;
    private KeyEventHandler keyEventHandler;
    /**
     * The soft keyboard and its window are created together on the first Show and then kept, so
     * later Show and hide toggles reuse the same objects.
     */
    private Window softKbdWindow = null;
    private SoftKbd softKbd = null;
    /**
     * options is only set in startSession, so anything reading it (encoding menu, window title,
     * RDP factory) has to run after that; a null hostOptions turns off every host acceleration
     * path.
     */
    private ConnectionOptions options;
    private ConnectionOptions hostOptions;
    private Component focusTarget;
    private ScrollPane scrollPane;
    private ChatWindow chatWindow;

    private String sessionName;

    private MenuItem localCursorItem;
    private Image buttonImage;
    private CheckboxMenuItem monitorOnlyItem;
    private CheckboxMenuItem hostAccelerationItem;
    private CheckboxMenuItem exclusiveAccessItem;
    private CheckboxMenuItem chatWindowItem;
    private CheckboxMenuItem softKbdItem;
    private CheckboxMenuItem videoSettingsItem;
    private ImageButton toggleButton;
    private Dimension buttonSize;
    private MenuItem fastSyncItem;
    private MenuItem intelligentSyncItem;
    private CheckboxMenuItem singleMouseItem;
    private CheckboxMenuItem doubleMouseItem;
    private MenuItem refreshVideoItem;
    private Menu mouseHandlingMenu;
    private Menu mouseModeMenu;
    private Menu softKbdMenu;
    private Menu encodingMenu;
    private Menu compressionMenu;
    private Menu colorDepthMenu;
    /**
     * Positions in these vectors are the protocol values: a compression index is stored as is,
     * while a colour depth is stored as index plus one.
     */
    private Vector compressionValues;
    private Vector colorDepthValues;

    /**
     * Becomes true only at the very end of setup; startSession checks it before building the
     * encoding menu.
     */
    protected boolean initialized = false;
    private String syncHint;
    protected boolean syncSupported;

    /**
     * Stays null when the video settings permission is 0, and every use of it is guarded or
     * disabled for that case.
     */
    private ConsoleListener consoleListener = null;

    private boolean monitorOnly;
    private boolean monitorOnlyAllowed;
    private boolean exclusiveAccessAllowed = false;
    private boolean exclusiveAccess = false; // requested from the server once connected

    private PopupMenu optionsMenu;
    protected ImageButton syncButton;
    protected ImageButton mouseToggleButton; // button to toggle mouse mode
    protected ImageButton extraButton;
    protected PopupMenu hotkeysMenu;
    protected PopupMenu kvmKeysMenu;
    protected Label menuLabel;
    protected Panel buttonPanel;
    protected Panel mainPanel;
    protected Panel toolbarPanel;
    protected LogPanel logPanel;

    RemoteConsoleApplet applet;
    ConsoleComponent console;
    RfbConsolePanel rfbPanel;
    RfbConsolePanel hostSession;
    /**
     * activeSession is either rfbPanel or hostSession; compression and colour depth changes
     * refresh whichever is active.
     */
    RfbConsolePanel activeSession;
    /**
     * The handler currently given to the console; savedMouseHandler keeps the pre-RDP handler so
     * leaving RDP mode can restore it.
     */
    MouseHandler activeMouseHandler;
    MouseHandler absoluteMouseHandler;
    MouseHandler relativeMouseHandler = null;
    MouseHandler rdpMouseHandler = null;
    MouseHandler savedMouseHandler;
    BaseConsolePanel rdpHandler = null;
    PrintStream logStream;
    ConsoleInput consoleInput;
    CursorManager cursorManager;
    NamedCursor currentCursor;
    /**
     * Cached by RdpHandlerFactory after the first successful lookup, so the RDP jar is opened and
     * searched only once per panel.
     */
    Constructor rdpHandlerConstructor = null;
    boolean rdpMode;
    private boolean remoteDesktopCapable;
    private boolean rdpOptionEnabled;
    /**
     * Desktop size given to the RDP handler; it keeps these defaults until setRemoteSize is
     * called.
     */
    private int remoteWidth = 600;
    private int remoteHeight = 480;

    private CheckboxMenuItem remoteDesktopItem;
    private CheckboxMenuItem normalModeItem;
    /**
     * Each flag makes sure its window-closing listener is added only once, however often the item
     * is checked again.
     */
    private boolean chatWindowListening = false;
    private boolean videoListenerAdded = false;

    //--------------------------------------------[ void setup(...) ]

    public void setup(RemoteConsoleApplet applet,
                      String sessionName,
                      ConnectionOptions hostOptions,
                      String[] menuKeys,
                      String[] menuValues,
                      int hotkeyPause,
                      boolean monitorOnly,
                      boolean monitorOnlyAllowed,
                      boolean exclusiveAccess,
                      boolean exclusiveAccessAllowed,
                      Locale locale,
                      String syncHint,
                      String mouseSyncKeyCode,
                      String localCursor,
                      boolean useRelative,
                      int videoSettingsPermission,
                      boolean syncAllowed,
                      boolean remoteDesktopEnabled,
                      boolean rdpOptionEnabled,
                      boolean rdpMode)
    {

        // The flags are stored before any widget is built because the builders below, including
        // the subclass menu hooks, read them.
        this.applet = applet;
        this.sessionName = sessionName;
        this.hostOptions = hostOptions;
        this.syncHint = syncHint;
        this.monitorOnlyAllowed = monitorOnlyAllowed;
        this.monitorOnly = monitorOnly;
        this.exclusiveAccessAllowed = exclusiveAccessAllowed;
        this.exclusiveAccess = exclusiveAccess;
        this.syncSupported = syncAllowed;
        this.locale = locale;
        this.remoteDesktopCapable = remoteDesktopEnabled;
        this.rdpOptionEnabled = rdpOptionEnabled;
        this.rdpMode = rdpMode;

        setLayout(new BorderLayout());

        mainPanel = new Panel(new BorderLayout());
        toolbarPanel = new Panel(new BorderLayout());
        buttonPanel = new Panel(new BorderLayout());

        // The log panel comes first because its stream is passed to almost every object created
        // after it.
        logPanel = new LogPanel("", this, isLogEnabled());
        logStream = logPanel.getStream();

        buttonSize = new Dimension(30, 26);
        buttonImage = new ImageLoader(applet).getImage("nn/pp/rc/buttons.gif");

        keyboardLayoutName = applet.getParameter("kbd_layout");

        // A missing kbd_layout parameter, or one shorter than two characters such as "x", falls
        // back to "104pc".
        if (keyboardLayoutName == null || keyboardLayoutName.length() < 2) {
            keyboardLayoutName = "104pc";
        }
        currentLayout = keyboardLayoutName;

        // The same key event handler is shared by the side panel, both hotkey menus, the console
        // and later the soft keyboard, so a layout change through it affects all of them.
        keyEventHandler = new KeyEventHandler(KbdFactory.getInstance().getKbdLayout(keyboardLayoutName));

        sidePanel = new KeyboardSidePanel(this,
                keyEventHandler,
                menuKeys, menuValues,
                logStream, monitorOnly, hotkeyPause);

        cursorManager = new CursorManager(localCursor);
        currentCursor = cursorManager.getCurrentCursor();

        // The sync and mouse-toggle buttons exist only when sync is allowed; code that touches
        // them later either checks syncSupported or checks them for null.
        if (syncSupported) {
            syncButton = new ImageButton("Sync", buttonImage, buttonSize, 2);
            syncButton.addActionListener(this);
            mouseToggleButton = new ImageButton(buttonImage, buttonSize, 1);
            mouseToggleButton.addActionListener(this);
        }

        // Image index 5 marks monitor-only and 4 normal access, the same indices setMonitorOnly
        // switches between.
        toggleButton = new ImageButton(buttonImage, buttonSize,
                monitorOnly ? 5 : 4);
        toggleButton.setEnabled(false);
        toggleButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // Three or more clicks without Alt act here. With Meta the state of the active
                // session is dumped, checking RDP first, then the host session, then RFB. Without
                // Meta, keyboard debug output is toggled. As in MouseHandler.mapButtons, the Java
                // 1.x masks count buttons 2 and 3 as Alt and Meta.
                if (evt.getClickCount() > 2 && (evt.getModifiers() & InputEvent.ALT_MASK) == 0) {
                    if ((evt.getModifiers() & InputEvent.META_MASK) != 0) {
                        if (ServerConsolePanelBase.this.rdpMode)
                            rdpHandler.dumpState();
                        else if (hostSession != null)
                            hostSession.dumpState();
                        else
                            rfbPanel.dumpState();
                    } else {
                        console.kbdDebug = !console.kbdDebug;
                        logStream.println("Kbd Debug " + (console.kbdDebug ? "on" : "off"));
                    }
                }
            }
        });

        // A permission of 0 means no ConsoleListener, which later leaves the Video Settings item
        // disabled.
        if (videoSettingsPermission != 0) {
            consoleListener = new ConsoleListener(this, sessionName, logStream, false, monitorOnly, videoSettingsPermission);
        }

        // Both hotkey menus get the same key and value arrays; the boolean argument is the only
        // thing that sets the KVM keys menu apart from the general one.
        kvmKeysMenu = new HotkeyMenu("KVM keys", this, keyEventHandler, menuKeys, menuValues, logStream, true, hotkeyPause);
        hotkeysMenu = new HotkeyMenu("Hotkeys", this, keyEventHandler, menuKeys, menuValues, logStream, false, hotkeyPause);

        chatWindow = new ChatWindow(this, logStream, applet.getCodeBase());
        // The console starts at 640x480 until the remote side reports its size.
        console = new ConsoleComponent(applet, this, logStream, 640, 480, monitorOnly, keyEventHandler, mouseSyncKeyCode);

        optionsMenu = new PopupMenu("Options");
        menuLabel = new PopupMenuLabel(optionsMenu);

        // The menus are built after the console, chat window, listener and hotkey menus they refer
        // to, and before the mouse setup below, because switchMouseHandler uses the sync items and
        // mouse mode items; when sync is supported, createMenus therefore has to have created the
        // mouse handling menu by then.
        createRemoteMenus();
        createMenus(); // implemented on every server panel

        // The absolute handler always exists and is the default, so every path below leaves a
        // usable activeMouseHandler.
        activeMouseHandler = absoluteMouseHandler = new MouseHandlerAbsolute(console);
        if (syncSupported) {
            // A relative handler needs isJavaAtLeast13 and a non-empty sync hint; if its
            // constructor throws AWTException or SecurityException the field stays null and the
            // check below falls back to double mouse mode.
            if (RemoteConsoleApplet.isJavaAtLeast13()
                    && syncHint != null && syncHint.length() > 0) {
                try {
                    relativeMouseHandler
                            = new MouseHandlerRelative(console, cursorManager, logStream, syncHint);
                    switchMouseHandler(useRelative);
                } catch (AWTException e) {
                    System.out.println("Relative mouse handler not supported");
                } catch (SecurityException e) {
                    System.out.println("Relative mouse handler not allowed");
                }
            }

            if (relativeMouseHandler == null) {
                switchMouseHandler(false);
            }
        } else {
            // Without sync the handler is set directly, since switchMouseHandler would reach for
            // sync buttons and items that were never created.
            console.setMouseHandler(activeMouseHandler);
        }

        console.setCursor(currentCursor.cursor);
        // Runs after the handler choice because setMouseButtonsEnabled asks the active handler
        // whether its button is down.
        setMouseButtonsEnabled(!monitorOnly);

        consoleInput = new ConsoleInput(this);

        scrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        // Because scrollMode starts false, this call actually moves the console into the scroll
        // pane; repack is false since nothing is shown yet.
        setScrollMode(true, false);

        // Each region comes from an overridable getter, and a null result simply leaves that
        // BorderLayout slot empty.
        Component left = getLeftComponent();
        if (left != null) mainPanel.add(left, BorderLayout.WEST);

        Component center = getViewComponent();
        if (center != null) mainPanel.add(center, BorderLayout.CENTER);

        Component south = getBottomComponent();
        if (south != null) mainPanel.add(south, BorderLayout.SOUTH);

        Component toolbar = getToolbarComponent();
        if (toolbar != null) toolbarPanel.add(toolbar, BorderLayout.WEST);

        Component status = getStatusComponent();
        if (status != null) toolbarPanel.add(status, BorderLayout.CENTER);

        Component buttons = getButtonComponent();
        if (buttons != null) toolbarPanel.add(buttons, BorderLayout.EAST);

        // The whole toolbar (buttons, status label, toggle button) sits on the east side of the
        // main panel.
        mainPanel.add(toolbarPanel, BorderLayout.EAST);

        addMainPanel();

        // The subclass hook runs once everything is built but before initialized becomes true.
        onInit();

        enableEvents(101L);
        initialized = true;
    }

    /**
     * Returns the side panel for the west slot only when isJava31 is false and a fresh layout
     * check picks WEST; getBottomComponent makes the matching SOUTH check, and both pass force so
     * sidePosition is recomputed.
     */
    protected Component getLeftComponent() {
        Component left = null;

        if (!RemoteConsoleApplet.isJava31()) {
            if (getLayoutPosition(true).equals(BorderLayout.WEST))
                left = sidePanel;
        }
        return left;
    }

    protected Component getViewComponent() {
        return logPanel;
    }

    protected Component getBottomComponent() {
        Component bottom = null;

        if (!RemoteConsoleApplet.isJava31()) {
            if (getLayoutPosition(true).equals(BorderLayout.SOUTH))
                bottom = sidePanel;
        }

        return bottom;
    }

    /**
     * Under isJava31 no button panel is added, which matches the sync button helpers below adding
     * nothing in that case.
     */
    protected Component getToolbarComponent() {
        Component toolbar = null;

        if (!RemoteConsoleApplet.isJava31()) {
            toolbar = buttonPanel;
        }

        return toolbar;
    }

    protected Component getStatusComponent() {
        return menuLabel;
    }

    protected Component getButtonComponent() {
        return toggleButton;
    }

    /**
     * The default puts the main panel north, leaving the center to the console or its scroll pane.
     */
    protected void addMainPanel()
    {
        add(mainPanel, BorderLayout.NORTH);
    }

    protected abstract void createRemoteMenus();
    protected abstract void createMenus();

    /**
     * When not allowed, monitorOnlyItem stays null and so never matches an event source in
     * itemStateChanged.
     */
    protected void addMonitorOnlyItem() {
        if (monitorOnlyAllowed) {
            monitorOnlyItem = createCheckboxItem("Monitor Only",
                                                 this, monitorOnly);
            optionsMenu.add(monitorOnlyItem);
        }
    }

    protected void addExclusiveAccessItem() {
        if (exclusiveAccessAllowed) {
            exclusiveAccessItem = createCheckboxItem("Exclusive Access",
                                                     this, exclusiveAccess);
            optionsMenu.add(exclusiveAccessItem);
        }
    }

    /**
     * Offered only when isJavaAtLeast13 holds; the filter starts off.
     */
    protected void addReadabilityFilterItem() {
        if (RemoteConsoleApplet.isJavaAtLeast13()) {
            readabilityFilterItem = createCheckboxItem("Readability Filter",
                                                       this, false);
            optionsMenu.add(readabilityFilterItem);
        }
    }

    /**
     * 100% starts checked, which agrees with the console's default scale of 1.0 used elsewhere.
     */
    protected void addScalingMenu() {
        Menu scalingMenu = new Menu("Scaling");

        scale25Item = createCheckboxItem("25%", this, false);
        scalingMenu.add(scale25Item);

        scale50Item = createCheckboxItem("50%", this, false);
        scalingMenu.add(scale50Item);

        scale100Item = createCheckboxItem("100%", this, true);
        scalingMenu.add(scale100Item);

        scaleToFitItem = createCheckboxItem("Scale to fit", this, false);
        scalingMenu.add(scaleToFitItem);

        optionsMenu.add(scalingMenu);
    }

    /**
     * With a sync hint of "Alt+F12" the first item reads "Fast Sync (Alt+F12)"; with no hint it
     * reads "Fast Sync " with a trailing space. Double Mouse Mode starts checked, and setup's
     * switchMouseHandler call then sets the real choice.
     */
    protected void addMouseHandlingMenu() {
        if (syncSupported) {
            mouseHandlingMenu = new Menu("Mouse Handling");
            fastSyncItem =
                    createMenuItem("Fast Sync "
                            + ((syncHint != null && syncHint.length() > 0) ? ("(" + syncHint + ")") : ""),
                            this);
            intelligentSyncItem = createMenuItem("Intelligent Sync", this);

            mouseModeMenu = new Menu("Mouse Mode");
            singleMouseItem =
                    createCheckboxItem("Single Mouse Mode",
                                       this, false);
            doubleMouseItem =
                    createCheckboxItem("Double Mouse Mode",
                                       this, true);
            mouseModeMenu.add(singleMouseItem);
            mouseModeMenu.add(doubleMouseItem);

            mouseHandlingMenu.add(fastSyncItem);
            mouseHandlingMenu.add(intelligentSyncItem);
            mouseHandlingMenu.add(mouseModeMenu);
            optionsMenu.add(mouseHandlingMenu);
        }
    }

    /**
     * The choice menu is kept in a MenuItem field; itemStateChanged finds cursor choices by
     * comparing each item's parent with it.
     */
    protected void addLocalCursorMenu() {
        if (!RemoteConsoleApplet.isJava31()) {
            localCursorItem = createChoiceMenu("Local Cursor",
                                               cursorManager.getCursors(), this, currentCursor);
            optionsMenu.add(localCursorItem);
        }
    }

    protected void addChatWindowItem() {
        chatWindowItem = createCheckboxItem("Chat Window", this, false);
        optionsMenu.add(chatWindowItem);
    }

    /**
     * The item is disabled when no ConsoleListener exists; updateModeItems applies the same rule
     * again when it re-enables items.
     */
    protected void addVideoSettingsMenu() {
        videoSettingsItem = createCheckboxItem("Video Settings", this, false);
        optionsMenu.add(videoSettingsItem);
        if (consoleListener == null) {
            videoSettingsItem.setEnabled(false);
        }
        refreshVideoItem = createMenuItem("Refresh Video", this);
        optionsMenu.add(refreshVideoItem);
    }

    protected void addSoftKeyboardMenu() {
        String mapping = applet.getParameter("softkbd_mapping");
        softKbdMenu = new Menu("Soft Keyboard");
        softKbdItem = new CheckboxMenuItem("Show");
        softKbdItem.addItemListener(this);
        softKbdMenu.add(softKbdItem);

        // The parameter is cut at fixed positions: characters 0 to 1 become the language and
        // everything from index 3 becomes the country, so "de-CH" gives language "de", country
        // "CH"; a value of three characters or fewer is ignored.
        if (mapping != null && mapping.length() > 3) {
            softKbdLocale = new Locale(mapping.substring(0, 2),
                    mapping.substring(3));
        }
        if (softKbdLocale == null) {
            softKbdLocale = locale;
        }
        // The mapping entry that equals softKbdLocale starts checked; if none matches, no entry is
        // checked.
        softKbdMappingMenu = createChoiceMenu("Mapping",
                                              KbdFactory.getInstance().getKbdMappingNames(), this, softKbdLocale);
        softKbdMenu.add(softKbdMappingMenu);
        optionsMenu.add(softKbdMenu);
    }

    /**
     * Parses localkbd_mapping the same way as the soft keyboard mapping and sends the chosen
     * locale to the console right away, not only when the menu is used.
     */
    protected void addLocalKeyboardMenu() {
        String mapping = applet.getParameter("localkbd_mapping");
        if (mapping != null && mapping.length() > 3) {
            localKbdLocale = new Locale(mapping.substring(0, 2), mapping.substring(3));
        }
        if (localKbdLocale == null) {
            localKbdLocale = locale;
        }
        localKbdMenu = createChoiceMenu("Local Keyboard",
                KbdFactory.getInstance().getKbdTranslatorNames(), this, localKbdLocale);
        console.setKeyboardLocale(localKbdLocale);
        optionsMenu.add(localKbdMenu);
    }

    /**
     * Hotkey menus are added only when the applet reports Netscape, and an empty menu is left out.
     */
    protected void addHotkeyMenus()
    {
        if (!applet.isNetscape())
            return;
        if (!((HotkeyMenu) kvmKeysMenu).isEmpty())
            optionsMenu.add(kvmKeysMenu);
        if (!((HotkeyMenu) hotkeysMenu).isEmpty())
            optionsMenu.add(hotkeysMenu);
    }

    protected void setRemoteDesktopItemEnabled(boolean enabled) {
        if (remoteDesktopItem != null) {
            remoteDesktopItem.setEnabled(enabled);
        }
    }

    /**
     * Each item is created even when the menu isn't shown, so selectRadioItem on normalModeItem
     * still finds its parent menu. The menu is shown only when at least one other mode exists and
     * isJavaAtLeast14 holds.
     */
    protected void addRemoteConsoleModeMenu() {
        Menu consoleModeMenu = new Menu("Remote Console Mode");
        boolean supported = false;

        normalModeItem = createCheckboxItem("Normal Mode", this, !rdpMode);
        consoleModeMenu.add(normalModeItem);

        if (this.remoteDesktopCapable) {
            remoteDesktopItem = createCheckboxItem("Remote Desktop Mode", this, rdpMode);
            consoleModeMenu.add(remoteDesktopItem);
            supported = true;
        }

        if (hostOptions != null) {
            hostAccelerationItem = createCheckboxItem("Host Acceleration Mode", this, false);
            consoleModeMenu.add(hostAccelerationItem);
            supported = true;
        }

        if (supported && RemoteConsoleApplet.isJavaAtLeast14()) {
            optionsMenu.add(consoleModeMenu);
        }

        // The remote desktop item may be listed but greyed out, depending on rdpOptionEnabled.
        setRemoteDesktopItemEnabled(rdpOptionEnabled);
    }

    /**
     * Needs options, so it is called from startSession.
     */
    protected void addEncodingMenu() {
        compressionValues = new Vector();
        compressionValues.addElement("0 - none");
        compressionValues.addElement("1 - fastest");
        compressionValues.addElement("2");
        compressionValues.addElement("3");
        compressionValues.addElement("4");
        compressionValues.addElement("5");
        compressionValues.addElement("6");
        compressionValues.addElement("7");
        compressionValues.addElement("8");
        compressionValues.addElement("9 - best");

        colorDepthValues = new Vector();
        colorDepthValues.addElement("8 bit - 256 col"); // important: the item order
        colorDepthValues.addElement("4 bit - 16 col");  // represents color depth
        colorDepthValues.addElement("4 bit - grays");   // in descending order
        colorDepthValues.addElement("2 bit - grays");
        colorDepthValues.addElement("1 bit - b/w");

        encodingMenu = new Menu("Encoding");

        // options.compression is used directly as an index, so a value of 3 checks the entry "3".
        compressionMenu = createChoiceMenu("Compression",
                toObjectArray(compressionValues), this,
                compressionValues.elementAt(options.compression));
        encodingMenu.add(compressionMenu);
        
        // options.colorDepth is 1-based: 1 checks "8 bit - 256 col" and 3 checks "4 bit - grays".
        colorDepthMenu = createChoiceMenu("Color depth",
                toObjectArray(colorDepthValues), this,
                colorDepthValues.elementAt(options.colorDepth - 1));
        encodingMenu.add(colorDepthMenu);
        
        optionsMenu.add(encodingMenu);

        // With compression 0, only the first colour depth entry stays usable.
        if (options.compression == 0) {
            setEncodingEnabled(false);
        }
    }

    /**
     * Image index 3; actionPerformed sends a byte and short message to the server when it is
     * clicked.
     */
    protected void addExtraButton(String position) {
        extraButton = new ImageButton(buttonImage, buttonSize, 3);
        extraButton.addActionListener(this);
        buttonPanel.add(extraButton, position);
    }

    /**
     * syncButton and mouseToggleButton are only created when sync is supported, so both helpers
     * add nothing otherwise.
     */
    protected void addSyncButton(String position) {
        if (!RemoteConsoleApplet.isJava31()) {
            if (syncSupported) buttonPanel.add(syncButton, position);
        }
    }

    protected void addSyncMenuButton(String position) {
        if (!RemoteConsoleApplet.isJava31()) {
            if (syncSupported) buttonPanel.add(mouseToggleButton, position);
        }
    }

    protected void onInit() {
    }

    /**
     * Passed to the LogPanel constructor in setup; subclasses override it to enable logging.
     */
    protected boolean isLogEnabled() {
        return false;
    }

    public boolean isReady() {
        return true;
    }

    /**
     * The applet's status text sits 3 pixels above the given height.
     */
    public int getTextBaseline(int height) {
        return height - 3;
    }

    /**
     * The new RFB panel becomes both rfbPanel and activeSession. The encoding menu is built here,
     * after options is set, and only once setup has finished and an encoding was selected; the
     * session is started last.
     */
    public void startSession(ConnectionOptions options) {
        this.options = options;

        activeSession = rfbPanel =
                new RfbConsolePanel(this, console, chatWindow,
                        consoleInput, consoleListener,
                        absoluteMouseHandler, relativeMouseHandler,
                        logStream, options);
        if (initialized && options.selectedEncoding != 0) {
            addEncodingMenu();
        }
        rfbPanel.start();
    }

    /**
     * Any host session is stopped before the RFB session.
     */
    public void disconnect() {
        if (hostSession != null) hostSession.stop();
        rfbPanel.stop();
    }

    /**
     * Closing disconnects first, then hides or closes each helper window; the soft keyboard window
     * is disposed only if it was ever opened.
     */
    public void close() {
        disconnect();
        logPanel.close();
        chatWindow.hide();
        if (consoleListener != null) {
            consoleListener.stop();
        }
        if (softKbdWindow != null) {
            softKbdWindow.hide();
            softKbdWindow.dispose();
        }
    }

    /**
     * Only the RFB session's connection counts for the applet state. A requested exclusive access
     * is sent as a key event once connected, and a send failure is printed, not rethrown.
     */
    public void onConnected(BaseConsolePanel source) {
        if (source == rfbPanel) {
            applet.setConnected(true);
            if (exclusiveAccess) {
                try {
                    rfbPanel.client.sendKeyEvent("exclusive", "on");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Losing either session puts the mode menu back on Normal Mode; losing the host session also
     * clears the field so later checks treat host mode as gone.
     */
    public void onDisconnected(BaseConsolePanel source) {
        if (source == rfbPanel) {
            applet.setConnected(false);
            selectRadioItem(normalModeItem);
        } else if (source == hostSession) {
            hostSession = null;
            selectRadioItem(normalModeItem);
        }
    }

    /**
     * The argument is ignored; the call only returns keyboard focus to the console, which is why
     * most button and menu handlers end with attach(null).
     */
    public void attach(Component comp) {
        console.requestFocus();
    }

    /**
     * Reads options.realHost, so the frame title is only set after startSession and only when the
     * parent is a Frame.
     */
    public void setWindowTitle(String status) {
        if (getParent() instanceof Frame) {
            ((Frame) getParent()).setTitle(options.realHost + " Remote Console" + status);
        }
    }

    /**
     * The area below the main panel: a 1024x768 panel with a 60-pixel-high main panel gives
     * 1024x708.
     */
    public Dimension getDisplaySize() {
        Dimension frameSize = getSize();
        Dimension mainSize = mainPanel.getSize();
        return new Dimension(frameSize.width, frameSize.height - mainSize.height);
    }

    /**
     * For an 800x600 remote screen the scroll pane, or this panel when not scrolling, is sized
     * 804x604; a parent Frame is then set to its preferred size, clamped to the screen in each
     * dimension.
     */
    public void resizeToFit(Dimension size) {
        (scrollMode ? scrollPane : this).setSize(size.width + PAD, size.height + PAD);

        if (getParent() instanceof Frame) {
            Frame frame = (Frame) getParent();
            Dimension frameSize = frame.getPreferredSize();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            if (frameSize.width > screenSize.width) {
                frameSize.width = screenSize.width;
            }
            if (frameSize.height > screenSize.height) {
                frameSize.height = screenSize.height;
            }

            frame.setSize(frameSize);
        }
        validate();
        attach(null);
    }

    /**
     * Moves the side panel only when a forced layout check gives a position other than the cached
     * one.
     */
    public void updateLayout() {
        if (RemoteConsoleApplet.isJava31()) return;

        if (sidePosition != getLayoutPosition(true)) {
            mainPanel.remove(sidePanel);
            mainPanel.add(sidePanel, getLayoutPosition(false));
        }
    }

    /**
     * For a Frame parent and a console that can't resize, a frame made larger than needed is
     * shrunk. Example: frame 900x700, console 850x650, preferred 800x600 gives pads 50 and 50 and
     * a new frame size of min(850, 900) by min(650, 700) = 850x650. The event is then always
     * passed on to the console.
     */
    public void processComponentEvent(ComponentEvent evt) {
        if (evt.getID() == ComponentEvent.COMPONENT_RESIZED
                && getParent() instanceof Frame
                && !console.resizable) {
            int frameWidth = getParent().getSize().width;
            int frameHeight = getParent().getSize().height;
            int consoleWidth = console.getSize().width;
            int consoleHeight = console.getSize().height;
            int desiredWidth = console.getPreferredSize().width;
            int desiredHeight = console.getPreferredSize().height;
            int padX = frameWidth - consoleWidth;
            int padY = frameHeight - consoleHeight;

            if (consoleWidth > desiredWidth || consoleHeight > desiredHeight) {
                getParent().setSize(Math.min(desiredWidth + padX, frameWidth),
                        Math.min(desiredHeight + padY, frameHeight));
            }
        }
        console.processEvent(evt);
    }

    // if softKbd is already open, change it's layout, otherwise prepare
    // for the layout for the next invocation
    public void setKeyboardLayout(String layoutName) {
        if (softKbd != null) {
            softKbd.setLayout(layoutName);
        } else {
            keyEventHandler.init(KbdFactory.getInstance().getKbdLayout(layoutName));
        }
        // Re-applying the soft keyboard mapping after a layout change keeps the chosen locale in
        // force.
        if (softKbd != null) {
            softKbd.setMapping(softKbdLocale);
        }
    }

    /**
     * The choice depends on the side panel's preferred width after layout: with the 260-pixel
     * sidebar width, a panel 300 wide goes SOUTH and one 240 wide goes WEST. Without force the
     * cached value is returned.
     */
    protected String getLayoutPosition(boolean force) {
        if (null == sidePosition || force) {
            sidePanel.doLayout();
            if (sidePanel.getPreferredSize().width > getSidebarWidth()) {
                sidePosition = BorderLayout.SOUTH;
            } else {
                sidePosition = BorderLayout.WEST;
            }
        }
        return sidePosition;
    }

    protected int getSidebarWidth() {
        return 260;
    }

    /**
     * Hiding the sidebar collapses the log panel as well; showing it again re-adds the side panel
     * at the cached position.
     */
    private void setSidebarHidden(boolean hide, boolean repack) {
        if (RemoteConsoleApplet.isJava31()) return;
        if (hide == sidebarHidden) return;

        sidebarHidden = hide;

        if (sidebarHidden) {
            logPanel.setCollapsed(true);
            mainPanel.remove(sidePanel);
        } else {
            logPanel.setCollapsed(false);
            mainPanel.add(sidePanel, getLayoutPosition(false));
        }
        if (repack) {
            validate();
        }
    }

    /**
     * Switching to scroll mode sizes the scroll pane from the console's preferred size plus PAD
     * before adding the console to it.
     */
    private void setScrollMode(boolean scrollable, boolean repack) {
        if (scrollable == scrollMode) return;

        scrollMode = scrollable;

        if (scrollMode) {
            remove(console);
            Dimension size = console.getPreferredSize();
            scrollPane.setSize(size.width+PAD, size.height+PAD);
            add(scrollPane, BorderLayout.CENTER);
            scrollPane.add(console);
        } else {
            remove(scrollPane);
            add(console, BorderLayout.CENTER);
        }
        if (repack) {
            validate();
        }
    }

    private MenuItem createMenuItem(String label,
                                    ActionListener listener) {
        MenuItem item = new MenuItem(label);
        item.addActionListener(listener);
        return item;
    }

    private CheckboxMenuItem createCheckboxItem(String label,
                                                ItemListener listener,
                                                boolean initialState) {
        CheckboxMenuItem item = new CheckboxMenuItem(label, initialState);
        item.addItemListener(listener);
        return item;
    }

    /**
     * Each value becomes a ValueMenuItem carrying the value itself; a Locale is labelled by its
     * display name and anything else by toString. Only entries equal to initialValue start
     * checked.
     */
    private Menu createChoiceMenu(String labelText,
                                  Object[] values,
                                  ItemListener listener,
                                  Object initialValue)
    {
        Menu menu = new Menu(labelText);

        for (int i = 0; i < values.length; i++) {
            String label;
            Object value = values[i];
            if (value instanceof Locale) {
                label = ((Locale) value).getDisplayName();
            } else {
                label = value.toString();
            }
            ValueMenuItem item =
                    new ValueMenuItem(label, value, value.equals(initialValue));
            item.addItemListener(listener);
            menu.add(item);
        }

        return menu;
    }

    /**
     * Emulates a radio group: every sibling in the item's parent menu is unchecked and the given
     * item checked. Every item in that menu must be a CheckboxMenuItem, or the cast fails.
     */
    private void selectRadioItem(CheckboxMenuItem selectedItem) {
        Menu menu = (Menu) selectedItem.getParent();
        for (int i = 0; i < menu.getItemCount(); i++) {
            CheckboxMenuItem item = (CheckboxMenuItem) menu.getItem(i);
            if (item != selectedItem) item.setState(false);
        }
        selectedItem.setState(true);
    }

    private void setEncodingEnabled(boolean enable) {
        // skip the first item, it stays available
        for (int i = 1; i < colorDepthMenu.getItemCount(); i++) {
            // Disabling also clears the check of each affected entry.
            CheckboxMenuItem item = (CheckboxMenuItem) colorDepthMenu.getItem(i);
            if (!enable) {
                item.setState(false);
            }
            item.setEnabled(enable);
        }
    }

    /**
     * Acts only when sync is supported and the active handler reports a button down; in that case
     * the sync button and both sync items follow the flag.
     */
    private void setMouseButtonsEnabled(boolean enabled) {
        if (syncSupported && activeMouseHandler.isButtonDown()) {
            syncButton.setEnabled(enabled);
            fastSyncItem.setEnabled(enabled);
            intelligentSyncItem.setEnabled(enabled);
        }
    }

    /**
     * The chosen handler also sets the checked mouse mode item and the toggle button image (1 or
     * 0). When the handler reports a button down, the sync controls are enabled unless in
     * monitor-only mode; otherwise they are disabled.
     */
    private void switchMouseHandler(boolean relative) {
        if (relative) {
            activeMouseHandler = relativeMouseHandler;
            selectRadioItem(singleMouseItem);
        } else {
            activeMouseHandler = absoluteMouseHandler;
            selectRadioItem(doubleMouseItem);
        }

        if (activeMouseHandler.isButtonDown()) {
            fastSyncItem.setEnabled(!monitorOnly);
            intelligentSyncItem.setEnabled(!monitorOnly);
            syncButton.setEnabled(!monitorOnly);
            if (relativeMouseHandler != null)
                mouseToggleButton.setImageIndex(1);
        } else {
            fastSyncItem.setEnabled(false);
            intelligentSyncItem.setEnabled(false);
            syncButton.setEnabled(false);
            if (relativeMouseHandler != null)
                mouseToggleButton.setImageIndex(0);
        }
        console.setMouseHandler(activeMouseHandler);
    }

    /**
     * Only stored here; the size is passed to an RDP handler when RDP mode starts.
     */
    public void setRemoteSize(int width, int height) {
        remoteWidth = width;
        remoteHeight = height;
    }

    /**
     * Enabling only sends a control byte through the RFB client and greys out the encoding menu;
     * the host session itself is created in setHostFramebufferMode. Disabling stops any host
     * session and returns the menu to Normal Mode.
     */
    public void setHostDirectMode(boolean enable) {
        if (hostOptions == null) {
            return;
        }
        if (enable) {
            logStream.println("Trying to enter Host Direct Mode");
            try {
                rfbPanel.client.sendControlByte((byte) 2);
                if (encodingMenu != null) encodingMenu.setEnabled(false);
            } catch (IOException e) {
                logStream.println("Setting Host Direct Mode failed: "
                        + e.getMessage());
            }
        } else {
            if (hostSession != null) {
                hostSession.stop();
            }
            selectRadioItem(normalModeItem);
            if (encodingMenu != null) encodingMenu.setEnabled(true);
        }
    }

    /**
     * Does nothing without hostOptions or when the mode is unchanged. Entering creates a
     * HostSession on top of rfbPanel and makes it active; leaving makes rfbPanel active again,
     * asks for a full framebuffer update, then resets the RFB panel and console input.
     */
    public void setHostFramebufferMode(boolean enable) {
        if (hostOptions == null || hostDirectMode == enable) {
            return;
        }
        hostDirectMode = enable;
        if (enable) {
            activeSession = hostSession = new HostSession(rfbPanel, hostOptions);
            hostSession.start();
            selectRadioItem(hostAccelerationItem);
        } else {
            hostSession = null;
            activeSession = rfbPanel;
            selectRadioItem(normalModeItem);
            try {
                activeSession.client.requestFullUpdate();
            } catch (IOException e) {
                logStream.println("Host Direct Mode: Unable to send Full Framebuffer Update Request message");
            }
            rfbPanel.reset();
            console.resetInput();
        }
    }

    /**
     * In RDP mode the mouse, cursor, video, encoding and host controls are disabled, and each
     * control is checked for null first. Video Settings is only re-enabled when a ConsoleListener
     * exists.
     */
    public void updateModeItems(boolean rdpModeActivated) {
        if (rdpModeActivated) {
            selectRadioItem(remoteDesktopItem);
        } else {
            selectRadioItem(normalModeItem);
        }

        if (mouseHandlingMenu != null) {
            mouseHandlingMenu.setEnabled(!rdpModeActivated);
        }
        if (syncButton != null) {
            syncButton.setEnabled(!rdpModeActivated);
        }
        if (mouseToggleButton != null) {
            mouseToggleButton.setEnabled(!rdpModeActivated);
        }
        if (localCursorItem != null) {
            localCursorItem.setEnabled(!rdpModeActivated);
        }
        if (extraButton != null) {
            extraButton.setEnabled(!rdpModeActivated);
        }
        if (videoSettingsItem != null) {
            videoSettingsItem.setEnabled(!rdpModeActivated && consoleListener != null);
        }
        if (refreshVideoItem != null) {
            refreshVideoItem.setEnabled(!rdpModeActivated);
        }
        if (encodingMenu != null) {
            encodingMenu.setEnabled(!rdpModeActivated);
        }
        if (hostAccelerationItem != null) {
            hostAccelerationItem.setEnabled(!rdpModeActivated);
        }
    }

    /**
     * Returns null unless isJavaAtLeast14 holds.
     */
    private BaseConsolePanel createRdpHandler() {
        BaseConsolePanel handler = null;
        if (RemoteConsoleApplet.isJavaAtLeast14()) {
            handler = new RdpHandlerFactory().create(this);
        }
        return handler;
    }

    // Creates RDP handler if enable is true
    public void switchRdp(boolean enable) {
        if (enable) {
            // A running host session is cut off from rfbPanel and then stopped through
            // setHostDirectMode(false) before RDP takes over.
            rdpHandler = createRdpHandler();
            if (hostSession != null) {
                hostSession.rfbPanel = null;
                setHostDirectMode(false);
            }
            rdpMouseHandler = rdpHandler.getMouseHandler();
            // The current handler is saved first so leaving RDP mode can restore it along with the
            // chosen local cursor.
            savedMouseHandler = activeMouseHandler;
            activeMouseHandler = rdpMouseHandler;
            console.setMouseHandler(activeMouseHandler);
        } else {
            activeMouseHandler = savedMouseHandler;
            rdpHandler = null;
            console.setMouseHandler(activeMouseHandler);
            // Restore current local cursor
            cursorManager.setCurrentCursor(currentCursor);
            console.setCursor(currentCursor.cursor);
        }
    }

    // Activates or deactivates RDP mode
    public void setRdpEnabled(boolean enable) {
        // The rdpMode guard keeps repeated enable calls from creating a second handler. The stored
        // remote size is passed before start.
        if (enable) {
            if (!rdpMode) {
                rdpMode = true;
                switchRdp(true);
                rdpHandler.setRemoteSize(remoteWidth, remoteHeight);
                rdpHandler.start();
                updateModeItems(true);
            }
        } else {
            // Leaving RDP mode asks the RFB server for a full update and resets input, just as
            // leaving host mode does. The mode items are updated even when RDP mode wasn't active.
            if (rdpMode) {
                rdpMode = false;
                switchRdp(false);
                try {
                    rfbPanel.client.requestFullUpdate();
                } catch (IOException e) {
                    logStream.println("RDP: Unable to send Full Framebuffer Update Request message");
                }
                rfbPanel.reset();
                console.resetInput();
            }
            updateModeItems(false);
        }
    }

    /**
     * Only requests RDP mode from the server with a control byte; rdpMode itself changes in
     * setRdpEnabled. The menu items switch at once.
     */
    public void enterRdpMode() {
        if (!rdpMode) {
            logStream.println("Trying to enter RDP Mode");
            try {
                rfbPanel.client.sendControlByte((byte) 0);
            } catch (IOException e) {
                logStream.println("Setting RDP Mode failed: " + e.getMessage());
            }
        }
        updateModeItems(true);
    }

    /**
     * Stops the RDP handler when active; rdpMode is cleared in setRdpEnabled, not here.
     */
    public void leaveRdpMode() {
        if (rdpMode) {
            logStream.println("Trying to leave RDP Mode");
            rdpHandler.stop();
        }
        updateModeItems(false);
    }

    /**
     * Each source sends its own message through rfbPanel.client; an IOException is printed, and in
     * that case attach(null) is skipped.
     */
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        try {
            if (source == syncButton) {
                rfbPanel.client.writeMessage((byte) 0);
            } else if (source == fastSyncItem) {
                rfbPanel.client.writeMessage((byte) 2);
            } else if (source == intelligentSyncItem) {
                // Intelligent sync also feeds a synthetic mouse-move at the handler's last
                // position back through the console, so the current pointer position goes out
                // right after the request.
                rfbPanel.client.writeMessage((byte) 1);
                Date now = new Date();
                MouseEvent moveEvent = new MouseEvent(console, MouseEvent.MOUSE_MOVED,
                        now.getTime(), 0,
                        activeMouseHandler.lastPosition.x,
                        activeMouseHandler.lastPosition.y,
                        0, false);
                console.processEvent(moveEvent);
            } else if (source == extraButton) {
                rfbPanel.client.sendByteShort((byte) 12, (short) 0);
            } else if (source == refreshVideoItem) {
                rfbPanel.client.sendRefreshVideo();
            } else if (source == mouseToggleButton) {
                // The toggle button flips between the two mouse modes based on which handler is
                // active.
                if (activeMouseHandler == absoluteMouseHandler)
                    enableSingleMouseMode();
                else
                    enableDoubleMouseMode();
            }
            attach(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Items are matched by reference in a fixed order. Choice-menu items (mappings, cursor,
     * compression, colour depth) are matched through their parent menu, since there is one item
     * per value.
     */
    public void itemStateChanged(ItemEvent evt) {
        MenuItem item = (MenuItem) evt.getSource();

        if (item == monitorOnlyItem) {
            setMonitorOnly(evt.getStateChange() == ItemEvent.SELECTED);
        } else if (item == exclusiveAccessItem) {
            // Exclusive access goes to the server as an "exclusive" key event with "on" or "off";
            // a failure is only logged.
            String exclusive = (evt.getStateChange() == ItemEvent.SELECTED) ? "on" : "off";
            try {
                rfbPanel.client.sendKeyEvent("exclusive", exclusive);
            } catch (Exception e) {
                logStream.println("Exclusive " + exclusive + " " + e.getMessage());
            }
            attach(null);
        } else if (item == readabilityFilterItem) {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                console.setReadabilityFilter(true);
            } else {
                console.setReadabilityFilter(false);
            }
            attach(null);
        } else if (item == scale100Item
                || item == scale50Item
                || item == scale25Item
                || item == scaleToFitItem) {
            // Fit-to-window shows the sidebar and drops the scroll pane; 100% shows the sidebar
            // and scrolls; 50% and 25% hide the sidebar to save space and scroll. Only the last
            // setScrollMode call in each branch revalidates.
            if (selectedScaleItem != item) {
                selectedScaleItem = item;
                if (item == scaleToFitItem) {
                    setSidebarHidden(false, false);
                    setScrollMode(false, true);
                    console.setScaleToFit(true);
                } else if (item == scale100Item) {
                    setSidebarHidden(false, false);
                    setScrollMode(true, true);
                    console.setScaleToFit(false);
                    console.setScale(1.0, 1.0);
                } else {
                    setSidebarHidden(true, false);
                    setScrollMode(true, false);
                    console.setScaleToFit(false);
                    if (item == scale50Item) {
                        console.setScale(0.5, 0.5);
                    } else if (item == scale25Item) {
                        console.setScale(0.25, 0.25);
                    }
                }
            }
            // Re-selecting runs even for the current item, so unchecking the checked scale entry
            // checks it again.
            selectRadioItem((CheckboxMenuItem) item);
            attach(null);
        } else if (item == chatWindowItem) {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                if (!chatWindowListening) {
                    // The closing listener unchecks the menu item when the chat window is closed
                    // from its own frame.
                    final CheckboxMenuItem source = (CheckboxMenuItem) evt.getSource();
                    chatWindow.getWindow().addWindowListener(
                            new WindowAdapter() {
                                public void windowClosing(WindowEvent event) {
                                    source.setState(false);
                                }
                            });
                    chatWindowListening = true;
                }
                chatWindow.setVisible(true);
            } else {
                chatWindow.setVisible(false);
            }
            attach(null);
        } else if (item == softKbdItem) {
            final CheckboxMenuItem source = (CheckboxMenuItem) item;
            // Created on first use with the current mapping and session name; the same closing
            // listener keeps the Show item in step with the window.
            if (null == softKbdWindow) {
                softKbd = KbdFactory.getInstance().getSoftKbd(keyEventHandler, softKbdLocale, this.sessionName);
                softKbdWindow = softKbd.getAsWindow(this);

                softKbdWindow.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent event) {
                        source.setState(false);
                    }
                });
            }
            if (source.getState()) {
                Point location = getLocationOnScreen();
                Dimension s = getSize();
                Dimension ws = softKbdWindow.getSize();
                // Puts the window near the panel's lower-right corner: a 1000x700 panel and a
                // 600x200 window shift the panel's screen location by 404 and 504.
                location.translate(s.width - ws.width + 4,
                        s.height - ws.height + 4);
                softKbdWindow.setLocation(location);
                softKbdWindow.show();
            } else {
                // After dispose the window object is kept, so the next Show calls show on the same
                // window again.
                softKbdWindow.hide();
                softKbdWindow.dispose();
            }
        } else if ((item.getParent() != null && item.getParent() == softKbdMappingMenu) ||
                item.getParent() == localKbdMenu) {
            ValueMenuItem selectedMenuItem = (ValueMenuItem) item;

            // A new soft keyboard mapping is applied to an open keyboard and also saved on the
            // server as a "softkbd_mapping" key event.
            if (softKbdMappingMenu == item.getParent()) {
                softKbdLocale = (Locale) selectedMenuItem.value;
                if (softKbd != null) {
                    softKbd.setMapping(softKbdLocale);
                }
                try {
                    rfbPanel.client.sendKeyEvent("softkbd_mapping",
                            softKbdLocale.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (localKbdMenu == item.getParent()) {
                // The local keyboard locale changes how the console translates keys, and it is
                // saved on the server as "localkbd_mapping".
                localKbdLocale = (Locale) selectedMenuItem.value;
                console.setKeyboardLocale(localKbdLocale);
                try {
                    rfbPanel.client.sendKeyEvent("localkbd_mapping",
                            localKbdLocale.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            selectRadioItem(selectedMenuItem);
        } else if (item.getParent() != null && item.getParent() == localCursorItem) {
            ValueMenuItem selectedMenuItem = (ValueMenuItem) item;
            // The chosen cursor becomes the one restored after RDP mode, and its name is saved on
            // the server as "local_cursor".
            currentCursor = (NamedCursor) selectedMenuItem.value;
            cursorManager.setCurrentCursor(currentCursor);
            console.setCursor(currentCursor.cursor);
            try {
                rfbPanel.client.sendKeyEvent("local_cursor",
                        currentCursor.name);
            } catch (Exception e) {
                e.printStackTrace();
            }
            selectRadioItem(selectedMenuItem);
        } else if (item == videoSettingsItem) {
            // Only reachable when a ConsoleListener exists, since the item is disabled otherwise;
            // the listener window gets its closing hook once.
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                if (!videoListenerAdded) {
                    final CheckboxMenuItem source = (CheckboxMenuItem) evt.getSource();
                    consoleListener.getWindow().addWindowListener(
                            new WindowAdapter() {
                                public void windowClosing(WindowEvent event) {
                                    source.setState(false);
                                }
                            });
                    videoListenerAdded = true;
                }
                consoleListener.setVisible(true);
            } else {
                consoleListener.setVisible(false);
            }
        } else if (item == singleMouseItem) {
            enableSingleMouseMode();
        } else if (item == doubleMouseItem) {
            enableDoubleMouseMode();
        } else if (item == normalModeItem) {
            // Normal Mode leaves RDP mode if active, otherwise host direct mode if active.
            if (rdpMode) {
                leaveRdpMode();
            } else if (hostDirectMode) {
                setHostDirectMode(false);
            }
        } else if (item == remoteDesktopItem) {
            enterRdpMode();
        } else if (item == hostAccelerationItem) {
            // Host acceleration first leaves RDP mode, then asks for host direct mode unless
            // already in it.
            if (rdpMode) {
                leaveRdpMode();
            }
            if (!hostDirectMode) {
                setHostDirectMode(true);
            }
        } else if (item.getParent() != null && item.getParent() == compressionMenu) {
            ValueMenuItem selectedMenuItem = (ValueMenuItem) item;
            int index;
            int compression = options.compression;
            int colorDepth = options.colorDepth;

            // Finds the entry's index by reference comparison against the strings createChoiceMenu
            // used as labels, so choosing "3" gives index 3; a label not in the vector would run
            // past the end and throw.
            for (index = 0; compressionValues.elementAt(index) != selectedMenuItem.getLabel(); index++) {
            }

            // Only a real change rebuilds the encodings. The color-depth flag passed to refresh
            // reports whether buildEncodings changed colorDepth, and a compression of 0 disables
            // the lower colour depth entries again.
            if (compression != index) {
                options.compression = index;
                options.selectedEncoding = 2;

                applet.buildEncodings(options);
                setEncodingEnabled(options.compression != 0);
                try {
                    activeSession.refresh(options.colorDepth != colorDepth);
                } catch (Exception e) {
                    logStream.println("Can't send new format and encodings: " + e);
                }
            }
            selectRadioItem(selectedMenuItem);
        } else if (item.getParent() != null && item.getParent() == colorDepthMenu) {
            ValueMenuItem selectedMenuItem = (ValueMenuItem) item;
            int index;
            int colorDepth = options.colorDepth;

            // Same lookup as for compression, but stored 1-based: choosing "4 bit - grays" (index
            // 2) sets colorDepth 3. A colour depth change always refreshes with the pixel format
            // flag set.
            for (index = 0; colorDepthValues.elementAt(index) != selectedMenuItem.getLabel(); index++) {
            }

            if (colorDepth != index + 1) {
                options.colorDepth = index + 1;
                options.selectedEncoding = 2;

                applet.buildEncodings(options);
                try {
                    activeSession.refresh(true);
                } catch (Exception e) {
                    logStream.println("Can't send new format and encodings: " + e);
                }
            }
            selectRadioItem(selectedMenuItem);
        }
    }

    /**
     * Console, side panel and listener are switched first, and the monitorOnly field last;
     * setMouseButtonsEnabled doesn't read that field.
     */
    private void setMonitorOnly(boolean set) {
        console.setMonitorOnly(set);
        sidePanel.setMonitorOnly(set);
        if (consoleListener != null) {
            consoleListener.setMonitorOnly(set);
        }
        toggleButton.setImageIndex(set ? 5 : 4);
        attach(null);
        setMouseButtonsEnabled(!set);
        monitorOnly = set;
    }

    protected String getHotkeyHint() {
        return "Please define a mouse hotkey in Remote Console Settings.";
    }

    /**
     * Without a relative handler, a non-modal dialog explains why (old VM, no hotkey hint, or
     * unknown) and the panel stays in double mouse mode. Otherwise the mode switches and "yes" is
     * saved on the server.
     */
    public void enableSingleMouseMode() {
        if (relativeMouseHandler == null) {
            String message;
            if (!RemoteConsoleApplet.isJavaAtLeast13()) {
                message = "Java VM too old, need at least version 1.3 for single mouse mode.";
            } else if (syncHint == null || syncHint.length() == 0) {
                message = getHotkeyHint();
            } else {
                message = "Unknown error while activating single mouse mode.";
            }
            Dialog dialog = new MessageDialog(message, "Could not activate single mouse mode", false, true);
            dialog.show();
            dialog.dispose();
            switchMouseHandler(false);
            return;
        }

        switchMouseHandler(true);

        logStream.println("Single mouse mode (click into screen to start)");

        saveExclusiveMouse("yes");
    }

    public void enableDoubleMouseMode() {
        switchMouseHandler(false);

        logStream.println("Double mouse mode (use 'Keyboard/Mouse Settings' to setup)");

        saveExclusiveMouse("no");
    }

    /**
     * Saves the mouse mode on the server as an "exclusive_mouse" key event; a failure is logged,
     * not thrown.
     */
    public void saveExclusiveMouse(String exclusive) {
        try {
            rfbPanel.client.sendKeyEvent("exclusive_mouse", exclusive);
        } catch (IOException e) {
            logStream.println("Saving single mouse mode failed: " + e.getMessage());
        }
    }

    /**
     * Copies in order, so a menu index equals the vector index the encoding handlers look up.
     */
    private Object[] toObjectArray(Vector vector) {
        Object[] array = new Object[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            array[i] = vector.elementAt(i);
        }
        return array;
    }

    /**
     * Holds the Class for this base class once it has been looked up for the RDP constructor
     * signature; classForName turns a missing class into NoClassDefFoundError.
     */
    static Class serverPanelClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The RDP handler class is loaded through a URLClassLoader from rcrdp.jar at the applet's code
     * base, with the applet's loader as parent. The constructor is found once and kept in
     * rdpHandlerConstructor.
     */
    class RdpHandlerFactory {
        public BaseConsolePanel create(ServerConsolePanelBase serverPanel) {
            Dimension desktopSize = new Dimension(remoteWidth, remoteHeight);
            BaseConsolePanel rdpHandler = null;

            try {
                if (rdpHandlerConstructor == null) {
                    String codeBase = applet.getCodeBase().toString();
                    String jarURL = "jar:" + codeBase + "rcrdp.jar!/";
                    ClassLoader parentLoader = applet.getClass().getClassLoader();
                    ClassLoader classLoader =
                            new URLClassLoader(new URL[]{new URL(jarURL)}, parentLoader);

                    Class rdpHandlerClass = Class.forName("nn.pp.rcrdp.RDPHandler", false, classLoader);
                    // getConstructor matches parameter types exactly, and these are the runtime
                    // classes of the arguments, so the handler must declare exactly those classes;
                    // localKbdLocale must already be set, or getClass fails.
                    Class[] ctorParameters = {
                            serverPanelClass != null ?
                                    serverPanelClass : (serverPanelClass = classForName("nn.pp.remoteconsole.ServerConsolePanelBase")),
                            console.getClass(),
                            consoleInput.getClass(),
                            logStream.getClass(),
                            options.getClass(),
                            desktopSize.getClass(),
                            localKbdLocale.getClass(),
                            rfbPanel.getClass(),
                    };
                    rdpHandlerConstructor = rdpHandlerClass.getConstructor(ctorParameters);
                }
                // The arguments are passed in the same order as the types above, with the desktop
                // size taken from remoteWidth and remoteHeight at call time.
                Object[] ctorArguments = {
                        serverPanel,
                        console,
                        consoleInput,
                        logStream,
                        options,
                        desktopSize,
                        localKbdLocale,
                        rfbPanel,
                };
                // Any failure in loading, lookup or construction is printed and the method returns
                // null.
                rdpHandler = (BaseConsolePanel) rdpHandlerConstructor.newInstance(ctorArguments);

            } catch (Exception e) {
                System.out.println("loadRDPHandler: " + e);
                e.printStackTrace();
            }
            return rdpHandler;
        }
    }
}
