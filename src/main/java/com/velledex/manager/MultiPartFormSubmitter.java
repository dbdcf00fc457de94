/*
 * Builds a multipart/form-data body in memory from a map of form fields and posts it, returning a
 * PostResult. String values become text parts, and File values become binary parts named after the
 * key with a .zip suffix. Null or other values are skipped with a warning. The finished body is
 * sent by HttpFileEx with the caller's timeout, and each failure path maps to FAILURE or TIMEOUT.
 */
package com.velledex.manager;

import com.velledex.manager.SupportRequestDialog.PostResult;
import com.velledex.nativelib.NativeException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.http.extended.HttpFileEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Utility class to post multi-part forms.
 */
public class MultiPartFormSubmitter {

	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger( MultiPartFormSubmitter.class.getName() );

	private MultiPartFormSubmitter() {
	}

	/**
	 * timeout reaches the request as milliseconds. A 407 reply also records a proxy error for the
	 * system tray before returning FAILURE; when no response comes back, the result stays SUCCESS.
	 */
	public static PostResult submit( final String url, final Map parameters, final int timeout )
	{
		PostResult result = PostResult.SUCCESS;
		HttpFileEx requester;
		HttpResponse response;
		try {
			long msTimeout;
			try {
				URL actualURL = new URL( url );
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				OutputStreamWriter writer = new OutputStreamWriter( baos, "UTF-8" );
				// The boundary ends with the hash of the current time, so it varies between calls;
				// it is not checked against the part contents.
				final String boundary = "MoboFileUploadRandStr" + new Date().hashCode();

				Set<Map.Entry<String, Object>> entries = parameters.entrySet();
				for ( Map.Entry<String, Object> entry : entries ) {
					String key = entry.getKey();
					Object object = entry.getValue();
					if ( object instanceof String )
					{
						String value = (String)object;
						writer.write("--" + boundary + "\r\n");
						writer.write("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
						writer.write("Content-Type: text/plain; charset=utf-8\r\n");
						writer.write("Content-Transfer-Encoding: 8bit\r\n");
						writer.write("\r\n");
						writer.write(value);
						writer.write("\r\n");
						writer.flush();
					} else if ( object instanceof File )
					{
						File file = (File)object;
						writer.write("--" + boundary + "\r\n");
						writer.write("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + ".zip\"\r\n");
						writer.write("Content-Type: application/octet-stream\r\n");
						writer.write("Content-Transfer-Encoding: 8bit\r\n");
						writer.write("\r\n");
						// The writer buffers text, so it must be flushed before raw file bytes go
						// straight into baos; otherwise the part headers would land after the file
						// data.
						writer.flush();
						// Write the binary file to the stream.
						writeFile( baos, file );
						writer.write("\r\n");
						writer.flush();
					} else if ( object == null )
					{
						LOGGER.warn( "No value for key. " + "key=" + key );
					} else
					{ // This should not happen.
						LOGGER.warn( "Unexpected type. " + "key=" + key + ", " + "type=" + object.getClass() );
					}
				} // end loop.

				// The closing boundary carries a trailing -- to mark the end of the body.
				writer.write("--" + boundary + "--\r\n");
				writer.flush();
				writer.close();

				// Prepare actual request.
				final int contentLength = baos.size();
				final byte[] data = baos.toByteArray();
				String headers = "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n";
				headers += "Content-Length: " + contentLength + "\r\n";
				requester = new HttpFileEx( "POST", actualURL.toString(), headers, data,
							null );

				LOGGER.warn( "Posting problem report to " + actualURL.toString() );

				msTimeout = timeout;
			} catch ( ParseException pex ) {
				// MalformedURLException is an IOException, so a parse failure here reaches the
				// outer handler and returns FAILURE.
				throw new MalformedURLException( pex.getMessage() );
			}

			try {
				response = requester.request( msTimeout );
				if ( response != null ) {
					LOGGER.warn( "Posted problem report: " + "status=" + response.getStatusLine() );
					if ( response.getStatusLine().getStatusCode() != 200 ) {
						if ( response.getStatusLine().getStatusCode() == 407 ) {
							ConnectivityTesting.getInstance().addSystrayProxyError();
						}
						result = PostResult.FAILURE;
						return result;
					}
				}
			} catch ( NativeException nex ) {
				LOGGER.error( nex, nex );
				result = PostResult.FAILURE;
				return result;
			} catch ( ParseException pex ) {
				LOGGER.error( pex, pex );
				result = PostResult.FAILURE;
				return result;
			} catch ( TimeoutException tex ) {
				LOGGER.error( tex, tex );
				result = PostResult.TIMEOUT;
				return result;
			}
		} catch ( FileNotFoundException fnfex ) {
			assert false;
			LOGGER.error( "Zip data file was not found, aborting.", fnfex );
			result = PostResult.FAILURE;
			return result;
		} catch ( IOException ioex ) {
			LOGGER.warn( "Communication error, retry later.", ioex );
			result = PostResult.FAILURE;
			return result;
		}

		// If we get this far, then the form was submitted.
		return result;
	}

	/**
	 * Copies the whole file into out and always closes the input; out stays open for the parts
	 * that follow.
	 */
	private static void writeFile( OutputStream out, File file ) throws IOException
	{
		FileInputStream in = new FileInputStream( file );
		try {
			IOUtils.copy( in, out );
		} finally {
			IOUtils.closeQuietly( in );
		}
	}

}
