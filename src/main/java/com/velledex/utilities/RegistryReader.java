package com.velledex.utilities;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.StringTokenizer;

public class RegistryReader {
    
    private RegistryReader() {}
    
    ////  methods for reading windows registry
    public static String getRegistry(String path, String key) throws NotFoundException, IOException {
        assert System.getProperty("os.name").startsWith("Windows");
        StringBuilder builder = new StringBuilder("reg query");
        builder.append(" \"").append(path).append("\""); // append quotes as there may be space in the key/path
        if (key == null) builder.append(" /ve");
        else builder.append(" /v ").append(key);
        
        Runtime runtime = Runtime.getRuntime();
        final Process process = runtime.exec(builder.toString());
        final InputStream is = process.getInputStream();
        
        StringWriter w = new StringWriter();
        // Drains all output before checking the exit code. waitFor blocks until the process has
        // finished.
        for (;;) {
            int b = is.read();
            if (b == -1) break;
            w.write(b);
        }
        
        // A nonzero exit, such as for a missing path or value, becomes NotFoundException.
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for reg query", e);
        }
        if (exitCode != 0) {
            throw new NotFoundException("Query failed: exitCode=" + exitCode + " path=" + path + " key=" + key);
        }
        return parseKeyValue(w.toString(), key);
    }
    
    private static String parseKeyValue(String output, String key) throws NotFoundException {
        StringTokenizer tokens = new StringTokenizer(output, "\n");
        while (tokens.hasMoreTokens()) {
            // the output is as follows:
            // 
            // HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Office\14.0\Word\InstallRoot
            //     Path    REG_SZ    C:\Program Files\Microsoft Office\Office14\
            //
            // first token is <key>, second token is <type>, rest is <value>
            String line = tokens.nextToken();
            // Substring test, so the first line that contains the key and splits cleanly wins.
            if (key != null && line.indexOf(key) == -1) continue; /* this line cannot be the correct value */
            // "Path    REG_SZ    C:\Office14\" splits into "Path" and "C:\Office14\". A line with
            // nothing after the type has no trailing whitespace, does not split in two, and is
            // skipped.
            String[] items = line.trim().split("\\sREG_[^\\s]+\\s"); /* split key and value around the REG_* type */
            
            if (items.length == 2) return items[1].trim();
        }
        
        throw new NotFoundException("Unable to find key: " + key + " output=" + output);
    }
    
}
