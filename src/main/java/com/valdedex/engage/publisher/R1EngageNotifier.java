/*
 * Callbacks through which the app hears the outcome of ad loads: offers, none, errors, closing and
 * rewards.
 */
package com.valdedex.engage.publisher;

public interface R1EngageNotifier {
    /*The reward the user earned*/
    public void didAdReceiveNewReward(int reward);

    public void didAdHasNoOffers();

    public void didAdError();

    /*adFormat is banner, interstitial, offerwall or video*/
    public void didAdHasOffers(String adFormat);

    public void didAdClosed();
}
