/*
 * Builds the ordered lists of web tasks that synchronise the app's local database with the server,
 * grouped into named scenarios. Each static builder makes a fresh ICSyncScenario, queues put tasks
 * (upload local changes) and get tasks (download entities by endpoint and model class), and often
 * composes smaller groups through appendScenario. Which groups and endpoints are included depends
 * on the app config in Settings, the current company's business type, and flags such as booking or
 * self-ordering. Several tasks are anonymous subclasses that hook into processing or finish
 * notifications to refresh caches, send broadcasts, feed results into a later task, or run a
 * caller's callback.
 */
package com.velmeren.Syncronization;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingGroupEmployeeMap;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBCashMachineTransaction;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCreditLoanProgram;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBCurrencyDenomination;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBCustomerSale;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToCategories;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBDiscountTimeRange;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeGoal;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.DB.Models.DBIngredient;
import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.DB.Models.DBKitProductItem;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBPinPadDevice;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBProductTaxCategoryMap;
import com.velmeren.DB.Models.DBProductionItem;
import com.velmeren.DB.Models.DBProductionItemModifierMap;
import com.velmeren.DB.Models.DBProductionItemProductMap;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBQuestionnaireQuestionAnswer;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierCategoryMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierIngredientMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierItemMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBMenuModifierProductMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuModifierSetMap;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.Models.Menu.DBMenuRelatedProduct;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBRestaurantRoom;
import com.velmeren.DB.Models.Restaurant.DBRestaurantSection;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.UpdateHelper;
import com.velmeren.Syncronization.Enablers.DrawerEntrySyncTaskEnabler;
import com.velmeren.Syncronization.Specific.AccessPermissionMapsGetTask;
import com.velmeren.Syncronization.Specific.AddToStoreCreditPutTask;
import com.velmeren.Syncronization.Specific.AdvertisementsGetTask;
import com.velmeren.Syncronization.Specific.BookingRefreshGetTask;
import com.velmeren.Syncronization.Specific.CashRegisterTask;
import com.velmeren.Syncronization.Specific.CreditCardTokenPutTask;
import com.velmeren.Syncronization.Specific.CustomerAnswersDownloadTask;
import com.velmeren.Syncronization.Specific.CustomersPutTask;
import com.velmeren.Syncronization.Specific.DeviceOperationGetTask;
import com.velmeren.Syncronization.Specific.EmployeeLocationsGetTask;
import com.velmeren.Syncronization.Specific.EntitiesSearchTask;
import com.velmeren.Syncronization.Specific.GetProductsTask;
import com.velmeren.Syncronization.Specific.Membership.GetMembershipsTask;
import com.velmeren.Syncronization.Specific.MissingCustomersTask;
import com.velmeren.Syncronization.Specific.MissingNotesGetTask;
import com.velmeren.Syncronization.Specific.Orders.OrderAndOrderItemChildPutTask;
import com.velmeren.Syncronization.Specific.Orders.OrderChildPutTask;
import com.velmeren.Syncronization.Specific.Orders.OrderPutTask;
import com.velmeren.Syncronization.Specific.Orders.OrderReceiptPutTask;
import com.velmeren.Syncronization.Specific.PrepaidPackages.GetPrepaidPackageItemsTask;
import com.velmeren.Syncronization.Specific.SpecialGetTask;
import com.velmeren.Syncronization.Specific.TipsPutTask;
import com.velmeren.Syncronization.Specific.ValidateDeviceTask;
import com.velmeren.Syncronization.Specific.VoidReportPutTask;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.EntitiesPutTask;
import com.velmeren.isskit.Synchronization.StandardGetTask;
import com.velmeren.isskit.Synchronization.StandardPutTask;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.Webservice.WebTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scenario subclass whose static factories assemble task lists. An instance holds only the tasks
 * added to it through addTask and appendScenario.
 */
public class ICSyncScenario extends SyncScenario {

	/**
	 * Builds a FullSync or ShortSync scenario on a new background thread, so the Settings and
	 * database reads done while building stay off the caller's thread. The built scenario is
	 * delivered to onSuccess on the main looper through sMainQueueHandler. onError is called
	 * directly on the worker thread.
	 */
	public static void createScenarioAsync(final ScenarioType type, final Callback<SyncScenario> callback) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null for any enum value without a case below, which leads to the error
				// path.
				SyncScenario syncScenario = null;

				switch (type) {
					case FullSync:
						syncScenario = fullSyncScenario();
						break;
					case ShortSync:
						syncScenario = shortSyncScenario();
						break;
				}

				// This check is reached only when the switch matched no case. A null type never
				// gets here, because switching on a null enum throws on the worker thread.
				if (syncScenario == null) {
					callback.onError(new Exception("Scenario not found"));
					return;
				}

				LogManager.log("Creating %s scenario...", type.name());

