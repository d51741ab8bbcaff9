package com.minelix.bitacora.pro;

import com.minelix.bitacora.Bitacora;

import org.json.JSONObject;

/**
 * Asks the server to settle the session user's overdue subscription. The request body is left
 * empty; ProUtils adds the payment fields to it.
 */
public class ProActionFixPaymentDetails implements ProAction {

    Callback callback;

    public ProActionFixPaymentDetails(Callback callback) {
        this.callback = callback;
    }

    @Override
    public String getEndPoint() {
        return "users/" + Bitacora.session.getUserId() + "/fix_payment_details";
    }

    @Override
    public JSONObject getMessage() {
        return new JSONObject();
    }

    @Override
    public void processResponse(boolean success, JSONObject response) {
        callback.callback(success);
    }

    // Callback

    public interface Callback {
        void callback(boolean success);
    }

}
