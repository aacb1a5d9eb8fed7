/*
 * Shared plumbing for full-integration operations: a subclass packs a request, then runs it over
 * either a plain PosLink (communicateWithoutCallback) or a PosLink whose process factory relays
 * terminal events (communicateWithCallback). In both cases a CommunicateFinishCallback runs the
 * transaction, and its response is handed to the caller's callback on the container's thread. In
 * callback mode each event is mapped to a state, pushed on a static stack shared by every
 * subclass, and dispatched to the IOneStep registered for that state. The last received message
 * sender and the current step callback let subclasses answer or forward steps. unregisterAll wipes
 * the stack, sender and callbacks before each callback-mode run.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.aidl.AIDLCallbackConnection;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.ProcessFactoryAIDLCallback;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.AidlMode;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

public class FullIntegrationBase {

	protected AIDLCallbackConnection.MessageSender messageSender;
	protected PosLink posLink;
	protected Map<String, CurrentStepCallback> currentStepCallbackMap = new HashMap<>();
	protected CurrentStepCallback currentStepCallback;

	/**
	 * Static, so one stack is shared by every instance and subclass: onEvent pushes, onForward
	 * pops, unregisterAll clears, and a subclass's abort peeks at the top.
	 */
	protected static volatile Stack<IOneStep.CurrentStateInfo> currentStateStack = new Stack<>();

	// common interface
	public interface BaseEnterPinCallback {
		void onAddedPinCharacter();

		void onClearPin();
	}

	public interface BaseEnterSecurityCallback {
		void onAddedSecurityCharacter();

		void onDeletedSecurityCharacter();
	}


	/**
	 * Wraps the value in a tag of the same name, e.g. key "AppName" with value "A1" gives
	 * "<AppName>A1</AppName>"; the value is inserted as is.
	 */
	protected static String addExtDataField(String key, String value) {
		return String.format("<%s>%s</%s>", key, value, key);
	}

	protected static String readFromExt(String ext, String key) {
		return POSLinkCommon.readFromExt(ext, key);
	}

	/**
	 * Delivers the response through the container rather than on the worker thread that ran the
	 * transaction.
	 */
	private static void postFinish(final BasePOSLinkCallback callback,
			IOneStep.HandlerRunnerContainer container, final BaseResponse response) {
		container.run(new Runnable() {
			@Override
			public void run() {
				callback.onFinish(response);
			}
		});
	}

	private void clearMessageSender() {
		messageSender = null;
	}

	protected <T> void communicateWithoutCallback(Context context, T request,
			CommSetting commSetting, BasePOSLinkCallback callback,
			IOneStep.HandlerRunnerContainer container, CommunicateFinishCallback finishCallback) {

		// Kept in the field, unlike on the callback path, so a subclass can later cancel this run
		// through posLink.
		posLink = new PosLink(context);
		posLink.SetCommSetting(commSetting);
		// A request of any other type sets neither field.
		if (request instanceof PaymentRequest) {
			posLink.PaymentRequest = (PaymentRequest) request;
		} else if (request instanceof ManageRequest) {
			posLink.ManageRequest = (ManageRequest) request;
		}

		// The finish callback runs the transaction itself, and its result is then posted.
		BaseResponse response = finishCallback.onFinish(posLink);
		postFinish(callback, container, response);
	}

	protected <T> void communicateWithCallback(final Context context,
			AIDLCallbackConnection.ConnectParam connectParam, T request, CommSetting commSetting,
			BasePOSLinkCallback callback, final BaseAIDLCallback aidlCallback,
			final IOneStep.HandlerRunnerContainer container,
			final Map<String, IOneStep> stepMap, CommunicateFinishCallback finishCallback) {

		PosLink link = new PosLink(new ProcessFactoryAIDLCallback(context, connectParam,
				new AIDLCallbackConnection.AIDLCallback() {
					@Override
					public void onEvent(final String event, AIDLCallbackConnection.MessageSender messageSender) {
						// The latest sender replaces any earlier one, so a reply goes back over
						// the channel of the most recent event.
						FullIntegrationBase.this.messageSender = messageSender;

						final IOneStep.CurrentStateInfo info = IOneStep.Const
								.onEvent(event, container, stepMap, aidlCallback);

						// Only onEvent pushes; onNotify does not, so a notification never becomes
						// the state that a reply or abort targets.
						currentStateStack.push(info);

						LogStaticWrapper.getLog().v(info.toString());
						container.run(new Runnable() {
							@Override
							public void run() {

								// States with no registered step go to handleNotSupportState,
								// which does nothing unless overridden.
								if (stepMap.containsKey(info.getState())) {
									stepMap.get(info.getState()).handle(event, aidlCallback);
								} else {
									handleNotSupportState(context, event);
								}
							}
						});
					}

					@Override
					public void onForward(String event) {
						// Guarded so that a forward with no pushed state does not throw
						// EmptyStackException.
						if (!currentStateStack.empty()) {
							currentStateStack.pop();
						}

						// Goes to whichever callback was set last through setCurrentStepCallback;
						// it is not looked up by event.
						IOneStep.Const.onEventForward(event, container, getCurrentStepCallback());
					}

					@Override
					public void onFail(String event) {
						IOneStep.Const.onEventFail(event, container, getCurrentStepCallback());
					}

					@Override
					public void onNotify(final String event) {
						final IOneStep.CurrentStateInfo info = IOneStep.Const
								.onEvent(event, container, stepMap, aidlCallback);
						container.run(new Runnable() {
							@Override
							public void run() {
								if (stepMap.containsKey(info.getState())) {
									stepMap.get(info.getState()).handle(event, aidlCallback);
								} else {
									handleNotSupportState(context, event);
								}
							}
						});
					}
				}), new ProxyFactory());

		link.SetCommSetting(commSetting);
		if (request instanceof PaymentRequest) {
			link.PaymentRequest = (PaymentRequest) request;
		} else if (request instanceof ManageRequest) {
			link.ManageRequest = (ManageRequest) request;
		}

		// Runs before the transaction so that state, sender and callbacks from an earlier run
		// cannot leak into this one.
		unregisterAll();
		BaseResponse response = finishCallback.onFinish(link);
		postFinish(callback, container, response);
	}

	protected <T> void communicateWithCallback(Context context, T
			request, CommSetting commSetting,
			BasePOSLinkCallback callback,
			final BaseAIDLCallback aidlCallback,
			final IOneStep.HandlerRunnerContainer container,
			final Map<String, IOneStep> stepMap,
			CommunicateFinishCallback finishCallback) {
		// Enables AIDL mode unconditionally, unlike init, which checks the comm type first.
		AidlMode.setEnabled(true);
		communicateWithCallback(context, new AIDLCallbackConnection.ConnectParam
				("com.pax.us.std.poslink.callback.aidl"), request, commSetting, callback,
				aidlCallback, container, stepMap, finishCallback);
	}

	protected void setCurrentStepCallback(String key, CurrentStepCallback currentStepCallback) {
		// The field is what forwards and failures use; the map only records callbacks by key until
		// it is cleared.
		this.currentStepCallback = currentStepCallback;
		currentStepCallbackMap.put(key, this.currentStepCallback);
	}

	protected CurrentStepCallback getCurrentStepCallback() {
		return currentStepCallback;
	}

	protected static void init(CommSetting commSetting) {
		// Only the exact string "AIDL" switches the mode on; reset switches it off again.
		if ("AIDL".equals(commSetting.getType())) {
			AidlMode.setEnabled(true);
		}
	}

	protected static void reset() {
		AidlMode.setEnabled(false);
	}


	public interface FatCurrentStepCallback extends CurrentStepCallback {
		void onSuccess(org.json.JSONObject object);
	}


	public interface CurrentStepCallback {
		void onSuccess();

		void onFail(String code, String msg);
	}

	/**
	 * Overridable hook for states missing from the step map.
	 */
	protected void handleNotSupportState(Context context, String event) {
		return;
	}

	protected void unregisterAll() {
		currentStateStack.clear();
		clearMessageSender();
		clearCallbacks();
	}

	private void clearCallbacks() {
		currentStepCallback = null;
		currentStepCallbackMap.clear();
	}


	protected interface CommunicateFinishCallback {
		BaseResponse onFinish(PosLink posLink);
	}

}
