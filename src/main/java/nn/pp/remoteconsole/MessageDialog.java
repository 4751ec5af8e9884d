/*
 * Builds a one-message dialog, with the label in the centre and the OK button in its own panel
 * along the bottom. The OK button and the window's close box both only hide the dialog, and for a
 * modal dialog that hiding is what lets a waiting show() return.
 */
package nn.pp.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A message with an OK button; show() waits for it when the dialog is modal.
 */
public class MessageDialog extends Dialog implements ActionListener {

    public MessageDialog(String message, String title, boolean resizable, boolean modal) {
        // The dialog is owned by a new hidden frame, so it needs no parent window from the caller.
        super(new Frame(), title, modal);
        setResizable(resizable);
        add(new Label(message), BorderLayout.CENTER);
        Panel buttons = new Panel();
        Button okButton = new Button("OK");
        okButton.addActionListener(this);
        buttons.add(okButton);
        add(buttons, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        setVisible(false);
    }
}
