package com.velledex.utilities;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utilities for launching external apps.
 */
public class AppLauncher {
	static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(AppLauncher.class.getName());
	static {
		// Only runs on Windows
		assert System.getProperty("os.name").startsWith("Windows");
	}

	public static String APPNAME_IE = "iexplore.exe";
	/**
	 * Prefix for the App Paths key; launch appends the program name, e.g. ...\App
	 * Paths\iexplore.exe.
	 */
	public static String REGKEY_PATH = "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\";
	public static String REGKEY_MOBO = "HKLM\\SOFTWARE\\Mobolize";

	/**
	 * Create a process builder for a .jar or .exe application file and command line parameters.
	 *
	 * @param appName
	 *            The application file, resolved against rootDir if it is not found as given
	 * @param rootDir
	 *            The working directory, or <code>null</code> to use the app file's directory
	 * @param cmdParams
	 *            Command line parameters
	 * @return The {@link ProcessBuilder}
	 * @throws FileNotFoundException
	 *             Thrown if the app file cannot be found
	 */
	public static ProcessBuilder createProcess(String appName, final String rootDir, final List cmdParams)
			throws FileNotFoundException {
		final List commandList = new LinkedList();

		File appFile = new File(appName);
		// Falls back to rootDir only for a relative name that is not found as given.
		if (!appFile.isFile() && !appFile.isAbsolute() && rootDir != null) {
			appFile = new File(rootDir, appName);
		}

		if (!appFile.isFile()) {
			throw new FileNotFoundException("File not found: " + appFile.getAbsolutePath());
		}
		LOGGER.debug("Using app file: " + appFile.getAbsolutePath());

		// -1 means no debug port; then neither the jdwp option nor the environment variable is
		// added.
		final int debugPort = DebugHelper.DebugPortSet.OTHER.getNext();
		LOGGER.debug("Setting debugger port: " + debugPort);
		// Jars run under the JRE from JreHelper; any other file is run directly and is expected to
		// be an .exe.
		if (appName.endsWith(".jar")) {
			commandList.add(JreHelper.getJre().toString());
			if (debugPort != -1) {
				// suspend=n lets the child start without waiting for a debugger to attach.
				commandList.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=" + debugPort);
			}
			// JVM options must come before -jar; everything after the jar path goes to the
			// application.
			commandList.add("-jar");
			commandList.add(appFile.getAbsolutePath());
		} else {
			assert appFile.getName().endsWith(".exe");
			commandList.add(appFile.getAbsolutePath());
		}
		if (cmdParams != null) {
			commandList.addAll(cmdParams);
		}

		final ProcessBuilder pb = new ProcessBuilder(commandList);
		// Merges stderr into stdout so the single reader thread drains both.
		pb.redirectErrorStream(true);

		// The working directory is rootDir when given, otherwise the app file's folder.
		if (rootDir != null) {
			pb.directory(new File(rootDir));
		} else {
			pb.directory(appFile.getParentFile());
		}
		LOGGER.debug("Working dir: " + pb.directory());

		if (debugPort != -1) {
			pb.environment().put("mobo_debugger_port", Integer.toString(debugPort));
		}
		LOGGER.debug("Environment: " + pb.environment());
		return pb;
	}

	/**
	 * Force kill a process using the process id
	 *
	 * @param processId
	 *            The process id
	 * @return <code>true</code> if the command was started, <code>false</code> if an error occurred
	 */
	public static boolean kill(int processId) {
		// Returns true once taskkill starts; its exit code is never checked.
		return runCmd("taskkill.exe /f /fi \"PID eq " + processId + '"');
	}

	public static boolean kill(String imageName) {
		return runCmd("taskkill.exe /f /fi \"IMAGENAME eq " + imageName + '"');
	}

	public static Process launch(final String cmdLine) throws NotFoundException, IOException {
		String newCmdLine;
		// Only the first word is looked up under App Paths; the rest, with its leading space, is
		// appended unchanged, e.g. "iexplore.exe -k" becomes the registry path plus " -k".
		final int index = cmdLine.indexOf(' ');
		if (index == -1) {
			newCmdLine = RegistryReader.getRegistry(AppLauncher.REGKEY_PATH + cmdLine, null);
		} else {
			newCmdLine = RegistryReader.getRegistry(AppLauncher.REGKEY_PATH + cmdLine.substring(0, index), null)
					+ cmdLine.subSequence(index, cmdLine.length());
		}
		final Process proc = Runtime.getRuntime().exec(newCmdLine);
		// Output is drained on a separate thread so the child cannot block on a full pipe.
		final ProcessWrapper wrapper = new ProcessWrapper(proc);
		wrapper.start();
		return proc;
	}

	public static Process launchManager(final String appRoot) throws IOException {
		final List params = new ArrayList();
		// An empty quoted PATH is passed when appRoot is null.
		params.add("-PATH=\"" + (appRoot == null ? "" : appRoot) + '"');
		params.add("-EXE=\"MoboManager.exe\"");
		// appRoot also serves as rootDir for locating the bootstrap executable.
		final Process proc = createProcess("MoboBootstrap.exe", appRoot, params).start();
		final ProcessWrapper wrapper = new ProcessWrapper(proc);
		wrapper.start();
		return proc;
	}

