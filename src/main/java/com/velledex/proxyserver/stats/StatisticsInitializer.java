/*
 * Sets up data-usage statistics collection by wiring the shared DataUsageAggregator and
 * DataUsageAggregatorIntermediate singletons and a StatisticsReporter, then starting aggregation
 * on the local manager server. The aggregator gets database data sources built on the Android
 * context, the intermediate storage, the global config and an account store. The two aggregator
 * singletons are linked to each other. The intermediate one also gets a visitor that refreshes the
 * current connection type in CacheEngine before each aggregation. The handler receives the
 * reporter only after all of this is set, and aggregation is started last.
 */
package com.velledex.proxyserver.stats;

import android.content.Context;

import com.velledex.cache.CacheEngine;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.WifiUtilities;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.datasources.DailyDomainCachedBytesDataSource;
import com.velledex.common.database.datasources.DomainStatisticDataSource;
import com.velledex.common.database.datasources.MonthlyStatisticDataSource;
import com.velledex.common.database.datasources.TrackedResourceDataSource;
import com.velledex.common.database.datasources.UserStatisticDataSource;
import com.velledex.manager.agent.DefaultAccountStore;
import com.velledex.manager.datausage.DataUsageAggregator;
import com.velledex.manager.datausage.DataUsageAggregatorIntermediate;
import com.velledex.manager.datausage.DataUsageAggregatorIntermediateVisitorAPI;
import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;
import com.velledex.manager.servers.LocalManagerServer;
import com.velledex.utilities.logging.MoboLogger;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.Map;

import org.apache.log4j.Logger;

public class StatisticsInitializer {

    /**
     * Builds the visitor that DataUsageAggregatorIntermediate holds; the anonymous class captures
     * the context and the logger, so each visitor keeps the context it was created with.
     */
    private static DataUsageAggregatorIntermediateVisitorAPI getDataUsageAggregatorIntermediateVisitor(final Context context) {
        final Logger logger = MoboLogger.INSTANCE.getLogger(StatisticsInitializer.class.getSimpleName());
        return new DataUsageAggregatorIntermediateVisitorAPI() {

            @Override
            public void afterAggregation(DataUsageIntermediateStorage emptyDataUsageIntermediateStorage) {
                // nothing to do here
            }

            // The request statistics map is not read here; the hook only refreshes the connection
            // type, sub type and wifi security sub type stored through CacheEngine.
            @Override
            public void beforeAggregation(Map requestStatistics) {

                try {
                    // Runs before getConnectionType so that the type read next comes after this
                    // initialisation on the given context.
                    ServiceManager.initConnectionType(context);

                    ConnectionType connectionType = ServiceManager
                            .getConnectionType();
                    String connectionTypeSubType = CacheUtilities
                            .getConnectionSubType(context, connectionType);

                    // A null or empty sub type is only logged and passed on unchanged, while the
                    // literal "UNKNOWN" is replaced by null; for example "" reaches CacheEngine as
                    // "", but "UNKNOWN" reaches it as null.
                    if (connectionTypeSubType == null || connectionTypeSubType.isEmpty()) {
                        logger.warn("Connection Sub Type is null or empty...");
                    } else {
                        if (connectionTypeSubType.equals("UNKNOWN")) {
                            logger.warn("Connection Sub Type returned as UNKOWN...");
                            connectionTypeSubType = null;
                        }
                    }

                    CacheEngine.setConnectionTypeInfo(connectionType,
                            connectionTypeSubType,
                            WifiUtilities.getWifiSecuritySubType(connectionType),
                            MobolizeSharedPrefs.INSTANCE);

                } catch(Exception e) {
                    // Any exception in the refresh is logged and swallowed, so aggregation still
                    // goes ahead and CacheEngine keeps whatever connection info it had before.
                    logger.warn("Error getting connectivity type", e);
                }

            }
        };
    }

    /**
     * The reporter is given the local manager server and the handler before anything else, so that
     * it has both once the handler receives it at the end.
     */
    public static void initStats(final StatisticHandler proxyForwarder, final Context context) {

        StatisticsReporter sourceStatisticsReporter = new StatisticsReporter();
        sourceStatisticsReporter.setManagerServer(LocalManagerServer
                .getInstance());
        sourceStatisticsReporter.setStatisticHandler(proxyForwarder);

        // Each data source is constructed on the given context; only the monthly one also receives
        // the shared preferences.
        DataUsageAggregator.INSTANCE
                .setDailyDomainCachedBytesDataSource(new DailyDomainCachedBytesDataSource(
                        context));
        DataUsageAggregator.INSTANCE
                .setDomainStatisticDataSource(new DomainStatisticDataSource(
                        context));
        DataUsageAggregator.INSTANCE
                .setTrackedResourceDataSource(new TrackedResourceDataSource(
                        context));
        DataUsageAggregator.INSTANCE
                .setUserStatisticsDataSource(new UserStatisticDataSource(
                        context));
        DataUsageAggregator.INSTANCE
                .setMonthlyStatisticDataSource(new MonthlyStatisticDataSource(
                        context, MobolizeSharedPrefs.INSTANCE.getPrefs()));
        DataUsageAggregator.INSTANCE
                .setDataUsageIntermediateStorage(DataUsageIntermediateStorage.INSTANCE);
        DataUsageAggregator.INSTANCE
                .setGlobalConfig(MoboConfigInstance
                        .get().getGlobal());
        DataUsageAggregator.INSTANCE.setAccountStore(new DefaultAccountStore());

        // The intermediate aggregator and the main aggregator share the same intermediate storage
        // singleton and hold references to each other.
        DataUsageAggregatorIntermediate.INSTANCE.setDataUsageIntermediateStorage(DataUsageIntermediateStorage.INSTANCE);
        DataUsageAggregatorIntermediate.INSTANCE.setDataUsageAggregator(DataUsageAggregator.INSTANCE);

        DataUsageAggregatorIntermediate.INSTANCE.setVisitor(getDataUsageAggregatorIntermediateVisitor(context));

        DataUsageAggregator.INSTANCE.setDataUsageAggregatorIntermediate(DataUsageAggregatorIntermediate.INSTANCE);


        // StatisticsManager's implementation of this call starts the reporter thread, so the
        // reporter's manager and handler are set above first.
        proxyForwarder.setStatisticsReporter(sourceStatisticsReporter);
        // Called last, once every aggregator dependency, including the visitor, has been set.
        LocalManagerServer.getInstance().startDataUsageAggregation();
    }


}
