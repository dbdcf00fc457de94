/*
 * Shows a modal dialog where the user enters a license key, then downloads and installs the
 * license for that key. A single lazily created instance is shared through getRegistrationDialog.
 * showRegistrationWindow builds the window and its controls, and addActionListener wires Submit
 * and Cancel by matching the button labels. Submit with a non-empty key calls
 * LicenseHelper.downloadLicense, installs the license on HTTP 200 and refreshes the manager GUI,
 * then closes the window whatever the outcome. A null registrationWindow marks that no dialog is
 * open; the Submit, Cancel and Escape handlers, and the JFrame close listener, all dispose the
 * window and reset it to null, so the next show builds a fresh one.
 */
package com.velledex.manager;

import com.velledex.common.manager.ManagerGUI;
import com.velledex.common.manager.ProductInfo;
import com.velledex.manager.utilities.JHyperlinkLabel;
import com.velledex.manager.utilities.LicenseHelper;
import com.velledex.utilities.MoboIcons;
import com.velledex.utilities.gui.GuiHelper;
import com.velledex.utilities.logging.MoboLogger;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.HttpURLConnection;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Contains source for the UI portion of the Registration dialog.
 */
public final class RegistrationDialog
{
    final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(RegistrationDialog.class.getName());

    /**
     * Created on the first call to getRegistrationDialog and never reset, so every caller shares
     * the same fields.
     */
    private static RegistrationDialog registrationDialog = null;

    /**
     * Null whenever no dialog is open. showRegistrationWindow only builds a window while this is
     * null, and the Submit, Cancel and Escape handlers, like the JFrame close listener, reset it
     * after disposing.
     */
    JDialog registrationWindow;

    private JPanel informationPanel;

    private JHyperlinkLabel txidLabel1;

    private JLabel txidLabel2;

    /**
     * Read by the Submit listener and by clearEscapeAction; a new field replaces it each time the
     * window is built.
     */
    private JTextField txidTextField;

    private JPanel txidFieldPanel;

    private JPanel buttonPanel;

    private JButton submitButton;

    private JButton cancelButton;

    /**
     * Evaluated once, when the single instance is constructed, so a later change of license type
     * does not change this text. The word Trial appears only for an FTP license.
     */
    private final String txidFieldLabel1 =
        "<html>To continue using " + ProductInfo.INSTANCE.getName() + " after the "
            + (LicenseHelper.isFTPLicense() ? "Trial " : "") + " license expires,<br/>you must purchase a license key.</html>";

    private final String txidFieldLabel2 = "<html>Please enter your <b>license key</b> here:</html>";

    /**
     * addActionListener also matches on this text, so a button's text must equal it exactly to get
     * the Submit listener. The same holds for cancelButtonLabel.
     */
    private final String submitButtonLabel = "Submit";

    private final String cancelButtonLabel = "Cancel";

    private RegistrationDialog()
    {
        super();
    }

