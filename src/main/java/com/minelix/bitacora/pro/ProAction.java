package com.minelix.bitacora.pro;

import org.json.JSONObject;

/**
 * A paid action, run through ProUtils.attemptProAction: the message is POSTed to the end point,
 * and a 402 reply asks the user to confirm the plan before the request is repeated.
 */
public interface ProAction {

    /**
     * Path under RequestSender.SERVER_URL.
     */
    String getEndPoint();

    /**
     * The request body. ProUtils adds subscription_plan_confirmed and stripe_token to the object
     * returned here.
     */
    JSONObject getMessage();

    /**
     * Called once the action is over. success is true only for a 200 reply; response is null
     * when no request was answered (bad session or a declined plan).
     */
    void processResponse(boolean success, JSONObject response);

}
