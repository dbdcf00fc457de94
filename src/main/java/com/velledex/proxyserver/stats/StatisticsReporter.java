/*
 * Runs as a low-priority background thread that repeatedly drains the statistic handler's
 * collected data and passes each non-empty batch to the manager server, sleeping for the
 * configured interval between rounds. The manager and handler are set before the thread starts; if
 * either is null, a round only sleeps. terminate sets a stop flag and interrupts the thread. An
 * interrupt during the sleep leads to one more drain, after which the loop exits.
 */
package com.velledex.proxyserver.stats;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.manager.ManagerServerAPI;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Map;

import org.apache.log4j.Logger;

public class StatisticsReporter extends Thread {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(StatisticsReporter.class.getName());

    /**
     * The interval is read from the global config when the reporter is constructed and is used in
     * milliseconds by sleep.
     */
    private final long REPORTING_INTERVAL = MoboConfigInstance.get().getGlobal().getDataUsageReportingInterval();
    private boolean isStopped = false;
    private StatisticHandler statHandler = null;
    private ManagerServerAPI manager = null;

    /**
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        try {
            try {
                // Failing to lower the priority is only logged, and reporting continues.
                setPriority(Thread.MIN_PRIORITY);
            } catch (Throwable t) {
                LOGGER.error("Unable to change thread priority", t);
            }
            while (true) {
                // fetch and clear the collected statistics and report them to
                // the manager server
                if (statHandler != null && manager != null) {
                    // Fetching also clears the handler's store, so a batch that fails to report is
                    // logged and lost, not retried in the next round.
                    Map statistics = statHandler.fetchClearStatisticsMap();
                    LOGGER.info("RequestStatistics - Got " + statistics.size() + " entries");
                    if (!statistics.isEmpty()) {
                        try {
                            manager.reportDataUsage(statistics);
                        } catch (Throwable t) {
                            LOGGER.error("Error reporting data usage", t);
                        }
                    }
                }

                // The flag is checked after the drain, so stopping during the sleep still reports
                // what was collected up to that point.
                if (isStopped) {
                    break;
                }
                try {
                    sleep(REPORTING_INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt is not treated as a stop by itself; the loop keeps going unless
                    // isStopped has been set.
                    LOGGER.info("Interrupted, reporting data usage");
                }
            } // while(true)
        } catch (Throwable t) {
            // Any other throwable ends the thread after it is logged, and reporting is not
            // restarted.
            LOGGER.error("Error in statistics reporter", t);
        }
    }

    /**
     * @param manager
     *            the manager server to set
     */
    public void setManagerServer(ManagerServerAPI manager) {
        this.manager = manager;
    }

    /**
     * @param statHandler
     *            the statHandler to set
     */
    public void setStatisticHandler(StatisticHandler statHandler) {
        this.statHandler = statHandler;
    }

    /**
     * Terminates the report thread
     *
     * @param timeout
     *            the time limit in millis to wait for this operation to complete
     */
    public void terminate(int timeout) {
        // The flag is set before the interrupt, so a thread woken from sleep drains once more and
        // then leaves the loop.
        isStopped = true;
        this.interrupt();
        try {
            // Waits at most timeout milliseconds; a timeout of 0 waits until the thread ends, as
            // Thread.join defines.
            this.join(timeout);
            LOGGER.info("Exiting");
        } catch (InterruptedException e) {
        }
    }
}
