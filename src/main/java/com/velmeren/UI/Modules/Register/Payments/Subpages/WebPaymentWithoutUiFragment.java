/*
 * Base for web payments that show no page: the view is a plain layout, and as soon as it is
 * created the subclass's web task is built and started.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.isskit.Webservice.WebTask;

/**
 * Base class for web payments that do not show a webpage for processing (no user interface).
 */
public abstract class WebPaymentWithoutUiFragment extends PaymentMethodPageFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_payment_without_ui, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The request starts each time the view is created.
        startWebRequest();
    }

    protected void startWebRequest() {
        // A new task from createWebTask is executed on each call, so subclasses define both the
        // request and how its result is handled.
        createWebTask().execute();
    }

    protected abstract WebTask createWebTask();
}
