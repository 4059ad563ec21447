/*
 * Callback interface that receives the list of completed track ids.
 */
package com.valdedex.engage.publisher;

import java.util.ArrayList;

public interface R1CheckAdCompletion {
    /*Receives the list of completed track ids*/
    public void getCompletedTrackIds(ArrayList<String> array);
}