	/**
	 * Create a process and execute a windows command line
	 *
	 * @param cmdLine
	 *            The windows command line
	 * @return <code>true</code> if successful, <code>false</code> if failed
	 */
	public static boolean runCmd(final String cmdLine) {
		final Process proc;
		try {
			proc = Runtime.getRuntime().exec(cmdLine); // throws
		} catch (final IOException excp) {
			LOGGER.error(excp);
			return false;
		}
		// The caller gets no process handle; only the start is reported.
		final ProcessWrapper wrapper = new ProcessWrapper(proc);
		wrapper.start();
		return true;
	}

	/**
	 * Waits for a process to complete while pumping its standard out so that it doesn't deadlock.
	 */
	public static class ProcessWaiter {
		Process _proc;
		/**
		 * _isTerminated is both the flag and the monitor; every set, notifyAll and wait on it
		 * happens inside synchronized (_isTerminated).
		 */
		AtomicBoolean _isTerminated = new AtomicBoolean(false);
		AtomicBoolean _isDraining = new AtomicBoolean(false);

		public ProcessWaiter(final Process proc) {
			_proc = proc;
		}

		/**
		 * Marks termination before destroying, so the reader stops after its next line and
		 * waitProc can return.
		 */
		public void endProc() {
			LOGGER.debug("Ending process: " + _proc + " isTerminated=" + _isTerminated.get() + " isDraining="
					+ _isDraining.get());
			synchronized (_isTerminated) {
				_isTerminated.set(true);
				_isTerminated.notifyAll();
			}
			_proc.destroy();
		}

		/**
		 * Runs a process waiting for it to complete and returns the result code.
		 *
		 * @return The result code.
		 */
		public int waitProc() throws InterruptedException {
			// The reader must run while waitFor blocks; otherwise a child that fills its output
			// pipe would never exit.
			final Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					final BufferedReader reader = new BufferedReader(new InputStreamReader(_proc.getInputStream()));
					try {
						_isDraining.set(true);
						while (true) {
							final String line = reader.readLine();
							if (line == null) {
								break;
							}

							if (DebugHelper.IS_DEBUG) {
								LOGGER.trace(line);
							}

							// Checked after each line, so endProc stops the reading at the next
							// line boundary.
							synchronized (_isTerminated) {
								if (_isTerminated.get()) {
									LOGGER.warn("Terminated, stop reading output");
									break;
								}
							}
						}
						_isDraining.set(false);
						LOGGER.debug("Process exited: " + _proc.toString());
						// Tells waitProc that the output has been fully read or abandoned.
						synchronized (_isTerminated) {
							_isTerminated.set(true);
							_isTerminated.notifyAll();
						}
						reader.close();
					} catch (final IOException excp) {
						// We ignore an error reading stdout
						LOGGER.debug(excp, excp);
						LOGGER.warn("Error reading stdout, continuing: " + excp.getMessage());
						_isDraining.set(false);
						synchronized (_isTerminated) {
							_isTerminated.set(true);
							_isTerminated.notifyAll();
						}
						try {
							reader.close();
						} catch (final IOException closeExcp) {
							LOGGER.debug(closeExcp, closeExcp);
						}
					}
				}
			}, getClass().getSimpleName());
			th.start();
			final int result;
			try {
				result = _proc.waitFor();
			} catch (final InterruptedException excp) {
				// Reset the interrupted bit
				Thread.interrupted();
				throw excp;
			}
			// Returns the exit code only after the reader hits end of stream or endProc is called,
			// so all output is consumed first.
			synchronized (_isTerminated) {
				LOGGER.debug("Waiting for stream to close: isTerminated=" + _isTerminated.get());
				assert !_isTerminated.get();
				while (!_isTerminated.get()) {
					try {
						// The loop guards against spurious wakeups; an interrupt here is logged
						// and the wait goes on.
						_isTerminated.wait();
					} catch (final InterruptedException excp) {
						LOGGER.debug("Interrupted");
					}
				}
			}
			return result;
		}
	}

	/**
	 * Wrapper class for {@link Process}es is needed to consume the output stream so it is not blocked by the OS.
	 */
	public static class ProcessWrapper extends Thread {
		private final Process _proc;

		public ProcessWrapper(final Process proc) {
			_proc = proc;
		}

		@Override
		public void run() {
			try {
				// readLine returns null only once the child closes its output, which ends the
				// thread.
				final BufferedReader reader = new BufferedReader(new InputStreamReader(_proc.getInputStream()));
				while (true) {
					final String line = reader.readLine();
					if (line == null) {
						break;
					}

					if (DebugHelper.IS_DEBUG) {
						AppLauncher.LOGGER.debug(StringUtils.defaultString(line));
					}
				}
				reader.close();
			} catch (final IOException excp) {
				AppLauncher.LOGGER.warn(excp);
			}
		}
	}
}