				// The lambda-style inner Runnable needs an effectively final copy of the local
				// variable.
				final SyncScenario finalSyncScenario = syncScenario;
				sMainQueueHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess(finalSyncScenario);
					}
				});
			}
		})).start();
	}

	/**
	 * Gathers the pending entities from every StandardPutTask in this scenario, in task order.
	 * Tasks of any other WebTask type add nothing, and a scenario with no put tasks returns an
	 * empty list.
	 */
	public List<SyncableEntity> getObjectsToSend() {
		List<SyncableEntity> objectsToSend = new ArrayList<>();
		// Walks the flattened task list, which includes tasks brought in from appended scenarios.
		for (WebTask task : this.getTasks()) {
			if (task instanceof StandardPutTask) {
				StandardPutTask putTask = (StandardPutTask)task;
				objectsToSend.addAll(putTask.getObjectsToSend());
			}
		}

		return objectsToSend;
	}

	///////////////////////////////////////////////////////
	/// Sync scenarios
	///////////////////////////////////////////////////////

	private static Handler sMainQueueHandler = new Handler(Looper.getMainLooper());

	/**
	 * The two kinds of scenario that createScenarioAsync can build.
	 */
	public enum ScenarioType {
		FullSync,
		ShortSync
	};

	/**
	 * Both quick-service and full-service restaurants count as restaurants here. Only the
	 * full-service type additionally gets the table layout sync in flavorSpecificFullSyncScenario.
	 */
	private static boolean isRestaurant(DBCompany.BusinessType businessType) {
		return businessType == DBCompany.BusinessType.QuickServiceRestaurant || businessType == DBCompany.BusinessType.FullServiceRestaurant;
	}

	/**
	 * A full sync is the system group (version check and device tasks) followed by the
	 * config-dependent data groups. fullUploadSyncScenario reuses only the config-dependent part.
	 */
	public static ICSyncScenario fullSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();

		// Don't add in specific app section
		syncScenario.appendScenario(systemSyncScenario());

		// Appended after the system group, so its tasks follow the device tasks in the list.
		syncScenario.appendScenario(flavorSpecificFullSyncScenario());
		return syncScenario;
	}

	/**
	 * Chooses data groups from the app config flags. The flag checks are independent, so when
	 * several are true the same groups can be appended more than once. For example, register plus
	 * selfCheckout repeats the customer, product, menu and order groups, and delivery plus a
	 * checkout-capable config repeats the static group.
	 */
	private static ICSyncScenario flavorSpecificFullSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();

		// logic for sections
		if (Settings.isCheckoutCapableAppConfig() || Settings.isAppConfig("walkin")) {
			// Static reference data (countries, states, currencies, denominations) is needed by
			// checkout-capable configs and by the walk-in config.
			syncScenario.appendScenario(staticSyncScenario());
		}

		// Display configs get only locations and partners. Every other config gets the company
		// group, which starts from that same locations-and-partners group and adds company
		// settings to it.
		if (Settings.isDisplayAppConfig()) {
			syncScenario.appendScenario(locationsAndPartnersSyncScenario());
		} else {
			syncScenario.appendScenario(companySyncScenario());
		}

		// The register config gets the widest set of groups. The order group is placed after the
		// customer, product and menu groups, and the missing-customers lookup comes after the
		// orders and bookings.
		if (Settings.isRegisterAppConfig()) {
			syncScenario.appendScenario(customerSyncScenario());
			syncScenario.appendScenario(notesSyncScenario());
			syncScenario.appendScenario(productSyncScenario());
			syncScenario.appendScenario(menuSyncScenario());
			syncScenario.appendScenario(orderSyncScenario(null));
			syncScenario.appendScenario(bookingSyncScenario());
			syncScenario.appendScenario(missingCustomersSyncScenario(null, null));
			// Table layout sync is limited to full-service restaurants. Quick-service ones still
			// get menus through menuSyncScenario.
			if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant) {
				syncScenario.appendScenario(restaurantSyncScenario());
			}
		}

		// Self-checkout gets a reduced set: no notes, bookings or missing-customer lookup.
		if (Settings.isAppConfig("selfCheckout")) {
			syncScenario.appendScenario(customerSyncScenario());
			syncScenario.appendScenario(productSyncScenario());
			syncScenario.appendScenario(menuSyncScenario());
			syncScenario.appendScenario(orderSyncScenario(null));
		}

		// Delivery gets static data plus the delivery orders download.
		if (Settings.isAppConfig("delivery")) {
			syncScenario.appendScenario(staticSyncScenario());
			syncScenario.appendScenario(deliverySyncScenario());
		}

		return syncScenario;
	}

	/**
	 * Device-level tasks that precede data sync in both full and short scenarios: an update check
	 * first, then device validation, then device operations.
	 */
	private static ICSyncScenario systemSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();

		syncScenario.appendScenario(checkForNewVersionScenario());

		// Device validation is left out when the session is a reseller login.
		if (!UserSession.getInstance().isResellerLogin()) {
			syncScenario.appendScenario(deviceInfoSyncScenario());
		}
		syncScenario.appendScenario(deviceOperationsSyncScenario());

		return syncScenario;
	}

	/**
	 * Builds a scenario that ends with a cash register Prepare task. With prepareWithOrderSync the
	 * whole order group runs first, which already contains the cash register put and get.
	 * Otherwise only the cash register put and get are queued.
	 */
	public static ICSyncScenario cashRegisterDataSyncScenario(boolean prepareWithOrderSync, final Runnable completion) {
		ICSyncScenario syncScenario = new ICSyncScenario();

		if (prepareWithOrderSync) {
			syncScenario.appendScenario(orderSyncScenario(null));
		} else {
			syncScenario.appendScenario(cashRegistersSyncScenario());
		}
		// Without a completion, no Prepare task is added and the scenario contains only the sync
		// tasks above.
		if (completion != null) {
			// completion runs after the base class has notified its listener of the finish. It is
			// not run if the task reports an error instead.
			CashRegisterTask cashRegisterTask = new CashRegisterTask(CashRegisterTask.Operation.Prepare, getStandardParams()) {
				@Override
				protected void notifyListenerOfFinish() {
					super.notifyListenerOfFinish();
					completion.run();
				}
			};
			syncScenario.addTask(cashRegisterTask);
		}

		return syncScenario;
	}

	///////////////////////////////////////////////////////
	/// Scenario groups
	///////////////////////////////////////////////////////
	private static Map<String, Object> getStandardParams() {
		// Fresh mutable map per call, with paging starting at page 0. Callers add keys to it
		// without affecting other scenarios, but all tasks built within one method share that one
		// map.
		Map<String, Object> params = new HashMap<>();
		params.put("page", 0);
		return params;
	}

	/**
	 * Single-task scenario that validates this device with the server.
	 */
	public static ICSyncScenario deviceInfoSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();
		syncScenario.addTask(new ValidateDeviceTask());
		return syncScenario;
	}

	/**
	 * Single-task scenario that fetches pending device operations.
	 */
	public static ICSyncScenario deviceOperationsSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();
		syncScenario.addTask(new DeviceOperationGetTask(getStandardParams()));
		return syncScenario;
	}

	/**
	 * Reference data shared across configs. The four downloads reuse one params map holding only
	 * the page key.
	 */
	public static ICSyncScenario staticSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();
		Map<String, Object> standardParams = getStandardParams();
		DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

		syncScenario.addTask(new StandardGetTask("common/countries",      standardParams, DBCountry.class));
		syncScenario.addTask(new StandardGetTask("common/stateProvinces", standardParams, DBStateProvince.class));
		syncScenario.addTask(new StandardGetTask("common/currencies",     standardParams, DBCurrency.class));
		syncScenario.addTask(new StandardGetTask("common/currency/denominations",      standardParams, DBCurrencyDenomination.class));

		return syncScenario;
	}

	/**
	 * Uploads local company changes, downloads locations and employee locations, then downloads
	 * partners. companySyncScenario uses this as its starting point.
	 */
	private static ICSyncScenario locationsAndPartnersSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();
		final Map<String, Object> standardParams = getStandardParams();

		// The put is added ahead of locationsGetScenario's download of the same DBCompany class,
		// so local edits are queued before the refresh.
		syncScenario.addTask(new StandardPutTask("locations", DBCompany.class));
		syncScenario.appendScenario(locationsGetScenario());

		// The partner download comes after the locations get, whose reseller check may have reset
		// the DBPartner table version and cleared the partner-completed flag.
		syncScenario.addTask(new StandardGetTask("location/partners", standardParams, DBPartner.class) {
			@Override
			protected void onReceivedJsonDidProcess(JSONObject response) {
				super.onReceivedJsonDidProcess(response);

				// Marks partner info as fetched, drops the cached partner and rechecks for updates
				// when this run received any partners, or when no partner info is available
				// locally even after an empty response.
				if (getObjectsReceivedCount() > 0 || !DBPartner.isInfoAvailable()) {
					Settings.putBool("PARTNER_INFO_REQUEST_COMPLETED_KEY", true);
					DBPartner.clearCurrentPartnerCache();
					UpdateHelper.checkForUpdatesSilently();
				}
			}
		});

		return syncScenario;
	}

	/**
	 * Company-wide settings layered on top of the locations-and-partners group. businessType gates
	 * the restaurant order types, kiosk devices and walk-in downloads.
	 */
	private static ICSyncScenario companySyncScenario() {
		DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();
		Map<String, Object> standardParams = getStandardParams();

		// Starts from the locations-and-partners scenario instead of a new one, so every company
		// sync also includes the location and partner tasks.
		ICSyncScenario syncScenario = locationsAndPartnersSyncScenario();

		syncScenario.addTask(new StandardGetTask("location/hours",                standardParams, DBCompanyHour.class));
		syncScenario.addTask(new StandardGetTask("common/loyaltyprograms",        standardParams, DBLoyaltyProgram.class));
		syncScenario.addTask(new StandardGetTask("common/creditloanprograms",     standardParams, DBCreditLoanProgram.class));

		// Order types are fetched only for quick-service and full-service restaurants.
		if (isRestaurant(businessType)) {
			syncScenario.addTask(new StandardGetTask("common/orderTypes",         standardParams, DBOrderType.class));
		}

		syncScenario.addTask(new StandardGetTask("location/tipSettings",          standardParams, DBTipSettings.class));
		syncScenario.addTask(new StandardGetTask("location/selfcheckouts",        standardParams, DBSelfCheckout.class));

		if (Settings.isAppConfig("selfCheckout")) {
			syncScenario.addTask(new StandardGetTask("location/selfcheckout/devices", standardParams, DBKioskDevice.class));
		}

		if (businessType == DBCompany.BusinessType.Service) {
			syncScenario.addTask(new StandardGetTask("location/walkin",           standardParams, DBWalkIn.class));
		}

		syncScenario.addTask(new StandardGetTask("v1/location/poledisplays",      standardParams, DBCustomerDisplay.class));
		syncScenario.addTask(new StandardGetTask("v1/location/kitchendisplays",   standardParams, DBKitchenDisplay.class));
		syncScenario.addTask(new StandardGetTask("locations/formcustomization/settings",  standardParams, DBFormFieldSettings.class));
		syncScenario.addTask(new StandardGetTask("v2/locations/receiptdesigner/settings", standardParams, DBReceiptDesignerSettings.class));

		// After the entities are processed, the cached list of custom payment methods is
		// invalidated, so later reads pick up the newly stored rows.
		StandardGetTask getCustomPaymentMethodsTask = new StandardGetTask("location/payments/custom",
				standardParams, DBCustomPaymentMethod.class) {
			@Override
			protected void onEntitiesProcessed() {
				super.onEntitiesProcessed();
				DBCustomPaymentMethod.invalidateCurrentList();
			}
		};
		syncScenario.addTask(getCustomPaymentMethodsTask);
		// Uses the four-argument StandardGetTask constructor with a leading 1, unlike most
		// downloads in this file.
		syncScenario.addTask(new StandardGetTask(
				1, "locations/payments/settings",
				standardParams, DBPaymentSettings.class));

		// Pin pad devices are pushed before being pulled, so local device records are queued for
		// upload ahead of the server refresh.
		StandardPutTask putPinPadDevicesTask = new StandardPutTask("pos/pushpinpaddevices", DBPinPadDevice.class);
		syncScenario.addTask(putPinPadDevicesTask);

		syncScenario.addTask(new StandardGetTask("pos/pinpaddevices", standardParams, DBPinPadDevice.class));
		syncScenario.addTask(new StandardGetTask("customer/customertypes", standardParams, DBCustomerType.class));
		syncScenario.addTask(new StandardGetTask("v1/customers/questions", standardParams, DBQuestionnaireQuestion.class));

		syncScenario.addTask(new StandardGetTask("customers/questionAnswers", standardParams, DBQuestionnaireQuestionAnswer.class));

		return syncScenario;
	}

	/**
	 * Customer and staff data. Customer groups come first, then the customer upload and related
	 * uploads, then the customer download, card tokens, employees, access permissions and the time
	 * clock group.
	 */
	public static ICSyncScenario customerSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();
		Map<String, Object> standardParams = getStandardParams();

		// Customer groups are fetched before the customer upload and download.
		syncScenario.addTask(new StandardGetTask("v1/customer/groups", standardParams, DBGroup.class));

		// upload customers first
		syncScenario.addTask(new CustomersPutTask());

		// External mappings and notes are queued for upload after the customer upload and before
		// customers are downloaded.
		syncScenario.addTask(new StandardPutTask("customers/external", DBExternalMapping.class));
		syncScenario.addTask(new StandardPutTask("customer/notes",     DBCustomerNote.class));
		syncScenario.addTask(new StandardGetTask("v1/customers",       standardParams, DBCustomer.class));

		syncScenario.appendScenario(creditCardTokensSyncScenario());

		// Local employee changes are uploaded before the employee list is downloaded.
		syncScenario.addTask(new StandardPutTask("employees",          DBEmployee.class));
		// After employees are stored, a FORCE_LOGOUT_REQUESTED broadcast is sent if the logged-in
		// employee's record is marked deleted. Nothing happens if there is no current user.
		syncScenario.addTask(new StandardGetTask("employees", standardParams, DBEmployee.class) {
			@Override
			protected void onEntitiesProcessed() {
				super.onEntitiesProcessed();

				DBEmployee currentEmployee = DBEmployee.getCurrentUser();
				if (currentEmployee != null && currentEmployee.isDeleted) {
					BroadcastManager.sendBroadcast(new Intent("FORCE_LOGOUT_REQUESTED"));
				}
			}
		});
		syncScenario.addTask(new StandardGetTask("employee/schedules", standardParams, DBEmployeeSchedule.class));
		syncScenario.addTask(new StandardGetTask("employee/goals",     standardParams, DBEmployeeGoal.class));
		syncScenario.addTask(new AccessPermissionMapsGetTask());

		// Time clock
		syncScenario.appendScenario(timeClockSyncScenario());

		return syncScenario;
	}

	/**
	 * Single-task scenario for uploading credit card tokens. Both customerSyncScenario and
	 * orderSyncScenario append it.
	 */
	public static ICSyncScenario creditCardTokensSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();

		syncScenario.addTask(new CreditCardTokenPutTask());

		return syncScenario;
	}

	/**
	 * Time clock settings and departments are downloaded first, then local clock entries are
	 * uploaded before the clock entries are downloaded again.
	 */
	public static ICSyncScenario timeClockSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();
		Map<String, Object> standardParams = getStandardParams();

		syncScenario.addTask(new StandardGetTask("/employee/timeclockSettings", standardParams, DBTimeClockSettings.class));
		syncScenario.addTask(new StandardGetTask("/employee/timeclocktypes",    standardParams, DBTimeClockDepartment.class));
		syncScenario.addTask(new StandardPutTask("employee/timeclocks",         DBTimeClock.class));
		syncScenario.addTask(new StandardGetTask("employee/timeclocks",         standardParams, DBTimeClock.class));

		return syncScenario;
	}

	/**
	 * Note types are downloaded and local customer notes uploaded. No notes are downloaded here;
	 * the booking groups use MissingNotesGetTask for that.
	 */
	public static ICSyncScenario notesSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();
		Map<String, Object> standardParams = getStandardParams();

		syncScenario.addTask(new StandardGetTask("customer/notetypes", standardParams, DBCustomerNoteType.class));
		syncScenario.addTask(new StandardPutTask("customer/notes",     DBCustomerNote.class));

		return syncScenario;
	}

	/**
	 * Catalog, tax and discount downloads. Restaurant businesses get production item maps and
	 * other businesses get product attributes. All tasks share standardParams, so the
	 * ecommerce-images flag, when set, goes with every request in this group.
	 */
	public static ICSyncScenario productSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();
		Map<String, Object> standardParams = getStandardParams();
		DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();
		DBCompany currentCompany = DBCompany.currentCompany();

		// The flag is added only when a current company exists and has self-ordering enabled.
		// Otherwise the params hold just the page.
		if (currentCompany != null && currentCompany.isSelfOrderingEnabled()) {
			standardParams.put("includeEcommerceImages", true);
		}

		syncScenario.addTask(new StandardGetTask("taxcategories",       standardParams, DBTaxCategory.class));
		syncScenario.addTask(new StandardGetTask("taxes",               standardParams, DBTax.class));
		syncScenario.addTask(new StandardGetTask("catalog/categories",  standardParams, DBCategory.class));

		syncScenario.addTask(new AdvertisementsGetTask("v1/location/advertisements", standardParams, DBAdvertisements.class));
		syncScenario.addTask(new GetProductsTask("catalog/products",    standardParams, DBProductService.class));

		syncScenario.addTask(new StandardGetTask("catalog/product/related", standardParams, DBRelatedProduct.class));
		syncScenario.addTask(new StandardGetTask("catalog/kitproductitems", standardParams, DBKitProductItem.class));

		// Product attributes and attribute maps apply only to non-restaurant businesses. The two
		// if blocks below are mutually exclusive.
		if (!isRestaurant(businessType)) {
			syncScenario.addTask(new StandardGetTask("catalog/productattributes",    standardParams, DBProductAttributes.class));
			syncScenario.addTask(new StandardGetTask("catalog/productattributemaps", standardParams, DBProductAttributesMap.class));
		}

		if (isRestaurant(businessType)) {
			syncScenario.addTask(new StandardGetTask("catalog/productionItems",                   standardParams, DBProductionItem.class));
			syncScenario.addTask(new StandardGetTask("catalog/productionItems/productionItemProductMaps",
					standardParams, DBProductionItemProductMap.class));
			syncScenario.addTask(new StandardGetTask("catalog/productionItems/productionItemModifierMaps",
					standardParams, DBProductionItemModifierMap.class));
		}

		syncScenario.addTask(new StandardGetTask("catalog/product/taxes", standardParams, DBProductTaxCategoryMap.class));
		// Discount download that also persists a progress-tracking flag taken from each discount's
		// automation settings.
		syncScenario.addTask(new StandardGetTask("pos/discounts",         standardParams, DBDiscount.class){
			@Override
			protected void processJsonInBackgroundDbTransaction(JSONObject jsonEntity)
					throws ParseException, InstantiationException, JSONException, IllegalAccessException
			{
				// The base processing runs first, so the processed entities exist before the flag
				// is copied onto them.
				super.processJsonInBackgroundDbTransaction(jsonEntity);

				// Only entities that are DBDiscount instances are examined. Other processed
				// entities are skipped.
				for (SyncableEntity entity : getProcessedEntities()) {
					if (entity instanceof DBDiscount) {
						DBDiscount discount = (DBDiscount)entity;
						// Applies only when automation is on and its type equals the ProductBundle
						// value. The settings object must also be ProductBundleAutomationSettings;
						// any other settings type leaves the discount unchanged.
						if (discount.isAutomationEnabled &&
								discount.automationType == DBDiscount.AutomationType.ProductBundle.getValue()) {

							DBDiscount.AutomationSettingsBase settings = discount.getAutomationSettings();
							if (settings instanceof DBDiscount.ProductBundleAutomationSettings) {
								// Saving tracking flag to DB
								discount.enableProgressTracking =
										((DBDiscount.ProductBundleAutomationSettings)settings).enableProgressTracking;
								discount.saveWithRelations();
							}
						}
					}
				}
			}
		});
		syncScenario.addTask(new StandardGetTask("pos/discount/timeRanges", standardParams, DBDiscountTimeRange.class));
		syncScenario.addTask(new StandardGetTask("pos/discount/products",   standardParams, DBDiscountAppliedToProductService.class));
		// Last task of the product group. After it finishes, a PRODUCT_SYNC_SCENARIO_DID_FINISH
		// broadcast is sent.
		syncScenario.addTask(new StandardGetTask("pos/discount/categories", standardParams, DBDiscountAppliedToCategories.class) {
			@Override
			protected void notifyListenerOfFinish() {
				super.notifyListenerOfFinish();
				BroadcastManager.sendBroadcast(new Intent("PRODUCT_SYNC_SCENARIO_DID_FINISH"));
			}
		});

		return syncScenario;
	}

	/**
	 * Menu and modifier downloads, queued only for restaurant businesses.
	 */
	public static ICSyncScenario menuSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();
		DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();
		// Other business types get an empty scenario, which callers can still append without
		// adding tasks.
		if (!isRestaurant(businessType)) {
			return syncScenario;
		}
		Map<String, Object> standardParams = getStandardParams();

		syncScenario.addTask(new StandardGetTask("catalog/menu/modifier/options", standardParams, DBMenuModifierOption.class));
		syncScenario.addTask(new StandardGetTask("catalog/menus", standardParams, DBMenu.class));
		syncScenario.addTask(new StandardGetTask("catalog/menu/products", standardParams, DBMenuProduct.class));
		syncScenario.addTask(new StandardGetTask("catalog/menu/product/related", standardParams, DBMenuRelatedProduct.class));
		syncScenario.addTask(new StandardGetTask("catalog/menu/modifiers", standardParams, DBMenuModifier.class));
		syncScenario.addTask(new StandardGetTask("catalog/menu/modifier/sets", standardParams, DBMenuModifierSet.class));
		syncScenario.addTask(new StandardGetTask("catalog/menu/modifier/setMaps", standardParams, DBMenuModifierSetMap.class));
		syncScenario.addTask(new StandardGetTask("catalog/menu/modifier/productMaps", standardParams, DBMenuModifierProductMap.class));
		syncScenario.addTask(new StandardGetTask("catalog/menu/modifier/categoryMaps", standardParams, DBMenuModifierCategoryMap.class));
		syncScenario.addTask(new StandardGetTask("catalog/menu/item/modifier/maps", standardParams, DBMenuModifierItemMap.class));
		syncScenario.addTask(new StandardGetTask("catalog/menu/ingredients", standardParams, DBIngredient.class));
		syncScenario.addTask(new StandardGetTask("catalog/menu/modifier/ingredientMaps", standardParams, DBMenuModifierIngredientMap.class));

		return syncScenario;
	}

	/**
	 * Uploads the day's sales data, then refreshes products. The order header put comes before its
	 * payments, taxes, items and other children. Restaurant businesses add modifiers and void
	 * reports, and other businesses add cash machine transactions and attribute maps. callback, if
	 * given, runs when the final products download finishes.
	 */
	public static ICSyncScenario orderSyncScenario(final Runnable callback) {
		ICSyncScenario syncScenario = new ICSyncScenario();
		Map<String, Object> standardParams = getStandardParams();
		DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

		// The cash register and drawer entry groups are placed before the customer and order
		// uploads.
		syncScenario.appendScenario(cashRegistersSyncScenario());
		syncScenario.appendScenario(drawerEntriesSyncScenario());

		// upload customers first
		syncScenario.addTask(new CustomersPutTask());
		syncScenario.addTask(new AddToStoreCreditPutTask());

		syncScenario.appendScenario(creditCardTokensSyncScenario());
		// The order header upload is added ahead of every OrderChildPutTask and
		// OrderAndOrderItemChildPutTask below.
		syncScenario.addTask(new OrderPutTask("orders"));

		// Payments are queued right after the orders, before taxes and items.
		syncScenario.addTask(new OrderChildPutTask("payments", DBPayment.class));

		if (!isRestaurant(businessType)) {
			syncScenario.addTask(new StandardPutTask("pos/cashmachine/transactions", DBCashMachineTransaction.class));
		}

		syncScenario.addTask(new OrderChildPutTask("orderTaxes",     DBOrderTax.class));
		syncScenario.addTask(new OrderChildPutTask("orderItems",     DBOrderItem.class));

		if (isRestaurant(businessType)) {
			syncScenario.addTask(new OrderAndOrderItemChildPutTask("orderItem/modifiers", DBOrderItemMenuModifier.class));
		}

		syncScenario.addTask(new OrderAndOrderItemChildPutTask("pos/memberships",          DBMembershipActivation.class));
		syncScenario.addTask(new OrderReceiptPutTask("order/emails", DBOrderEmailReceipt.class));
		syncScenario.addTask(new OrderReceiptPutTask("order/sms",    DBOrderSmsReceipt.class));

		syncScenario.addTask(new OrderAndOrderItemChildPutTask("orderDiscounts",           DBOrderDiscount.class));

		syncScenario.addTask(new OrderAndOrderItemChildPutTask("customer/sales",           DBCustomerSale.class));
		syncScenario.addTask(new TipsPutTask("tips",                                       DBTip.class));

		if (!isRestaurant(businessType)) {
			syncScenario.addTask(new StandardGetTask("catalog/productattributemaps", standardParams, DBProductAttributesMap.class){});
		}

		if (businessType == DBCompany.BusinessType.Service) {
			syncScenario.addTask(new StandardPutTask("location/walkin/customers", DBWalkInCustomer.class));
		}

		if (isRestaurant(businessType)) {
			syncScenario.addTask(new StandardGetTask("common/voidReasons", standardParams, DBVoidReason.class));
			syncScenario.addTask(new VoidReportPutTask("voids", DBVoidReport.class));
		}

		// Last task of this group. callback runs after the base finish notification and is skipped
		// when the task reports an error.
		syncScenario.addTask(new GetProductsTask("catalog/products", standardParams, DBProductService.class) {
			@Override
			protected void notifyListenerOfFinish() {
				super.notifyListenerOfFinish();
				if (callback != null) {
					callback.run();
				}
			}
		});

		return syncScenario;
	}

	/**
	 * Local cash registers are uploaded, then fetched from pos/cashregister/get.
	 */
	public static ICSyncScenario cashRegistersSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();
		HashMap<String, Object> params = new HashMap<>();

		syncScenario.addTask(new StandardPutTask("pos/cashregisters", DBCashRegister.class));
		// Uses a new empty map with no page key, unlike the other downloads.
		syncScenario.addTask(new StandardGetTask("pos/cashregister/get", params, DBCashRegister.class));

		return syncScenario;
	}

	/**
	 * Uploads cash registers, drawer entries and orders through the v1/orders/full endpoint, with
	 * no separate child put tasks. callback runs once the order upload finishes.
	 */
	public static ICSyncScenario orderFullSyncScenario(final Runnable callback) {
		ICSyncScenario syncScenario = new ICSyncScenario();
		HashMap<String, Object> params = new HashMap<>();

		syncScenario.appendScenario(cashRegistersSyncScenario());
		syncScenario.appendScenario(drawerEntriesSyncScenario());
		// callback is invoked after super.notifyListenerOfFinish and only on the finish path.
		syncScenario.addTask(new OrderPutTask("v1/orders/full") {
			@Override
			protected void notifyListenerOfFinish() {
				super.notifyListenerOfFinish();
				if (callback != null) {
					callback.run();
				}
			}
		});


		return syncScenario;
	}

	/**
	 * Single-task scenario that uploads drawer entries. The put task carries a
	 * DrawerEntrySyncTaskEnabler.
	 */
	public static ICSyncScenario drawerEntriesSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();

		StandardPutTask drawerEntriesPutTask = new StandardPutTask("pos/drawerentries", DBDrawerEntry.class);
		drawerEntriesPutTask.addEnabler(new DrawerEntrySyncTaskEnabler());

		syncScenario.addTask(drawerEntriesPutTask);
		return syncScenario;
	}

	/**
	 * Downloads only countries and states. These are the first two tasks of staticSyncScenario,
	 * without the currency downloads.
	 */
	public static ICSyncScenario countriesSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();
		Map<String, Object> standardParams = getStandardParams();

		syncScenario.addTask(new StandardGetTask("common/countries", standardParams, DBCountry.class));
		syncScenario.addTask(new StandardGetTask("common/stateProvinces", standardParams, DBStateProvince.class));

		return syncScenario;
	}

	/**
	 * Searches orders on the server with the caller's params. It keeps only results that are not
	 * stored locally or that still need attention, then queues a details scenario for the imported
	 * ones. obtainFinishedObjectsEventName is set as the search task's completion event name.
	 */
	public static ICSyncScenario ordersSearchSyncScenario(Map<String, Object> params, final String obtainFinishedObjectsEventName) {
		ICSyncScenario syncScenario = new ICSyncScenario();

		EntitiesSearchTask ordersSearchTask = new EntitiesSearchTask(
				"v1/orders/search",
				params,
				DBOrder.class) {

			@Override
			protected List<? extends SyncableEntity> replaceEntitiesFromArray(JSONArray array)
					throws JSONException, IllegalAccessException, ParseException, InstantiationException
			{
				// Builds a filtered copy of the response and passes that, not the raw array, to
				// the base import.
				JSONArray filteredArray = new JSONArray();

				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonOrder = array.getJSONObject(i);
					// Empty JSON objects in the response are dropped.
					if (jsonOrder.length() != 0) {
						// optInt returns 0 when the id key is missing, so such an order is looked
						// up as id 0.
						final int orderId = jsonOrder.optInt("id");
						final SyncableEntity entity = SyncableEntity.findById(getEntityClass(), orderId);
						// An order that is not in the local database is always kept.
						boolean filteredCriteria = entity == null;

						if (entity instanceof DBOrder) {
							DBOrder order = (DBOrder)entity;
							// A local order is kept only if its balance is above zero or its
							// payments are split. For example, a local order with balance 0 and no
							// split is dropped, a local order with balance 12.5 is kept, and an
							// order with no local copy is kept.
							filteredCriteria = (order.balance > 0.) || order.isPaymentsSplitted;
						}

						if (filteredCriteria) {
							filteredArray.put(jsonOrder);
						}
					}
				}

				// The base import receives only the filtered orders, so dropped orders are not
				// replaced locally.
				return super.replaceEntitiesFromArray(filteredArray);
			}

			@Override
			protected void onImportedObtainedEntities(List<? extends SyncableEntity> obtainedEntities) {
				super.onImportedObtainedEntities(obtainedEntities);

				// With nothing imported, no follow-up details scenario is queued.
				if (obtainedEntities.size() == 0) {
					return;
				}

				// The details scenario is added only when this task's listener is a SyncManager.
				// Under any other listener the imported orders get no details sync from here.
				final WebTaskListener taskListener = getListener();
				if (taskListener instanceof SyncManager) {
					final SyncManager syncManager = (SyncManager)taskListener;
					syncManager.addSyncScenario(orderDetailsSyncScenario(getObtainedEntitiesIds(), null));
				}
			}
		};
		ordersSearchTask.setOnCompletionEventName(obtainFinishedObjectsEventName);
		syncScenario.addTask(ordersSearchTask);

		return syncScenario;
	}

	/**
	 * Downloads children of the given orders (items, modifiers for restaurants, payments, tips,
	 * discounts, external mappings, taxes) after a missing-customers lookup. The order tax task is
	 * last, and its finish sends SEARCHED_ORDER_DETAILS_DID_SYNC and reports success to callback.
	 */
	public static ICSyncScenario orderDetailsSyncScenario(List<Integer> orderIds, final Callback callback) {
		ICSyncScenario syncScenario = new ICSyncScenario();

		DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

		// The missing-customers lookup is added first, with no customer ids and no callback.
		syncScenario.appendScenario(missingCustomersSyncScenario(null, null));

		// The child downloads from here through the order discounts share one map whose "orders"
		// key holds the order id list.
		Map<String, Object> itemsParams = new HashMap<>();
		itemsParams.put("orders", orderIds);

		syncScenario.addTask(new SpecialGetTask(
				1, "orderitem/get",
				itemsParams, DBOrderItem.class));
		if (isRestaurant(businessType)) {
			syncScenario.addTask(new StandardGetTask(
					1, "orderItem/modifiers/get",
					itemsParams, DBOrderItemMenuModifier.class));
		}
		syncScenario.addTask(new SpecialGetTask(
				1, "payment/get",
				itemsParams, DBPayment.class) {
			@Override
			protected void onImportedObtainedEntities(List<? extends SyncableEntity> importedEntities) {
				super.onImportedObtainedEntities(importedEntities);
				if (importedEntities.isEmpty()) {
					return;
				}
				IntentBuilder.dataDidChange(DBPayment.class).broadcast();
			}
		});
		syncScenario.addTask(new SpecialGetTask(
				1, "tip/get",
				itemsParams, DBTip.class));
		syncScenario.addTask(new SpecialGetTask(
				1, "orderdiscount/get",
				itemsParams, DBOrderDiscount.class));

		// Copies the order params and adds a type and an "ids" key, so the mappings request
		// carries both "orders" and "ids" with the same list.
		Map<String, Object> mappingsParams = new HashMap<>(itemsParams);
		mappingsParams.put("type", 14);
		mappingsParams.put("ids", orderIds);

		syncScenario.addTask(new SpecialGetTask(
				1, "common/externalMappings/specific",
				mappingsParams, DBExternalMapping.class));

		// The success callback and the broadcast are tied to this task, the last one in the
		// scenario. callback receives null and is not called on error.
		syncScenario.addTask(new SpecialGetTask(
				1, "ordertax/get",
				itemsParams, DBOrderTax.class) {
			@Override
			protected void notifyListenerOfFinish() {
				super.notifyListenerOfFinish();
				BroadcastManager.sendBroadcast(new Intent("SEARCHED_ORDER_DETAILS_DID_SYNC"));

				if (callback != null) {
					callback.onSuccess(null);
				}
			}
		});

		return syncScenario;
	}

	///////////////////////////////////////////////////////
	/// Scenario helpers
	///////////////////////////////////////////////////////
	public static ICSyncScenario fullUploadSyncScenario() {
		// Uses only the config-dependent groups, leaving out the system group's update check and
		// device tasks.
		ICSyncScenario insideScenario = flavorSpecificFullSyncScenario();
		ICSyncScenario resultScenario = new ICSyncScenario();

		// Keeps only upload tasks, in their original order. Anonymous put subclasses keep their
		// overrides. When the config repeats a group, its put tasks appear again in the result.
		for (WebTask task : insideScenario.getTasks()) {
			if (task instanceof EntitiesPutTask) {
				resultScenario.addTask(task);
			}
		}

		return resultScenario;
	}

	///////////////////////////////////////////////////////
	/// Booking
	///////////////////////////////////////////////////////

	public static ICSyncScenario bookingSyncScenario() {
		// Returns an empty scenario unless a current company exists and has booking enabled.
		ICSyncScenario syncScenario = new ICSyncScenario();

		DBCompany currentCompany = DBCompany.currentCompany();
		// Inside, setup data is downloaded first, then headers and bookings are each uploaded
		// before being downloaded.
		if (currentCompany != null && currentCompany.bookingEnabled) {
			Map<String, Object> standardParams = getStandardParams();

			syncScenario.addTask(new StandardGetTask("employee/schedules",       standardParams, DBEmployeeSchedule.class));
			syncScenario.addTask(new StandardGetTask("employee/groups",          standardParams, DBBookingGroupEmployeeMap.class));
			syncScenario.addTask(new StandardGetTask("employee/services",        standardParams, DBEmployeeService.class));
			syncScenario.addTask(new StandardGetTask("booking/retentionTypes",   standardParams, DBBookingRetentionType.class));
			syncScenario.addTask(new StandardGetTask("booking/groups",           standardParams, DBBookingGroups.class));
			syncScenario.addTask(new StandardGetTask("booking/resources",        standardParams, DBBookingResources.class));

			// Booking headers are uploaded before they are downloaded.
			syncScenario.addTask(new StandardPutTask("booking/headers", DBBookingHeader.class));
			syncScenario.addTask(new StandardGetTask("booking/headers", standardParams, DBBookingHeader.class));

			//Syncing Booking Question
			final CustomerAnswersDownloadTask customerAnswersTask = new CustomerAnswersDownloadTask(
					DBQuestionnaireQuestion.Group.Booking, null
			);
			// Local bookings are uploaded before the bookings download that feeds the answers
			// task.
			syncScenario.addTask(new StandardPutTask("bookings", DBBooking.class));
			// After bookings are stored, their oneServiceUId values become the group ids for
			// customerAnswersTask. The answers task is created above so this override can reach
			// it, and it is added after this task.
			syncScenario.addTask(new StandardGetTask("bookings", standardParams, DBBooking.class) {
				@Override
				protected void onEntitiesProcessed() {
					super.onEntitiesProcessed();
					// The id list is rebuilt from this run's processed entities only. Non-booking
					// entities are skipped, and an empty run sets an empty list.
					List<String> bookingIds = new ArrayList<>();
					for (SyncableEntity entity : getProcessedEntities()) {
						if (!(entity instanceof DBBooking)) {
							continue;
						}
						DBBooking booking = (DBBooking)entity;
						bookingIds.add(booking.oneServiceUId);
					}
					// This must be set on customerAnswersTask, which is added right after this
					// task.
					customerAnswersTask.setGroupIds(bookingIds);
				}
			});

			// customerAnswersTask is created with a Booking group and no initial ids; its ids come
			// from the bookings download above.
			syncScenario.addTask(customerAnswersTask);

			// Last task of the booking group. Its finish sends BOOKING_SYNC_SCENARIO_DID_FINISH.
			syncScenario.addTask(new MissingNotesGetTask() {
				@Override
				protected void notifyListenerOfFinish() {
					super.notifyListenerOfFinish();
					BroadcastManager.sendBroadcast(new Intent("BOOKING_SYNC_SCENARIO_DID_FINISH"));
				}
			});
		}

		return syncScenario;
	}

	/**
	 * Starts from the booking upload scenario and adds downloads limited to the given dates. It
	 * ends with missing-notes and missing-customers lookups, the latter broadcasting
	 * BOOKING_DATA_DID_REFRESH when it finishes.
	 */
	public static ICSyncScenario appointmentsRefreshSyncScenario(Date startDate, Date endDate) {
		// The upload tasks come first, so local customer, note, header and booking changes are
		// queued ahead of the range downloads.
		ICSyncScenario syncScenario = appointmentsRefreshUploadSyncScenario();

		// Both dates are formatted with the shared send formatter before being placed in the
		// params.
		String startDateStr = SyncableEntity.sSendDateFormatter.format(startDate);
		String endDateStr   = SyncableEntity.sSendDateFormatter.format(endDate);

		// One params map with page, startDate and endDate is shared by every download added in
		// this method.
		Map<String, Object> standardParams = getStandardParams();
		standardParams.put("startDate", startDateStr);
		standardParams.put("endDate",   endDateStr);

		syncScenario.addTask(new StandardGetTask("employee/services", standardParams, DBEmployeeService.class));
		syncScenario.addTask(new StandardGetTask("employee/groups",   standardParams, DBBookingGroupEmployeeMap.class));

		// Headers, bookings and employee schedules use BookingRefreshGetTask with the date range.
		// Employee services and groups use plain get tasks with the same params.
		syncScenario.addTask(new BookingRefreshGetTask("booking/headers", standardParams, DBBookingHeader.class));
		syncScenario.addTask(new BookingRefreshGetTask("bookings",        standardParams, DBBooking.class));

		syncScenario.addTask(new BookingRefreshGetTask("employee/schedules", standardParams, DBEmployeeSchedule.class));

		syncScenario.addTask(new MissingNotesGetTask());
		// The missing-customers task is created with null ids. It is the last task, and its finish
		// sends the refresh broadcast.
		syncScenario.addTask(new MissingCustomersTask(null) {
			@Override
			protected void notifyListenerOfFinish() {
				super.notifyListenerOfFinish();
				BroadcastManager.sendBroadcast(new Intent("BOOKING_DATA_DID_REFRESH"));
			}
		});

		return syncScenario;
	}

	/**
	 * Uploads customers, notes, booking headers and bookings, then downloads retention types,
	 * booking groups and resources. Both appointment refresh scenarios build on it.
	 */
	public static ICSyncScenario appointmentsRefreshUploadSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();

		Map<String, Object> standardParams = getStandardParams();

		// Customers are uploaded before the notes and bookings.
		syncScenario.addTask(new CustomersPutTask());
		syncScenario.addTask(new StandardPutTask("customer/notes",  DBCustomerNote.class));
		syncScenario.addTask(new StandardPutTask("booking/headers", DBBookingHeader.class));
		syncScenario.addTask(new StandardPutTask("bookings",        DBBooking.class));

		syncScenario.addTask(new StandardGetTask("booking/retentionTypes",   standardParams, DBBookingRetentionType.class));
		syncScenario.addTask(new StandardGetTask("booking/groups",           standardParams, DBBookingGroups.class));
		syncScenario.addTask(new StandardGetTask("booking/resources",        standardParams, DBBookingResources.class));

		return syncScenario;
	}

	/**
	 * Like appointmentsRefreshSyncScenario, but queues a header download and a booking download
	 * for each customer id. customerIds must not be null, because the for-each loop dereferences
	 * it. An empty list leaves only the upload tasks and the missing-notes task.
	 */
	public static ICSyncScenario customerAppointmentsRefreshSyncScenario(Date startDate, Date endDate, List<Integer> customerIds) {
		// The date-range downloads are added after the booking upload tasks.
		ICSyncScenario syncScenario = appointmentsRefreshUploadSyncScenario();

		String startDateStr = SyncableEntity.sSendDateFormatter.format(startDate);
		String endDateStr   = SyncableEntity.sSendDateFormatter.format(endDate);

		Map<String, Object> standardParams = getStandardParams();
		standardParams.put("startDate", startDateStr);
		standardParams.put("endDate",   endDateStr);

		// The same map instance is passed to every task built in the loop, and its customerId key
		// is overwritten on each pass. For ids [3, 8] the map ends with customerId 8, and four
		// tasks share it.
		for (Integer customerId : customerIds) {
			standardParams.put("customerId", customerId);
			syncScenario.addTask(new BookingRefreshGetTask("booking/headers", standardParams, DBBookingHeader.class));
			syncScenario.addTask(new BookingRefreshGetTask("bookings",        standardParams, DBBooking.class));
		}

		// Notes are looked up once after all per-customer tasks.
		syncScenario.addTask(new MissingNotesGetTask());

		return syncScenario;
	}


	///////////////////////////////////////////////////////
	/// Prepaid Packages
	///////////////////////////////////////////////////////

	public static ICSyncScenario prepaidPackagesRefreshSyncScenario(Integer startPage, Integer endPage) {
		// Single-task scenario that fetches prepaid package items between the given pages.
		ICSyncScenario syncScenario = new ICSyncScenario();

		// The third argument is passed as null.
		syncScenario.addTask(new GetPrepaidPackageItemsTask(startPage, endPage, null));

		return syncScenario;
	}

	///////////////////////////////////////////////////////
	/// Membership Package
	///////////////////////////////////////////////////////

	public static ICSyncScenario membershipInfoRefreshSyncScenario(Integer customerId) {
		// Single-task scenario that fetches memberships for one customer id, with the second
		// argument null.
		ICSyncScenario syncScenario = new ICSyncScenario();

		syncScenario.addTask(new GetMembershipsTask(customerId, null));

		return syncScenario;
	}


	///////////////////////////////////////////////////////
	/// Restaurant
	///////////////////////////////////////////////////////

	public static ICSyncScenario restaurantSyncScenario() {
		// Restaurant room, section and table layout sync. The three uploads are queued before the
		// three downloads.
		ICSyncScenario syncScenario = new ICSyncScenario();
		Map<String, Object> standardParams = getStandardParams();

		// Rooms are uploaded before sections, and sections before tables, in the same order as the
		// downloads below.
		syncScenario.addTask(new StandardPutTask("catalog/restaurant/room",        DBRestaurantRoom.class));
		syncScenario.addTask(new StandardPutTask("catalog/restaurant/section",     DBRestaurantSection.class));
		syncScenario.addTask(new StandardPutTask("catalog/restaurant/table",       DBRestaurantObject.class));
		syncScenario.addTask(new StandardGetTask("catalog/restaurant/table/getRoom",     standardParams, DBRestaurantRoom.class));
		syncScenario.addTask(new StandardGetTask("catalog/restaurant/table/getSection",  standardParams, DBRestaurantSection.class));
		syncScenario.addTask(new StandardGetTask("catalog/restaurant/table/getTable",    standardParams, DBRestaurantObject.class));

		return syncScenario;
	}

	///////////////////////////////////////////////////////
	/// Customer
	///////////////////////////////////////////////////////

	public static ICSyncScenario missingCustomersSyncScenario(final Runnable callback, List<Integer> customerIds) {
		// Single-task scenario that looks up missing customers, optionally limited to customerIds.
		ICSyncScenario syncScenario = new ICSyncScenario();

		// callback runs only after a finish. The error override just defers to the base, so
		// callback is not run on error.
		MissingCustomersTask missingCustomersTask = new MissingCustomersTask(customerIds) {
			@Override
			protected void notifyListenerOfFinish() {
				super.notifyListenerOfFinish();
				if (callback != null) {
					callback.run();
				}
			}

			@Override
			protected void notifyListenerOfError(Exception error) {
				super.notifyListenerOfError(error);
			}
		};
		syncScenario.addTask(missingCustomersTask);

		return syncScenario;
	}


	///////////////////////////////////////////////////////
	/// System sync scenario
	///////////////////////////////////////////////////////

	private static ICSyncScenario checkForNewVersionScenario() {
		// A task that makes no request of its own: it starts the silent update check and then
		// reports finish straight away, so the scenario moves on without waiting for a result
		// here.
		WebTask checkForUpdateTask = new WebTask() {
			@Override
			protected void performHttpRequest() {
				// The update check is started from performHttpRequest and is followed at once by
				// the finish notification below.
				UpdateHelper.checkForUpdatesSilently();
				notifyListenerOfFinish();
			}
		};
		ICSyncScenario syncScenario = new ICSyncScenario();
		syncScenario.addTask(checkForUpdateTask);
		return syncScenario;
	}

	/**
	 * Lighter recurring sync: the system group for every config. Non-display configs also get
	 * orders, notes, bookings, time clock, and locations with partners. Product, menu, customer
	 * and company settings downloads are left out.
	 */
	private static ICSyncScenario shortSyncScenario() {
		ICSyncScenario syncScenario = new ICSyncScenario();

		syncScenario.appendScenario(systemSyncScenario());

		// Display configs get only the system group.
		if (!Settings.isDisplayAppConfig()) {
			syncScenario.appendScenario(orderSyncScenario(null));
			syncScenario.appendScenario(notesSyncScenario());
			syncScenario.appendScenario(bookingSyncScenario());
			syncScenario.appendScenario(timeClockSyncScenario());
			syncScenario.appendScenario(locationsAndPartnersSyncScenario());
		}

		return syncScenario;
	}

	///////////////////////////////////////////////////////
	/// Special sync scenario
	///////////////////////////////////////////////////////

	private static ICSyncScenario deliverySyncScenario() {
		// Downloads delivery orders into DBOrder with the standard page parameter.
		ICSyncScenario syncScenario = new ICSyncScenario();

		Map<String, Object> standardParams = getStandardParams();
		syncScenario.addTask(new StandardGetTask("orders/delivery",   standardParams, DBOrder.class));

		return syncScenario;
	}

	/**
	 * Same as locationsGetScenario(null), with no caller callback.
	 */
	public static ICSyncScenario locationsGetScenario() {
		return locationsGetScenario(null);
	}

	/**
	 * Downloads locations, then employee locations. callback gets the employee-locations task on
	 * success or its error on failure, after the base notification in both cases.
	 */
	public static ICSyncScenario locationsGetScenario(final Callback<WebTask> callback) {
		ICSyncScenario syncScenario = new ICSyncScenario();
		Map<String, Object> standardParams = getStandardParams();

		// Refreshes company-derived state before the base post-processing step. The reseller
		// change check below depends on the company just stored.
		syncScenario.addTask(new StandardGetTask("locations", standardParams, DBCompany.class) {
			@Override
			protected void onEntitiesProcessed() {
				// The cache is cleared first so currentCompany reads the freshly stored company
				// instead of a cached one.
				DBCompany.clearCurrentCompanyCache();

				DBCompany company = DBCompany.currentCompany();
				if (company != null) {
					// The returned logo is not used; the call is only made here when a company
					// exists.
					company.getReceiptLogo();

					int oldResellerId = Settings.getInt("PARTNER_ID_SETTINGS_KEY");
					// A null resellerId counts as 0, so a stored 0 and a null reseller id are
					// treated as unchanged.
					int newResellerId = (company.resellerId != null) ? company.resellerId : 0;

					// On a change, for example a stored 0 and a new id of 42, the new id is saved,
					// partner info is marked not fetched, the DBPartner table version is reset and
					// the partner cache is cleared. The partner download in
					// locationsAndPartnersSyncScenario then runs against the reset version.
					if (oldResellerId != newResellerId) {
						// cleanup all partners info
						Settings.putInt("PARTNER_ID_SETTINGS_KEY", newResellerId);

						Settings.putBool("PARTNER_INFO_REQUEST_COMPLETED_KEY", false);
						DBTableVersion.resetVersionForEntity(DBPartner.class);
						DBPartner.clearCurrentPartnerCache();
					}
				}

				// The base processing runs last, after the company and partner state above has
				// been updated.
				super.onEntitiesProcessed();
			}
		});

		// callback is tied to this second task, so it is reported only after both the locations
		// task and this one have been handled.
		syncScenario.addTask(new EmployeeLocationsGetTask(standardParams) {
			@Override
			protected void notifyListenerOfFinish() {
				super.notifyListenerOfFinish();
				if (callback != null) {
					callback.onSuccess(this);
				}
			}

			// Errors are forwarded to callback after the base notification. Without a callback,
			// the error is still passed to the base.
			@Override
			protected void notifyListenerOfError(Exception error) {
				super.notifyListenerOfError(error);
				if (callback != null) {
					callback.onError(error);
				}
			}
		});

		return syncScenario;
	}

}