    /**
     * Attaches the matching listener to a dialog button or frame.
     *
     * @param object the button or frame to attach a listener to.
     */
    private void addActionListener(final Object object)
    {
        // Dispatch goes by the runtime class name. A name containing JButton gets a button
        // listener, one containing JFrame gets a window listener, and any other object gets
        // nothing.
        boolean isRegistrationDialog = false;
        if (object.getClass().getName().indexOf("JButton") != -1)
        {
            final JButton button = (JButton) object;

            // A button whose text matches neither label gets no listener.
            if (button.getText().equals(submitButtonLabel))
            {
                button.addActionListener(new ActionListener()
                {
                    public void actionPerformed(final ActionEvent event)
                    {
                        // An empty key only shows an alert; the dialog stays open for another try.
                        if (getTxidTextField().getText().length() == 0)
                        {
                            ManagerUtility.showDialogAlert("Please enter your License Key.", false);
                        }
                        else
                        {
                            try
                            {
                                final int code = LicenseHelper.downloadLicense(getTxidTextField().getText());

                                // Any other status is treated as a wrong key, and no install is
                                // attempted.
                                if (code == HttpURLConnection.HTTP_OK)
                                {
                                    try
                                    {
                                        // The GUI is refreshed only if installLicense returns
                                        // without throwing, so a failed install leaves the
                                        // displayed license status unchanged.
                                        LicenseHelper.installLicense();
                                        ManagerGUI.getManagerGUI().reflectLicenseStatus();

                                        JOptionPane.showMessageDialog(registrationWindow,
                                            "License Installation Successful", "License Installation Successful",
                                            JOptionPane.INFORMATION_MESSAGE);
                                    }
                                    catch (final Exception e)
                                    {
                                        JOptionPane.showMessageDialog(registrationWindow, "License Installation Failed",
                                            "License Installation Failed", JOptionPane.INFORMATION_MESSAGE);

                                        LOGGER.error("Exception installing license: " + e);
                                    }
                                }
                                else
                                {
                                    JOptionPane.showMessageDialog(registrationWindow,
                                        "Please check that your license key is correct as entered.",
                                        "License Installation Failed", JOptionPane.INFORMATION_MESSAGE);
                                }
                            }
                            catch (final Exception e)
                            {
                                JOptionPane.showMessageDialog(registrationWindow, "License Installation Failed",
                                    "License Installation Failed", JOptionPane.INFORMATION_MESSAGE);
                                LOGGER.error("Exception downloading license " + e);
                            }

                            // Reached after success and after every failure, so any submit with a
                            // key closes the dialog, and the user must reopen it and retype the
                            // key to try again.
                            registrationWindow.dispose();
                            registrationWindow = null;
                        }
                    }
                });
            }
            else if (button.getText().equals(cancelButtonLabel))
            {
                button.addActionListener(new ActionListener()
                {
                    public void actionPerformed(final ActionEvent event)
                    {
                        // Cancel asks for confirmation when a key has been typed.
                        clearEscapeAction();
                    }
                });
            }
        }
        else if (object.getClass().getName().indexOf("JFrame") != -1)
        {
            isRegistrationDialog = true;
        }

        if (isRegistrationDialog)
        {
            ((JFrame) object).addWindowListener(new WindowAdapter()
            {
                // The listener acts on registrationWindow, not on the frame it is attached to, so
                // closing that frame disposes whichever dialog is currently open.
                public void windowClosing(final WindowEvent we)
                {
                    registrationWindow.dispose();
                    registrationWindow = null;
                }
            });
        }
    }

    /**
     * Creates a window button with the supplied parameter.
     *
     * @param buttonLabel the label for the button.
     * @param alignment the alignment for the button.
     * @param width the preferred width of the button.
     * @param height the preferred height of the button.
     * @return button a JButton.
     */
    private JButton createWindowButton(final String buttonLabel, final int alignment, final int width, final int height)
    {
        final JButton button = new JButton(buttonLabel);
        button.setHorizontalAlignment(alignment);
        button.setPreferredSize(new Dimension(width, height));
        // The listener chosen depends on buttonLabel, so only the two dialog labels give a button
        // any behaviour.
        addActionListener(button);

        return button;
    }

    /**
     * Get registration dialog.
     *
     * @return the registration dialog.
     */
    public synchronized static RegistrationDialog getRegistrationDialog()
    {
        // The method is synchronized on the class, so concurrent first calls still create only one
        // instance.
        if (registrationDialog == null)
        {
            registrationDialog = new RegistrationDialog();
        }

        return registrationDialog;
    }

