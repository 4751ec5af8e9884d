package nn.pp.remoteconsole;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A label that takes its text from the popup menu, opens that menu directly below itself when
 * pressed, and draws a raised border while the mouse is over it.
 */
public class PopupMenuLabel extends Label implements MouseListener, MouseMotionListener {

  public PopupMenuLabel(PopupMenu menu) {
    super(menu.getLabel(), Label.CENTER);
    // The menu title is copied to this label by the super call before the menu's own label is
    // cleared, so the title appears only here. Cleared to "": the X11 popup peer of current JVMs
    // fails on a null label.
    menu.setLabel("");
    popupMenu=menu;
    addItemListeners(popupMenu, new MenuItemListener());
    // The popup is added to this label because show() requires the origin component to be the
    // popup's parent or inside it.
    add(popupMenu);
    setBackground(SystemColor.control);
    addMouseListener(this);
    addMouseMotionListener(this);
  }

  private boolean mouseOver=false;
  private PopupMenu popupMenu;

  // This method adds a common listener instance to all items in a menu
  // (item listener for checkbox items, action listener otherwise).
  // Submenus are traversed recursively.
  private void addItemListeners (Menu menu, MenuItemListener listener) {
    for (int i=0; i<menu.getItemCount(); i++) {
      MenuItem item = menu.getItem(i);
      if (item instanceof Menu)
        addItemListeners((Menu)item, listener);
      else if (item instanceof CheckboxMenuItem)
        ((CheckboxMenuItem)item).addItemListener(listener);
      else
        item.addActionListener(listener);
    }
  }

  /**
   * Choosing any item, plain or checkbox, drops the hover border, since the pointer state at that
   * moment is unknown.
   */
  class MenuItemListener implements ActionListener, ItemListener {
    public void actionPerformed(ActionEvent event) {
      mouseOver=false;
      repaint();
    }
    public void itemStateChanged(ItemEvent e) {
      mouseOver=false;
      repaint();
    }
  }

  public void paint(Graphics g) {
    super.paint(g);
    if (mouseOver) {
      int x = getSize().width-1;
      int y = getSize().height-1;
      g.setColor(SystemColor.controlHighlight);
      g.drawLine(0, 0, x, 0);
      g.drawLine(0, 0, 0, y);
      g.setColor(SystemColor.controlShadow);
      g.drawLine(0, y, x, y);
      g.drawLine(x, 0, x, y);
    }
  }

  /**
   * The background clear is skipped; only the one-pixel edge is redrawn in the control colour,
   * which erases an old highlight before paint runs.
   */
  public void update(Graphics g) {
    g.setColor(SystemColor.control);
    g.drawRect(0, 0, getSize().width-1, getSize().height-1);
    paint(g);
  }

  // Mouse listener methods

  public void mouseReleased(MouseEvent event) {}

  public void mouseEntered(MouseEvent event) {
    mouseOver=true;
    repaint();
  }

  public void mouseExited(MouseEvent event) {
    mouseOver=false;
    repaint();
  }

  public void mousePressed(MouseEvent event) {
    // The cast requires every event source to be a Label.
    Component label=(Label) event.getSource();
    // The menu opens at the label's bottom-left corner.
    popupMenu.show(label, 0, label.getSize().height);
  }

  public void mouseClicked(MouseEvent event) {}

  // Mouse motion listener methods

  public void mouseMoved(MouseEvent event) {}

  public void mouseDragged(MouseEvent event) {}

}
