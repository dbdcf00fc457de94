package com.velledex.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;

/**
 * Utility class for writing to a File.
 * <p/>
 * Usage:<br/>
 *
 * <pre>
 * <code>FileAppender appender = new FileAppender(file);
 *
 * ...
 *
 * List myStringList = ...
 *
 * //now append to file
 * appender.writeLines(myStringList);
 *
 *  </code>
 * </pre>
 */
public class FileAppender
{

    /**
     * Guards the file reference and serializes writes through this instance, so lines from
     * concurrent writeLines calls are not interleaved.
     */
    private Lock lock = new ReentrantLock();
    private File file;

    /**
     * Dummy construtor
     */
    public FileAppender()
    {
        super();
    }

    /**
     * Creates a <code>FileAppender</code> instance with the given <code>File</code>
     * as the file to write to.
     *
     * @param fileObj
     */
    public FileAppender(File fileObj)
    {
        super();
        this.file = fileObj;
    }

    /**
     * Changes the file to the new passed in argument;
     *
     * @param newFile
     */
    public void changeFile(File newFile)
    {
        Lock lock = this.lock;

        lock.lock();
        try
        {
            this.file = newFile;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Returns the current file
     */
    public File getFile()
    {
        // Read without taking the lock.
        return this.file;
    }

    /**
     * Writes all the String elements in the collections, to the given file.
     * If the collections is null or otherwise empty, then no file access will be done upon method invocation.
     * <p/>
     * A newline is written after each of the collection's elements
     *
     * @param collection - lines to append; nothing is written if null or empty
     *
     * @throws IOException
     */
    public void writeLines(Collection collection)
            throws IOException
    {
        if (collection == null || collection.isEmpty())
        {
            return;
        }

        Lock lock = this.lock;

        lock.lock();
        try
        {

            // With no file set, the call returns without writing and the collection is left as is.
            if (file != null)
            {
                // Opened in append mode and closed after every call, so each call is a separate
                // open, append and close on the current file.
                FileWriter fw = new FileWriter(file, true);
                try
                {
                    // Ends each element with "\n" on every platform, unlike the queue overload,
                    // which uses the platform line separator.
                    IOUtils.writeLines(collection, "\n", fw);
                    fw.close();
                }
                finally
                {
                    IOUtils.closeQuietly(fw);
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Writes <code>numOfLines</code> lines from the stringQueue
     *
     * @param stringQueue
     * @param numOfLines
     *
     * @throws IOException
     */
    public void writeLines(Queue stringQueue, int numOfLines)
            throws IOException
    {
        if (stringQueue == null || stringQueue.isEmpty())
        {
            return;
        }

        Lock lock = this.lock;

        lock.lock();
        try
        {
            if (file != null)
            {
                int count = 0;

                // The file is opened, and created if absent, even when numOfLines is zero or
                // negative.
                BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
                try
                {
                    while (count < numOfLines)
                    {
                        // Polled lines are removed from the queue. Writing stops early once the
                        // queue is drained, so fewer than numOfLines may be written.
                        String str = (String) stringQueue.poll();
                        if (str != null)
                        {
                            //write line
                            bw.write(str);
                            bw.newLine();

                            count++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    bw.close();
                }
                finally
                {
                    IOUtils.closeQuietly(bw);
                }

            }
        }
        finally
        {
            lock.unlock();
        }
    }
}