    /**
     * Closes the dialog, asking for confirmation first if a license key has been entered.
     */
    public void clearEscapeAction()
    {
        int option = JOptionPane.YES_OPTION;

        // If nothing has been typed, the dialog closes at once; otherwise the user is asked, with
        // No preselected.
        if (getTxidTextField().getText() != null && !getTxidTextField().getText().isEmpty())
        {
            final Object[] options = new Object[] { "    Yes    ", "    No    " };

            // showOptionDialog returns the index of the chosen option. Yes gives 0, which equals
            // YES_OPTION. No gives 1 and closing the prompt gives CLOSED_OPTION (-1); both keep
            // the dialog open.
            option =
                JOptionPane.showOptionDialog(registrationWindow,
                    "Are you sure that you want to discard the data you entered?", "",

                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
        }

        if (option == JOptionPane.YES_OPTION)
        {
            registrationWindow.dispose();
            registrationWindow = null;
        }
    }

    /**
     * Gets the default toolkit and a dimension as the screen size.
     *
     * @return screen a Dimension.
     */
    public Dimension getScreen()
    {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }

    /**
     * Gets the JTextField used to display the txid.
     *
     * @return the JTextField.
     */
    public JTextField getTxidTextField()
    {
        return txidTextField;
    }

    /**
     * Sets the text field used to display the registration key.
     *
     * @param txidTextField the registration key to display.
     */
    public void setTxidTextField(final JTextField txidTextField)
    {
        this.txidTextField = txidTextField;
    }

    /**
     * Builds out the registration dialog, providing information for the user and on buttons to action on the info
     * provided.
     *
     * @param managerFrame the parent frame.
     */
    public void showRegistrationWindow(final JFrame managerFrame)
    {
        // A second call while a dialog is already open does nothing.
        if (registrationWindow == null)
        {
            // The dialog is modal, so the final setVisible(true) blocks the calling thread until
            // the dialog is disposed.
            registrationWindow =
                new JDialog(managerFrame, "Register " + ProductInfo.INSTANCE.getName(), true);

            final Border outerBorder = BorderFactory.createEmptyBorder(8, 8, 5, 8);
            final TitledBorder innerBorder = BorderFactory.createTitledBorder("");
            final CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(outerBorder, innerBorder);

            // The information panel is 210 pixels high and the button panel 45, adding up to 255,
            // within the 275-pixel window height set below.
            informationPanel = GuiHelper.createPanel(455, 210, new FlowLayout(FlowLayout.LEFT, 0, 0));
            informationPanel.setBorder(compoundBorder);

            // Form for txid.
            txidLabel1 = new JHyperlinkLabel(txidFieldLabel1);
            txidLabel1.setPreferredSize(new Dimension(400, 50));
            txidLabel2 = new JLabel(txidFieldLabel2);
            txidLabel2.setPreferredSize(new Dimension(320, 50));
            txidTextField = new JTextField();
            txidTextField.setPreferredSize(new Dimension(325, 25));
            txidFieldPanel = GuiHelper.createPanel(425, 155, new FlowLayout(FlowLayout.LEFT, 30, 0));

            txidFieldPanel.add(txidLabel1);
            txidFieldPanel.add(txidLabel2);
            txidFieldPanel.add(txidTextField);

            informationPanel.add(txidFieldPanel);

            submitButton = createWindowButton(submitButtonLabel, JButton.CENTER, 75, 25);
            cancelButton = createWindowButton(cancelButtonLabel, JButton.CENTER, 75, 25);
            submitButton.setEnabled(true);
            buttonPanel = GuiHelper.createPanel(455, 45, new FlowLayout(FlowLayout.RIGHT, 10, 0));
            buttonPanel.add(submitButton);
            buttonPanel.add(cancelButton);

            // Pressing Enter triggers Submit through the root pane's default button.
            registrationWindow.getRootPane().setDefaultButton(submitButton);

            registrationWindow.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            registrationWindow.add(informationPanel);
            registrationWindow.add(buttonPanel);
            registrationWindow.setSize(460, 275);
            MoboIcons.ALL.setWindowIcons(registrationWindow);
            registrationWindow.setLocationRelativeTo(managerFrame);
            registrationWindow.setResizable(false);

            addActionListener(registrationWindow);

            // Escape closes at once, without the confirmation that Cancel asks for, even when a
            // key has been typed.
            GuiHelper.registerEscapeAction(registrationWindow, new AbstractAction()
            {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent e)
                {
                    registrationWindow.dispose();
                    registrationWindow = null;
                }
            });

            registrationWindow.setVisible(true);
        }
    }
}
