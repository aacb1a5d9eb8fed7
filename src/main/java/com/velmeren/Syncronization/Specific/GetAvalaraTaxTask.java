/*
 * Copies an order into a plain request object, with one entry per item holding its mobile id, sku,
 * quantity and total. It sends that object as a JSON body and parses the reply's data back into
 * the same type. The listener gets the parsed object, whose items carry each item's tax, or a
 * fixed message when no data comes back. Errors pass on their message.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Has the web service compute an order's taxes with Avalara; each item comes back with its tax.
 */
public class GetAvalaraTaxTask extends AuthenticatedJsonTask {
    public interface GetAvalaraTaxCompletionListener {
        void onGetAvalaraTaxCompleted(boolean success, String error, AvalaraOrderInfo result);
    }

    /**
     * Serves as the order item's tax-provider view, where getId gives the item's mobile id as
     * filled in by fromOrder.
     */
    public static class AvalaraOrderItem implements DBOrderItem.ItemTaxProvider {
        public Long id;
        public String sku;
        public double quantity;
        public double amount;
        /**
         * Left null when the request is built, and only the parsed reply fills it.
         */
        public Double tax;

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Double getTax() {
            return tax;
        }
    }

    public static class AvalaraOrderInfo {
        public Long orderMobileId;
        public Integer customerId;
        public ArrayList<AvalaraOrderItem> items = new ArrayList<>();

        public static AvalaraOrderInfo fromOrder(DBOrder order) {
            AvalaraOrderInfo info = new AvalaraOrderInfo();
            info.orderMobileId = order.mobileId;
            info.customerId = order.customerId;
            for (DBOrderItem orderItem : order.getItems()) {
                AvalaraOrderItem item = new AvalaraOrderItem();
                item.id = orderItem.mobileId;
                item.sku = orderItem.sku;
                item.quantity = orderItem.quantity;
                // amount takes the item's total, not a unit price.
                item.amount = orderItem.total;
                info.items.add(item);
            }
            return info;
        }
    }

    private final AvalaraOrderInfo mOrderInfo;
    private final GetAvalaraTaxCompletionListener mListener;

    public GetAvalaraTaxTask(AvalaraOrderInfo orderInfo, GetAvalaraTaxCompletionListener listener) {
        // Parameters are null because getRequestBody builds the body.
        super(1, "pos/tax/avalara", null);
        mOrderInfo = orderInfo;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mOrderInfo);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        super.onReceivedValidJson(json);
        // Parsing happens after the base class has handled the reply, and a null result is
        // reported as a failure.
        AvalaraOrderInfo result = JsonParser.fromJson(json.optJSONObject(NODE_DATA), AvalaraOrderInfo.class);
        if (mListener != null) {
            mListener.onGetAvalaraTaxCompleted(result != null, result == null ? "No tax data received" : null, result);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        if (mListener != null) {
            mListener.onGetAvalaraTaxCompleted(false, e.getMessage(), null);
        }
    }
}
