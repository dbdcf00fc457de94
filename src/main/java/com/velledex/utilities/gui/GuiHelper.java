/*
 * Static factory helpers that build Swing widgets with shared sizes and transparency, plus a few
 * window utilities. Buttons made here log each press through the class logger before passing the
 * event on. createProgressDialog and runWithProgress work as a pair. The first builds a modal
 * dialog the user cannot close, with an indeterminate bar. The second shows that dialog, starts
 * the task on a new thread once the dialog opens, and disposes the dialog when the task ends.
 * Escape binding and screen centering act on components the caller has already built.
 */
package com.velledex.utilities.gui;

import com.velledex.utilities.MoboIcons;
import com.velledex.utilities.logging.MoboLogger;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

public class GuiHelper
{
	public static final int GUI_BUTTON_HEIGHT = 25;

	public static final int GUI_BUTTON_WIDTH = 80;

	/**
	 * False makes the panels and check boxes built here transparent, so the parent's background
	 * shows through.
	 */
	public static final boolean GUI_IS_OPAQUE = false;

	public static final int GUI_PROGRESSBAR_HEIGHT = 20;

	public static final int GUI_PROGRESSBAR_WIDTH = 200;

	/**
	 * Taken from MoboLogger, so setLoggingLevel there also changes this logger's level.
	 */
	final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(GuiHelper.class.getName());

	private GuiHelper()
	{
		// Fires only with assertions enabled; the private constructor already keeps other classes
		// from making instances.
		assert (false);
	}

