/*
 * Callbacks for the outcome of fetching mediation rules: success or failure.
 */
package com.valdedex.engage.mediation.mediationInteface;

public interface R1MediationRulesFetch {
    void onRulesFetched();

    void onRulesFetchedError();
}
