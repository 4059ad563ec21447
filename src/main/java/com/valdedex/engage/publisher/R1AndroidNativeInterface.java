/*
 * Bridges JavaScript running in an R1WebView to native code. The page calls execute with a call
 * name, a call id and JSON parameters, and each handled call is answered by invoking
 * R1InternalSocialBridge.nativeCallComplete with the same id and a JSON result. Every answer is
 * posted to the web view's thread, because JavascriptInterface methods run on a background thread.
 * Page events such as close, load error or offers available are passed to R1AdProxy under the ad
 * type given at construction. Click sids go to the cache and the transaction manager, and alert
 * calls become native dialogs whose chosen button is sent back to the page.
 */
package com.valdedex.engage.publisher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.publisher.storage.R1AdListStorage;
import com.valdedex.engage.publisher.storage.R1EngageCache;
import com.valdedex.utils.R1PrefStorage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class R1AndroidNativeInterface {

	private R1WebView webView;
	/**
	 * sendViewSize and bannerType are read only when answering getProfile.
	 */
	private final boolean sendViewSize;
	private final int bannerType;
	/**
	 * Ad type used for every R1AdProxy notification this bridge sends.
	 */
	private int mAdType;
	/**
	 * When non-empty, stored together with each clicked sid.
	 */
	private String mTrackId;

    /**
     * The array index is the position of a button in the page's list, so the first title goes to
     * the negative slot, the second to neutral and the third to positive.
     */
    private int[] DIALOG_BUTTONS_CONSTANTS = {
                    AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL,
                    AlertDialog.BUTTON_POSITIVE
            };

	public R1AndroidNativeInterface(int adType, R1WebView webView, boolean sendViewSize,
			int bannerType, String trackId) {
		this.webView = webView;
		this.sendViewSize = sendViewSize;
		this.bannerType = bannerType;
        this.mAdType = adType;
        this.mTrackId = trackId;
	}


	@JavascriptInterface
	public void available(){
		Log.i("!", "available");
	}

	@JavascriptInterface
	public void execute(String version, String callName, final String callId, String jsParametersString) {
		final JSONObject jsParameters;
		// Empty text, the literal "null" and unparseable JSON all leave jsParameters null, and
		// each handler must cope with that.
		if(TextUtils.isEmpty(jsParametersString) || "null".equals(jsParametersString)){
			jsParameters = null;
		} else {
			JSONObject object = null;
			try {
				object = new JSONObject(jsParametersString);
			} catch (JSONException e) {
			}
			jsParameters = object;
		}

        /*Connection callbacks*/
        if ("registerConnectionCallback".equals(callName)) {
            webView.registerConnectionCallback(false);
            completeWithEmptyAnswer(callId);
        }
        // This chain is separate from the registerConnectionCallback check above, so that call
        // name is still tested against the branches below, though none of them match it.
        if ("unregisterConnectionCallback".equals(callName)) {
            webView.unregisterConnectionCallback();
            completeWithEmptyAnswer(callId);
        }

        /*Notify adProxy callbacks*/
        else if ("close".equals(callName)) {
            completeWithEmptyAnswer(callId);

            // AD_CLOSED is sent and the activity finished only when the web view is hosted
            // directly by an Activity. The page is answered either way.
            if (webView != null && webView.getContext() instanceof Activity) {
                R1AdProxy.getInstance().notifyAdProxy(mAdType,
                                                    R1MediationCallback.AD_CLOSED, null, null);
                ((Activity) webView.getContext()).finish();
            }
        }

        else if ("click".equals(callName)) {
			// The page is answered before the parameters are checked, so it gets a reply even when
			// sid is missing.
			completeWithEmptyAnswer(callId);
			if(jsParameters == null || !jsParameters.has("sid")){
				return;
			}
			try {
				String sid = jsParameters.getString("sid");
                if (!TextUtils.isEmpty(sid) && webView != null && webView.getContext() != null) {
                    if(!TextUtils.isEmpty(mTrackId)){
                        R1EngageCache.getInstance().storeTrackIdAndSid(webView.getContext(), sid, mTrackId);
                    }

					R1TransactionManager.getInstance().addSid(webView.getContext(), sid);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if("notifyNoOffers".equals(callName)) {
            completeWithEmptyAnswer(callId);

            if (webView != null && webView.getContext() != null) {
                R1AdProxy.getInstance().notifyAdProxy(mAdType,
                        R1MediationCallback.AD_NO_OFFERS, null, null);
            }
        }

        else if("notifyLoadError".equals(callName)) {
            completeWithEmptyAnswer(callId);

            if (webView != null && webView.getContext() != null) {
                R1AdProxy.getInstance().notifyAdProxy(mAdType,
                        R1MediationCallback.AD_ERROR, null, null);
            }
        }

        else if("notifyOffersAvailable".equals(callName)) {
            completeWithEmptyAnswer(callId);

            if (webView != null && webView.getContext() != null) {
                // Built the same way adapters build theirs, so the proxy sees this load as coming
                // from the Engage network.
                Bundle adNetworkBundle = new Bundle();
                adNetworkBundle.putString(R1MediationBaseAdapter.AD_NETWORK_NAME, R1AdServer.ADAPTER_ENGAGE);

                R1AdProxy.getInstance().notifyAdProxy(mAdType,
                        R1MediationCallback.AD_LOADED, adNetworkBundle, null);
            }
        }
        /*Api observer callbaks*/
        else if ("complete".equals(callName)) {
            if (jsParameters != null) {
				// The whole parameter object is passed on; which fields it needs is decided by
				// R1TransactionManager.
				R1TransactionManager.getInstance().completeWithSid(jsParameters);
            }
            completeWithEmptyAnswer(callId);
        }

        else if ("getProfile".equals(callName)) {
            final JSONObject object = R1ProfileInfo.getInstance().createProfile();
            // A JSONException stops the remaining puts, and whatever was already added is still
            // sent.
            try {
                // Example: with sendViewSize true and bannerType 3, the reply gains
                // "bannerSize":"predefined" plus width and height; with bannerType 9, only width
                // and height are added.
                if (sendViewSize) {
                    // banner types below 7 are predefined sizes
                    if (bannerType < 7) {
                        object.put("bannerSize", "predefined");

                    }

                    object.put("width", webView.getRequestWidth());
                    object.put("height", webView.getRequestHeight());
                }
            } catch (JSONException ignore) {
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(callId, object.toString());
                }
            });

        }

        else if ("offerCompleted".equals(callName)) {
            completeWithEmptyAnswer(callId);
        }

        else if ("alert".equals(callName)) {
            // Unlike most calls, this one gets no immediate empty answer; the reply comes from the
            // dialog when a button is chosen or the dialog is cancelled.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    showAlert(callId, "offerCompleted", jsParameters);
                }
            });
        }

        /*Back button activity finisher callbacks*/
        else if ("registerBackCallback".equals(callName)) {
            webView.registerBackCallback();
            completeWithEmptyAnswer(callId);
        }
        else if ("unregisterBackCallback".equals(callName)) {
            webView.unregisterBackCallback();
            completeWithEmptyAnswer(callId);
        }

        /*Get segmentation data callback*/
        else if ("getSegmentationData".equals(callName)) {
            final JSONObject object = new JSONObject();

            try {
                createTagsObject(object);
            } catch (JSONException ignore) {
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(callId, object.toString());

                }
            });
        }
        /*Cached ad lists*/
        else if ("checkCachedInterstitial".equals(callName)) {
            // The stored list is returned as it is. If storage returned null, the posted runnable
            // would throw on toString().
            final JSONObject object = R1AdListStorage.getInstance().getInterstitialList();

            webView.post(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(callId, object.toString());

                }
            });
        }
        else if ("checkCachedBanner".equals(callName)) {
            final JSONObject object = R1AdListStorage.getInstance().getBannerList();

            webView.post(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(callId, object.toString());
                }
            });
        }
        else if ("checkCachedOfferwall".equals(callName)) {
            final JSONObject object = R1AdListStorage.getInstance().getOfferwallList();

            webView.post(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(callId, object.toString());
                }
            });
        }
        else if ("checkCachedVideo".equals(callName)) {
            final JSONObject object = R1AdListStorage.getInstance().getVideoList();

            webView.post(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(callId, object.toString());
                }
            });
        }
	}

	/**
	 * Produces {"tags": <tag keys>, key1: value1, ...}. Each tag is also copied as a top-level
	 * string property, and a tag named "tags" would replace the list, because put overwrites.
	 */
	private void createTagsObject(JSONObject object) throws JSONException {
        object.put("tags", R1PrefStorage.getInstance().getTagKeys());

        HashMap<String, String> tagKeysVal = R1PrefStorage.getInstance().getTagKeyMap();

        Iterator it = tagKeysVal.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            object.put(pairs.getKey().toString(), pairs.getValue().toString());
        }
	}

	private void completeWithEmptyAnswer(final String callId){
		webView.post(new Runnable() {
			@Override
			public void run() {
				executeJavascript(callId, "{}");
			}
		});
	}

	/**
	 * Must run on the web view's thread, which is why every caller posts it. jsonObjectString is
	 * inserted as raw script text, so it must already be valid JavaScript.
	 */
	private void executeJavascript(String callId, String jsonObjectString) {
		String callIdLiteral = toCallIdLiteral(callId);
		// API 19 and above use evaluateJavascript; older versions fall back to a javascript: URL.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.evaluateJavascript("R1InternalSocialBridge.nativeCallComplete(" + callIdLiteral + ", " + jsonObjectString + ");",
                    null);
		} else {
            //TODO check - can we have any problems, if we call loadUrl via webView.post(Runnable)?
			webView.loadUrl("javascript:R1InternalSocialBridge.nativeCallComplete(" + callIdLiteral + ", " + jsonObjectString + ");");
		}
	}

	private static String toCallIdLiteral(String callId) {
		if (callId == null) {
			return "null";
		}
		// Numeric ids are kept as number literals and anything else is quoted. For example, "42"
		// gives 42, "-1.5" gives -1.5, and "abc" gives "abc" with quotes; a null id gives the bare
		// literal null.
		if (callId.matches("-?\\d+(\\.\\d+)?")) {
			return callId;
		}
		return JSONObject.quote(callId);
	}

    @TargetApi(3)
	private void showAlert(final String callId, String title, JSONObject jsParameters) {

        int length;
        String message = null;
        String buttons[] = null;

        if (webView == null) {
            return;
        }

        // Message rules: null parameters show the text "null". With "buttons", the message is read
        // from "message", and a missing key is caught while any parsed buttons are kept. Otherwise
        // the message is "message" or, if that is absent, the whole JSON.
        if (jsParameters == null) {
            message = "null";
        }
        else if (jsParameters.has("buttons")) {
            try {
                Object jsButtonsTitles = jsParameters.get("buttons");

                if (jsButtonsTitles instanceof JSONArray) {
                    JSONArray array = (JSONArray) jsButtonsTitles;

                    length = array.length();
                    buttons = new String[length];
                    for (int i = 0; i < length; i++) {
                        buttons[i] = array.getString(i);
                    }
                }
                message = (String)jsParameters.get("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            message = jsParameters.has("message") ? jsParameters.optString("message") : jsParameters.toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
        builder.setTitle(title).setMessage(message).setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        if (buttons != null) {
            length = buttons.length;

            //actually we have only NEGATIVE, NEUTRAL and POSITIVE buttons
            if (length > DIALOG_BUTTONS_CONSTANTS.length) {
                length = DIALOG_BUTTONS_CONSTANTS.length;
            }

            for (int i = 0; i < length; i++) {
                final String buttonName = buttons[i];
                dialog.setButton(DIALOG_BUTTONS_CONSTANTS[i], buttonName,
                                                    new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                //return the selected button title as a string
                                executeJavascript(callId, JSONObject.quote(buttonName));
                            }
                        });
                        dialog.dismiss();
                    }
                });
            }
        }
        //message alert: messages without buttons
        else {
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }
            );
        }

        // Only dialogs with buttons report cancellation; the page receives null. A plain message
        // dialog sends no answer at all.
        if (buttons != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            executeJavascript(callId, null);
                        }
                    });
                }
            });
        }

        // The cast requires the web view's context to be an Activity.
        dialog.setOwnerActivity((Activity) webView.getContext());
        dialog.show();
	}
}
