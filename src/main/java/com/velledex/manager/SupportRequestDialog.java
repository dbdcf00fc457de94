/*
 * Builds and shows a modal Swing form for reporting a problem, checks the entries on Submit and
 * hands a copy of them to a daemon thread that posts the report with delayed retries.
 * showSupportRequestWindow creates the components. It wires the buttons through createWindowButton
 * and addActionListener, which choose each button's behaviour by its text. A valid Submit
 * snapshots the form into a ProblemReport and optionally builds the debug zip under a progress
 * dialog. It then starts ProblemReport.run, which calls sendPost until it succeeds or the retries
 * run out. The static lastNameField and lastEmailField carry the entered name and email into the
 * next window, and getSupportRequestDialog hands out one shared instance.
 */
package com.velledex.manager;

import com.velledex.utilities.MoboIcons;
import com.velledex.utilities.ThreadHelper;
import com.velledex.utilities.TimeHelper;
import com.velledex.utilities.gui.GuiHelper;
import com.velledex.utilities.logging.MoboLogger;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public final class SupportRequestDialog {

	/**
	 * 1,200,000 ms, i.e. 20 minutes; sendPost doubles it to 2,400,000 ms when it runs the post
	 * under ThreadHelper.runWithTimeout.
	 */
	private static final int CONNECTION_TIMEOUT = 1200 * 1000;
	private static final boolean IS_SUBMIT_FOREGROUND = false;
	/**
	 * Counts retries, not attempts: _retryCount starts at 0 and the last failure is handled when
	 * it is already 3, so a report gets at most 4 posts (0, 1, 2, 3) before giving up.
	 */
	private static final int MAX_RETRIES = 3;
	
	public static final String SUPPORT_EMAIL_ADDR = "support@vendor.example";


	/**
	 * Shared with the nested ProblemReport, whose background thread logs every attempt and give-up
	 * here.
	 */
	static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SupportRequestDialog.class.getName());

	/**
	 * Written by each ProblemReport constructor and read by showSupportRequestWindow to prefill
	 * the next form; both stay null until the first Submit passes validation.
	 */
	static String lastEmailField;
	static String lastNameField;
	
	/**
	 * 5 minutes (300,000 ms) slept by the submitting thread between failed attempts.
	 */
	final static long SUPPORT_RETRY_DELAY = TimeUnit.MINUTES.toMillis(5);

	/**
	 * Created lazily by getSupportRequestDialog; the form components are rebuilt per window, so
	 * one instance serves every window.
	 */
	private static SupportRequestDialog supportRequestDialog = null;

	private JCheckBox attachedLogCheckbox;
	private JPanel attachedLogPanel;
	private JPanel buttonPanel;
	private JButton cancelButton;
	private JLabel descriptionLabel;
	private JPanel descriptionPanel;
	private JTextField descriptionTextField;
	private JPanel emailFieldPanel;
	private JLabel emailLabel;
	private JTextField emailTextField;
	private JPanel informationPanel;
	private JLabel moreInfoLabel;
	private JPanel moreInfoPanel;
	private JTextArea moreInfoTextField;
	private JPanel nameFieldPanel;
	private JLabel nameLabel;
	private JTextField nameTextField;
	private JButton submitButton;
	/**
	 * Replaced by each showSupportRequestWindow call; the listeners read this field when they
	 * fire, so they act on the window current at that moment.
	 */
	JDialog supportRequestWindow;
	private JScrollPane textAreaScrollPane;
	/**
	 * These label strings are also what addActionListener matches button text against, so Submit
	 * and Cancel keep their behaviour only while the text stays equal to these fields.
	 */
	private String nameFieldLabel = "Your name:";
	private String emailFieldLabel = "Your email:";
	private String desciptionFieldLabel = "Description:";
	private String moreInfoFieldLabel = "More Info:";
	private String attachedLogCheckboxLAbel = "Attach extra debugging information.";
	private String submitButtonLabel = "Submit";
	private String cancelButtonLabel = "Cancel";

	/**
	 * sendPost returns FAILURE when nothing stored a result, including when sending threw; after
	 * the last retry, TIMEOUT versus anything else decides which exception ProblemReport raises
	 * and so which message is logged.
	 */
	public enum PostResult {
		SUCCESS, FAILURE, TIMEOUT;
	}

	/**
	 * Snapshot of the entered form data; when run, submits it with delayed retries.
	 */
	static class ProblemReport implements Runnable {
		
		/**
		 * Back reference used only to call sendPost; the form fields are read once in the
		 * constructor.
		 */
		final SupportRequestDialog dialog;
		
		/**
		 * Failures so far for this report; reset to 0 both on success and when giving up.
		 */
		private int _retryCount;
		// name, email, description, more info, "Selected"/"Deselected" for the attachment
		String[] _reportParams;
		private boolean _isSubmitted;
		
		/**
		 * Reads the form components at construction time, so the snapshot holds what was on screen
		 * when Submit was clicked and later edits or disposal of the window do not change it. It
		 * also stores name and email in the statics for prefilling.
		 */
		public ProblemReport(SupportRequestDialog dialog) {
			super();
			this.dialog = dialog;
			_retryCount = 0;
			_reportParams = new String[5];
			_isSubmitted = false;
			_reportParams[0] = dialog.getNameTextField().getText();
			_reportParams[1] = dialog.getEmailTextField().getText();
			_reportParams[2] = dialog.getDescriptionTextField().getText();
			_reportParams[3] = dialog.getMoreInfoTextField().getText();
			// sendPost tests this slot with equals("Selected"); the submit handler may turn it to
			// "Deselected" when building the zip fails.
			_reportParams[4] = dialog.getAttachedLogCheckbox().isSelected() ? "Selected" : "Deselected";
			
			lastEmailField = dialog.getEmailTextField().getText();
			lastNameField = dialog.getNameTextField().getText();
		}
		
		public boolean isSubmitted() {
			return _isSubmitted;
		}
		
		@Override
		public void run() {
			// Naming the thread with its id matches the ids logged at the end, so each report's
			// log lines can be followed.
			Thread.currentThread().setName("ProblemReport-" + Thread.currentThread().getId());
			
			try {
				// Each pass makes one sendPost call with isTimeout false, so the post runs
				// directly on this thread with no time limit of its own.
				while (!_isSubmitted) {
					
					PostResult result = dialog.sendPost(this, false);
					if (result != PostResult.SUCCESS) {
						_isSubmitted = false;
						
						// Example: the first failure sees 0 < 3, logs attempt 0, raises the count
						// to 1 and sleeps; the failure seen with count 3 goes to the give-up
						// branch.
						if (_retryCount < MAX_RETRIES) {
							LOGGER.warn("Error sending problem report on attempt "+ _retryCount);
							_retryCount++;
							LOGGER.warn("Retrying submit at: " + TimeHelper.formatMillis(System.currentTimeMillis() + SUPPORT_RETRY_DELAY, "MMM dd kk:mm:ss"));
							// An interrupt only logs here; the loop then goes on to the next
							// attempt.
							try { Thread.sleep(SUPPORT_RETRY_DELAY); } catch (InterruptedException ie) { 
								LOGGER.error("Interrupted, quitting", ie); }
						}					
						else {
							LOGGER.warn("Exceeded max retries "+ MAX_RETRIES + " attempting to send problem report, giving up.");
							_retryCount = 0;
							
							// The thrown exceptions only route control to the matching catch
							// below, which logs why the report was abandoned.
							if (result == PostResult.TIMEOUT)
								throw new TimeoutException();
							else
								throw new ConnectException();
						}
					}
					else {
						_retryCount = 0;
						_isSubmitted = true;
					}
					
				}
				
				LOGGER.info("Delayed submit succeeded: " + Thread.currentThread().getId());
			}
			catch (TimeoutException te) {
				LOGGER.error("Exceeded timeout retry limit submitting error report. Aborting : " + Thread.currentThread().getId());
			}
			catch (ConnectException ce) {
				LOGGER.error("Connection failure submitting error report. Aborting : " + Thread.currentThread().getId());
			}
		}
	}

	private SupportRequestDialog() {}

	/**
	 * Chooses the listener by a substring test on the runtime class name, then, for buttons, by
	 * exact label text; a button whose text matches neither label gets no listener.
	 */
	private void addActionListener(final Object component) {
		if (component.getClass().getName().indexOf("JButton") != -1) {
			final JButton button = (JButton)component;
			if (button.getText().equals(submitButtonLabel)) {
				button.addActionListener(new ActionListener() {
					@Override
                    public void actionPerformed(ActionEvent event) {
						// The checks run in this order and only the first empty or bad field
						// raises an alert per click. The email must be non-empty before its format
						// is tested with ManagerUtility.isEmailAddrValid.
						if (getNameTextField().getText().length() == 0)
							ManagerUtility.showDialogAlert("Please enter your name.", false);
						else if (getEmailTextField().getText().length() == 0)
							ManagerUtility.showDialogAlert("Please enter an email address", false);
						else if (!ManagerUtility.isEmailAddrValid(getEmailTextField().getText()))
							ManagerUtility.showDialogAlert("Please enter a valid email address.", false);
						else if (getDescriptionTextField().getText().length() == 0)
							ManagerUtility.showDialogAlert("Please enter description.", false);
						else if (getMoreInfoTextField().getText().length() == 0)
							ManagerUtility.showDialogAlert("Please provide detailed information about the problem,\n so that we can diagnose the cause.", false);
						else {
							JDialog dialog = GuiHelper.createProgressDialog(supportRequestWindow, 
									"Problem Report", "Generating...");
							// The snapshot is taken before the zip step, so that step can only
							// downgrade its attachment flag.
							final ProblemReport report = new ProblemReport(SupportRequestDialog.this);
							
							final PostResult[] results = new PostResult[] {PostResult.FAILURE};							
							// Builds the debug zip while the progress dialog shows. If creation
							// fails, the user is alerted and the snapshot's flag becomes
							// "Deselected", so sendPost will not look for the file.
							GuiHelper.runWithProgress(dialog, new Runnable() {
								@Override
								public void run() {
									if (getAttachedLogCheckbox().isSelected()) {
										if (!ProblemReportManager.createProblemReportZip()) {
											ManagerUtility.showDialogAlert("Unable to attach debugging files.", true);										
											report._reportParams[4] = "Deselected";
										}
									}

								}
							});
							
							boolean submitInBackground = results[0] != PostResult.SUCCESS;
							if (results[0] == PostResult.SUCCESS)
								ManagerUtility.showDialogAlert("Your problem has been reported. Thank you.", false);
							else {
								ManagerUtility.showDialogAlert("Your problem report has been generated and is \nbeing submitted in the background. Thank you.", false);
								submitInBackground = true;
							}
							
							if (submitInBackground) {
								// Posting runs off the event thread, so the 5-minute retry sleeps
								// never freeze the UI. As a daemon thread it does not keep the JVM
								// alive, so pending retries end when the application exits.
								Thread thread = new Thread(report);
								thread.setDaemon(true);
								thread.start();
							}
							
							// Safe to close here because the report holds its own copy of the
							// entries.
							supportRequestWindow.dispose();
						}

					}
				});
			}
			else if (button.getText().equals(cancelButtonLabel)) {
				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						// Cancel asks for confirmation before discarding, unlike Escape and the
						// window close, which dispose directly.
						clearEscapeAction();
					}
				});
			}
		}
		else if (component.getClass().getName().indexOf("JFrame") != -1) {
			JFrame window = (JFrame)component;
			window.addWindowListener(new WindowAdapter() {
				@Override
                public void windowClosing(WindowEvent event) {
					supportRequestWindow.dispose();
				}
			});
		}
	}
	
	/**
	 * The text must be set before addActionListener runs, because listener selection reads
	 * getText.
	 */
	private JButton createWindowButton(String name, int horizontalAlignment, int buttonWidth, int buttonHeight) {
		JButton button = new JButton(name);
		button.setHorizontalAlignment(horizontalAlignment);
		button.setPreferredSize(new Dimension(buttonWidth, buttonHeight));
		addActionListener(button);
		return button;
	}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized SupportRequestDialog getSupportRequestDialog() {
		if (supportRequestDialog == null)
			supportRequestDialog = new SupportRequestDialog();
		return supportRequestDialog;
	}
	
	/**
	 * Copies the snapshot into ProblemReportManager parameters and sends them once. Any Throwable
	 * from sending is logged and leaves the result at FAILURE. With isTimeout the send is run
	 * through ThreadHelper.runWithTimeout with 2,400,000 ms; otherwise it runs inline on the
	 * caller's thread.
	 */
	final PostResult sendPost(ProblemReport report, boolean isTimeout) {
		
		LOGGER.debug("Trying to send support request");

		final ProblemReportManager.ProblemReportParameters parameters = new ProblemReportManager.ProblemReportParameters();
		parameters.name = report._reportParams[0];
		parameters.email = report._reportParams[1];
		parameters.description = report._reportParams[2];
		parameters.moreInfo = report._reportParams[3];
		
		if (report._reportParams[4].equals("Selected")) {
			// Checked on every attempt, so a zip that is gone by a later retry is skipped with a
			// log line and the report goes out without it.
			if (ProblemReportManager.SUPPORT_ZIP_FILE.exists()) {
				parameters.zipfile = ProblemReportManager.SUPPORT_ZIP_FILE;
			} else {
				LOGGER.error("Zip data file does not exist, skipping it: " + ProblemReportManager.SUPPORT_ZIP_FILE);
			}
		}

		// A one-element array lets the anonymous Runnable store the result in a local that the
		// method then returns.
		final PostResult[] results = new PostResult[] { PostResult.FAILURE };
		
		Runnable runnable = new Runnable() {
			@Override
            public void run() {
            	try {
            		results[0] = ProblemReportManager.sendProblemReport(parameters);
            	} catch (Throwable t) {
            		LOGGER.error("Error sending problem report", t);
            	}

            }
		};
			
		if (isTimeout)
			ThreadHelper.runWithTimeout(runnable, null, CONNECTION_TIMEOUT * 2);
		else
			runnable.run();
		
		return results[0];
	}

	/**
	 * options[1] ("No") is the default button. Only the first option maps to YES_OPTION and
	 * disposes the form; "No" or closing the prompt leaves the entries in place.
	 */
	public void clearEscapeAction() {
		Object[] options = { "    Yes    ", "    No    " };
		int answer = JOptionPane.showOptionDialog(supportRequestWindow, "Are you sure that you want to discard the data you entered?", "",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
		if (answer == JOptionPane.YES_OPTION)
			supportRequestWindow.dispose();
	}

	public JCheckBox getAttachedLogCheckbox() {
		return attachedLogCheckbox;
	}

	public JTextField getDescriptionTextField() {
		return descriptionTextField;
	}

	public JTextField getEmailTextField() {
		return emailTextField;
	}

	public JTextArea getMoreInfoTextField() {
		return moreInfoTextField;
	}

	public JTextField getNameTextField() {
		return nameTextField;
	}
	
	public Dimension getScreen() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	public void setAttachedLogCheckbox(JCheckBox attachedLogCheckbox) {
		this.attachedLogCheckbox = attachedLogCheckbox;
	}

	public void setDescriptionTextField(JTextField descriptionTextField) {
		this.descriptionTextField = descriptionTextField;
	}

	public void setEmailTextField(JTextField emailTextField) {
		this.emailTextField = emailTextField;
	}

	public void setMoreInfoTextField(JTextArea moreInfoTextField) {
		this.moreInfoTextField = moreInfoTextField;
	}

	public void setNameTextField(JTextField nameTextField) {
		this.nameTextField = nameTextField;
	}

	/**
	 * Builds a fresh modal dialog on each call: fixed 455-pixel-wide panels inside a 460x375
	 * non-resizable window. Only name and email are refilled from the previous report, and
	 * description and more info start empty.
	 */
	public void showSupportRequestWindow(JFrame parentFrame) {
		this.supportRequestWindow = new JDialog(parentFrame, "Report Problem", true);

		TitledBorder etchedBorder = BorderFactory.createTitledBorder("");
		// 8/8/5/8 pixels of empty padding outside a titled border with an empty title, giving an
		// etched frame around the fields.
		CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 8, 5, 8), etchedBorder);

		this.informationPanel = GuiHelper.createPanel(455, 310, new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.informationPanel.setBorder(compoundBorder);

		this.nameLabel = GuiHelper.createLabel(this.nameFieldLabel, 68, 25);
		this.nameTextField = new JTextField();
		this.nameTextField.setPreferredSize(new Dimension(225, 25));
		this.nameFieldPanel = GuiHelper.createPanel(425, 40, new FlowLayout(FlowLayout.LEFT, 10, 0));
		this.nameFieldPanel.add(this.nameLabel);
		this.nameFieldPanel.add(this.nameTextField);
		// Prefill only after a report has been submitted earlier in this run of the program;
		// otherwise the field starts blank.
		if (lastNameField != null)
			this.nameTextField.setText(lastNameField);
		this.informationPanel.add(this.nameFieldPanel);

		this.emailLabel = GuiHelper.createLabel(this.emailFieldLabel, 68, 25);
		this.emailTextField = new JTextField();
		this.emailTextField.setPreferredSize(new Dimension(225, 25));
		this.emailFieldPanel = GuiHelper.createPanel(425, 40, new FlowLayout(FlowLayout.LEFT, 10, 0));
		this.emailFieldPanel.add(this.emailLabel);
		this.emailFieldPanel.add(this.emailTextField);
		if (lastEmailField != null)
			this.emailTextField.setText(lastEmailField);
		this.informationPanel.add(this.emailFieldPanel);

		this.descriptionLabel = GuiHelper.createLabel(this.desciptionFieldLabel, 68, 25);
		this.descriptionTextField = new JTextField();
		this.descriptionTextField.setPreferredSize(new Dimension(300, 25));
		this.descriptionPanel = GuiHelper.createPanel(425, 40, new FlowLayout(FlowLayout.LEFT, 10, 0));
		this.descriptionPanel.add(this.descriptionLabel);
		this.descriptionPanel.add(this.descriptionTextField);
		this.informationPanel.add(this.descriptionPanel);

		this.moreInfoLabel = GuiHelper.createLabel(this.moreInfoFieldLabel, 68, 25);
		this.moreInfoTextField = new JTextArea();
		this.moreInfoTextField.setLineWrap(true);
		this.textAreaScrollPane = new JScrollPane(this.moreInfoTextField);
		this.textAreaScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		this.textAreaScrollPane.setPreferredSize(new Dimension(300, 125));
		this.moreInfoPanel = GuiHelper.createPanel(425, 130, new FlowLayout(FlowLayout.LEFT, 10, 0));
		this.moreInfoPanel.add(this.moreInfoLabel);
		this.moreInfoPanel.add(this.textAreaScrollPane);
		this.informationPanel.add(this.moreInfoPanel);

		this.attachedLogCheckbox = new JCheckBox(this.attachedLogCheckboxLAbel);
		// Attaching debug data is on by default, so the zip is built unless the user unticks it.
		this.attachedLogCheckbox.setSelected(true);
		this.attachedLogCheckbox.setToolTipText("Include log files and crash dumps, if any.");

		this.attachedLogPanel = GuiHelper.createPanel(425, 30, new FlowLayout(FlowLayout.LEFT));
		this.attachedLogPanel.add(this.attachedLogCheckbox);
		this.informationPanel.add(this.attachedLogPanel);

		// Going through createWindowButton attaches the Submit and Cancel listeners by matching
		// these labels.
		this.submitButton = createWindowButton(this.submitButtonLabel, SwingConstants.CENTER, 75, 25);
		this.cancelButton = createWindowButton(this.cancelButtonLabel, SwingConstants.CENTER, 75, 25);

		this.buttonPanel = GuiHelper.createPanel(455, 45, new FlowLayout(FlowLayout.RIGHT, 10, 0));
		this.buttonPanel.add(this.submitButton);
		this.buttonPanel.add(this.cancelButton);

		this.supportRequestWindow.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.supportRequestWindow.add(this.informationPanel);
		this.supportRequestWindow.add(this.buttonPanel);
		this.supportRequestWindow.setSize(460, 375);
		
		MoboIcons.ALL.setWindowIcons(supportRequestWindow);
		
		this.supportRequestWindow.setLocationRelativeTo(parentFrame);
		this.supportRequestWindow.setResizable(false);

		// Passes the dialog to the class-name dispatch in addActionListener.
		addActionListener(this.supportRequestWindow);

		// Escape closes the form at once without the confirmation that Cancel asks for.
		GuiHelper.registerEscapeAction(supportRequestWindow, new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent event) {
				supportRequestWindow.dispose();
			}
		});

		// The dialog is modal, so this call blocks the caller until the window is disposed.
		this.supportRequestWindow.setVisible(true);
	}
	
}
