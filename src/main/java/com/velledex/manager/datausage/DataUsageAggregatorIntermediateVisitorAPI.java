/*
 * Callback hooks around each intermediate batch: before saving they receive the raw domain map,
 * and after saving they receive the storage.
 */
package com.velledex.manager.datausage;

import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;

import java.util.Map;

public interface DataUsageAggregatorIntermediateVisitorAPI {

    void afterAggregation(DataUsageIntermediateStorage intermediateStorage);

    void beforeAggregation(Map statsByUser);

}
