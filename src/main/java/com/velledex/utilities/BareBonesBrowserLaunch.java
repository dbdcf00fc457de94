package com.velledex.utilities;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.IOException;
import java.util.Arrays;

/**
 * <b>BareBonesBrowserLaunch</b> is a very simple class that opens a URL in a system browser.
 */

public class BareBonesBrowserLaunch {

	/**
	 * The underlying browser class that we call to open a URL in a browser.
	 */
	private static final String MAC_BROWSEROBJ_CLASS = "com.apple.eio.FileManager";

	/**
	 * Array holding string Runtime commands
	 */
	private static final String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "seamonkey", "galeon",
			"kazehakase", "mozilla", "netscape" };

	/**
	 * Launches Internet Explorer to display a URL.
	 *
	 * @param url
	 *            The URL to open.
	 * @throws NotFoundException
	 */
	public static void openIE(final String url) throws NotFoundException, IOException {
		AppLauncher.launch(AppLauncher.APPNAME_IE + " " + url);
	}

	/**
	 * Launches the default system browser to display a URL.
	 *
	 * @param url
	 *            The URL to open.
	 * @throws NotFoundException
	 *             Thrown on Mac OS or if no known browser was found
	 */
	public static void openURL(final String url) throws NotFoundException, IOException {
		final String osName = System.getProperty("os.name");
		boolean result;
		if (osName.startsWith("Mac OS")) {
			// Mac OS always ends here with NotFoundException; no browser is started.
			throw new NotFoundException("Unable to call browser class: com.apple.eio.FileManager");
		} else if (osName.startsWith("Windows")) {
			// Windows hands the URL to the shell handler; success is assumed once exec returns.
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
			result = true;
		} else {
			// assume Unix or Linux, and launch the first known browser found
			result = false;

			// Tries browsers in array order and starts only the first one that which finds; later
			// entries are skipped once result is true.
			for (final String browser : BareBonesBrowserLaunch.browsers) {
				if (!result) {
					try {
						final String[] cmd = { "which", browser };
						// A zero exit from which means the browser is on the PATH.
						result = Runtime.getRuntime().exec(cmd).waitFor() == 0;
					} catch (final InterruptedException e) {
						assert false;
					} catch (final IOException e) {
						// If which cannot be started, the next browser is tried.
						continue;
					}
					if (result) {
						final String[] cmdArray = { browser, url };
						Runtime.getRuntime().exec(cmdArray);
					}
				}
			}
		}
		// The message lists every browser that was tried.
		if (!result) {
			// couldn't find anything
			throw new NotFoundException(Arrays.toString(BareBonesBrowserLaunch.browsers));
		}
	}
}
