/*
 * Sends a catalog search for a code and tells an optional listener how it ended. After the base
 * finish handling, the listener gets true with no message. After the base error handling, it gets
 * false with the exception's message.
 */
package com.velmeren.Syncronization.Specific;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBProductService;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks a scanned code up in the whole catalog on the server and stores the products found.
 */
public class ProductsSearchTask extends EntitiesSearchTask {
    public interface ProductsSearchCompletionListener {
        void onProductsSearchCompleted(boolean success, String errorMessage);
    }

    private final ProductsSearchCompletionListener mListener;

    public ProductsSearchTask(String code, ProductsSearchCompletionListener listener) {
        super("catalog/products/search", prepareParams(code), DBProductService.class);
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(String code) {
        Map<String, Object> params = new HashMap<>();
        params.put("query", code);
        return params;
    }

    public static boolean isRemoteSearchNeeded(String code) {
        // A blank code such as "   " needs no search. The first check also keeps the trim call
        // away from a null code.
        return !TextUtils.isEmpty(code) && !TextUtils.isEmpty(code.trim());
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            mListener.onProductsSearchCompleted(true, null);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mListener != null) {
            mListener.onProductsSearchCompleted(false, e.getMessage());
        }
    }
}