	public static Border createBorder(String name, int top, int left, int bottom, int right)
	{
		return BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(top, left, bottom, right),
				BorderFactory.createTitledBorder(name));
	}

	public static JButton createButton(String label, String tooltip, int x, int y, int mnemonic,
			final ActionListener listener)
	{
		final JButton button = new JButton(label);
		button.setHorizontalAlignment(SwingConstants.CENTER);
		button.setPreferredSize(new Dimension(x, y));
		// mnemonic is a KeyEvent key code, e.g. KeyEvent.VK_O, used as the Alt shortcut.
		button.setMnemonic(mnemonic);
		button.setToolTipText(tooltip);
		// The wrapper logs the button's text as it is at press time, then forwards the event; with
		// a null listener the press is still logged.
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				LOGGER.info("Button pressed: " + button.getText());

				if (listener != null)
				{
					listener.actionPerformed(e);
				}
			}
		});

		return button;
	}

	public static JCheckBox createCheckBox(String label, int labelChar, boolean checked, boolean enabled,
			final ItemListener listener)
	{
		JCheckBox menuButton = new JCheckBox(label);
		menuButton.setOpaque(GUI_IS_OPAQUE);
		menuButton.setMnemonic(labelChar);
		menuButton.setSelected(checked);
		menuButton.setEnabled(enabled);

		// A null listener just leaves the check box with no item listener.
		if (listener != null)
		{
			menuButton.addItemListener(listener);
		}

		return menuButton;
	}

	public static JLabel createLabel(String label, int labelX, int labelY)
	{
		return createLabel(label, labelX, labelY, null);
	}

	public static JLabel createLabel(String label, int labelX, int labelY, Character disp)
	{
		JLabel jLabel = new JLabel(label);
		jLabel.setPreferredSize(new Dimension(labelX, labelY));
		// A null disp leaves the label with no displayed mnemonic.
		if (disp != null)
		{
			jLabel.setDisplayedMnemonic(disp);
		}
		return jLabel;
	}

	public static JPanel createPanel(int x, int y, LayoutManager layout)
	{
		return createPanel(new Dimension(x, y), layout, null);
	}

	public static JPanel createPanel(Dimension size, LayoutManager layout, Border border)
	{
		JPanel panel = new JPanel();
		panel.setOpaque(GUI_IS_OPAQUE);
		// Each null argument keeps the JPanel default, so a null layout leaves FlowLayout in
		// place.
		if (size != null)
		{
			panel.setPreferredSize(size);
		}

		if (layout != null)
		{
			panel.setLayout(layout);
		}

		if (border != null)
		{
			panel.setBorder(border);
		}

		return panel;
	}

	public static JDialog createProgressDialog(Window parent, String title, String msg)
	{
		final JProgressBar progressBar = new JProgressBar(0, 100);
		progressBar.setPreferredSize(new Dimension(GUI_PROGRESSBAR_WIDTH, GUI_PROGRESSBAR_HEIGHT));
		progressBar.setString(msg);
		// Indeterminate mode ignores the 0..100 range and animates, while setStringPainted shows
		// msg over the bar.
		progressBar.setIndeterminate(true);
		progressBar.setStringPainted(true);

		JPanel panel = new JPanel();
		panel.setOpaque(GUI_IS_OPAQUE);
		// The panel is 10 pixels larger than the bar in each direction so the bar fits inside the
		// default FlowLayout's 5-pixel gaps.
		panel.setPreferredSize(new Dimension(GUI_PROGRESSBAR_WIDTH + 10, GUI_PROGRESSBAR_HEIGHT + 10));
		panel.add(progressBar);

		JDialog dialog = new JDialog(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.getContentPane().add(panel);
		dialog.pack();
		MoboIcons.ALL.setWindowIcons(dialog);
		dialog.setLocationRelativeTo(parent);
		dialog.toFront();

		// The title-bar close button does nothing, so only dispose, as runWithProgress calls it,
		// removes the dialog.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		return dialog;
	}

	public static JSpinner createSpinner(int val, int minCap, int maxCap, int step, String label)
	{
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(val, minCap, maxCap, step);
		JSpinner spinner = new JSpinner(spinnerModel);
		// Width grows with the number of digits in maxCap: maxCap 100 gives (10 + 1) * 20 + 15 =
		// 235 pixels, and maxCap 9 gives 35; height matches the buttons.
		spinner.setPreferredSize(new Dimension((maxCap / 10 + 1) * 20 + 15, GUI_BUTTON_HEIGHT));

		JLabel numLabel = new JLabel(label);
		numLabel.setLabelFor(spinner);
		return spinner;
	}
	
	public static JSpinner createSpinner(int val, int minCap, int maxCap, int step, JLabel numLabel)
	{
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(val, minCap, maxCap, step);
		JSpinner spinner = new JSpinner(spinnerModel);
		// numLabel must not be null; unlike the other overload, this one sets no preferred size.
		numLabel.setLabelFor(spinner);
		return spinner;
	}

	public static Dimension getScreen()
	{
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	public static void registerEscapeAction(final JComponent component, final Action escapeAction)
	{
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		// Bound in both input maps so Escape fires whether the component itself or anything else
		// in its window has focus; a second call replaces the action under the same ESCAPE key.
		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "ESCAPE");
		component.getInputMap(JComponent.WHEN_FOCUSED).put(stroke, "ESCAPE");
		component.getActionMap().put("ESCAPE", escapeAction);
	}

	public static void registerEscapeAction(final JDialog dialog, final Action escapeAction)
	{
		// The root pane spans the whole dialog, so Escape works from any focused child.
		registerEscapeAction(dialog.getRootPane(), escapeAction);
	}

	public static void runWithProgress(final JDialog progressDialog, final Runnable backgroundTask)
	{
		final Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					backgroundTask.run();
				}
				finally
				{
					// Runs even when the task throws, so the dialog always closes and the blocked
					// setVisible call below returns.
					progressDialog.dispose();
				}
			}
		};

		progressDialog.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(WindowEvent e)
			{
				// Removed first so that reopening the dialog does not start the same thread again,
				// which Thread would reject with IllegalThreadStateException.
				progressDialog.removeWindowListener(this);
				thread.start();
			}
		});
		// The dialog is application-modal, so this blocks until dispose(); the thread is started
		// once the dialog has opened, so its dispose() always comes after the dialog is shown.
		progressDialog.setVisible(true);
	}

	public static void setLocationCentered(Component component)
	{
		// Uses the component's current size, so call it after pack or setSize; a 400x300 component
		// on a 1920x1080 screen lands at (760, 390).
		component.setLocation(GuiHelper.getScreen().width / 2 - component.getSize().width / 2,
				GuiHelper.getScreen().height / 2 - component.getSize().height / 2);
	}
}
