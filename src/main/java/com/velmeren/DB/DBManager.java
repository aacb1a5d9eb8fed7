/*
 * Sets up the app's ActiveAndroid database and offers small helpers around it. setup registers the
 * model classes, opens the database under the given name and then adds the DBBookingInfo view, so
 * it has to run before any model query. The cursor checks guard reads from raw cursors. The
 * service-time pair keeps the daily database service time in Settings as minutes after midnight
 * and turns it back into a Date for today.
 */
package com.velmeren.DB;

import android.content.Context;
import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.velmeren.Helpers.Settings;

import java.util.Calendar;
import java.util.Date;

public class DBManager {
    /**
     * File name used by setup(Context); the two-argument setup can open another name.
     */
    private static final String DATABASE_NAME = "Application.db";
    /**
     * Settings key under which the service time is kept as minutes after midnight, from 0 to 1439
     * when written by setDbServiceTime.
     */
    private static final String DB_SERVICE_TIME = "DB_SERVICE_TIME";
    /**
     * Used when nothing is stored: 3 * 60 = 180 minutes, which getDbServiceTime turns into 03:00.
     */
    private static final int DEFAULT_DB_SERVICE_MINUTES = 3 * 60;

    /**
     * Holds only static helpers, so no instance is made.
     */
    private DBManager() {
    }

    public static void setup(Context context) {
        setup(context, DATABASE_NAME);
    }

    /** Opens the database with every model's table; a null name keeps it in memory. */
    public static void setup(Context context, String databaseName) {
        // Only the classes listed here are registered as tables, so a new model class must be
        // added to this list. ActiveAndroid.initialize has to finish before getDatabase on the
        // next statement, and IF NOT EXISTS there lets setup run again on the same database
        // without failing.
        ActiveAndroid.initialize(new Configuration.Builder(context)
                .setDatabaseName(databaseName)
                .addModelClasses(
                com.velmeren.DB.Models.DBAccessPermissionRules.class,
                com.velmeren.DB.Models.DBAdvertisementCategoryMap.class,
                com.velmeren.DB.Models.DBAdvertisements.class,
                com.velmeren.DB.Models.DBBooking.class,
                com.velmeren.DB.Models.DBBookingGroupEmployeeMap.class,
                com.velmeren.DB.Models.DBBookingGroups.class,
                com.velmeren.DB.Models.DBBookingHeader.class,
                com.velmeren.DB.Models.DBBookingResources.class,
                com.velmeren.DB.Models.DBBookingRetentionType.class,
                com.velmeren.DB.Models.DBCartRestriction.class,
                com.velmeren.DB.Models.DBCashMachineTransaction.class,
                com.velmeren.DB.Models.DBCashRegister.class,
                com.velmeren.DB.Models.DBCategory.class,
                com.velmeren.DB.Models.DBCompany.class,
                com.velmeren.DB.Models.DBCompanyHour.class,
                com.velmeren.DB.Models.DBCountry.class,
                com.velmeren.DB.Models.DBCreditCardToken.class,
                com.velmeren.DB.Models.DBCreditLoanProgram.class,
                com.velmeren.DB.Models.DBCurrency.class,
                com.velmeren.DB.Models.DBCurrencyDenomination.class,
                com.velmeren.DB.Models.DBCustomPaymentMethod.class,
                com.velmeren.DB.Models.DBCustomer.class,
                com.velmeren.DB.Models.DBCustomerDisplay.class,
                com.velmeren.DB.Models.DBCustomerNote.class,
                com.velmeren.DB.Models.DBCustomerNoteType.class,
                com.velmeren.DB.Models.DBCustomerSale.class,
                com.velmeren.DB.Models.DBCustomerType.class,
                com.velmeren.DB.Models.DBDeviceInfo.class,
                com.velmeren.DB.Models.DBDiscount.class,
                com.velmeren.DB.Models.DBDiscountAppliedToCategories.class,
                com.velmeren.DB.Models.DBDiscountAppliedToProductService.class,
                com.velmeren.DB.Models.DBDiscountTimeRange.class,
                com.velmeren.DB.Models.DBDrawerEntry.class,
                com.velmeren.DB.Models.DBEmployee.class,
                com.velmeren.DB.Models.DBEmployeeGoal.class,
                com.velmeren.DB.Models.DBEmployeeSchedule.class,
                com.velmeren.DB.Models.DBEmployeeService.class,
                com.velmeren.DB.Models.DBEntityLock.class,
                com.velmeren.DB.Models.DBExternalMapping.class,
                com.velmeren.DB.Models.DBFormFieldSettings.class,
                com.velmeren.DB.Models.DBGiftCard.class,
                com.velmeren.DB.Models.DBGroup.class,
                com.velmeren.DB.Models.DBIngredient.class,
                com.velmeren.DB.Models.DBKioskDevice.class,
                com.velmeren.DB.Models.DBKitProductItem.class,
                com.velmeren.DB.Models.DBKitchenDisplay.class,
                com.velmeren.DB.Models.DBKitchenOrderItem.class,
                com.velmeren.DB.Models.DBLoyaltyProgram.class,
                com.velmeren.DB.Models.DBMembershipActivation.class,
                com.velmeren.DB.Models.DBMembershipInfo.class,
                com.velmeren.DB.Models.DBOrder.class,
                com.velmeren.DB.Models.DBOrderDiscount.class,
                com.velmeren.DB.Models.DBOrderEmailReceipt.class,
                com.velmeren.DB.Models.DBOrderItem.class,
                com.velmeren.DB.Models.DBOrderPackageItem.class,
                com.velmeren.DB.Models.DBOrderSmsReceipt.class,
                com.velmeren.DB.Models.DBOrderTax.class,
                com.velmeren.DB.Models.DBOrderType.class,
                com.velmeren.DB.Models.DBPartner.class,
                com.velmeren.DB.Models.DBPayment.class,
                com.velmeren.DB.Models.DBPaymentSettings.class,
                com.velmeren.DB.Models.DBPinPadDevice.class,
                com.velmeren.DB.Models.DBProductAttributes.class,
                com.velmeren.DB.Models.DBProductAttributesMap.class,
                com.velmeren.DB.Models.DBProductService.class,
                com.velmeren.DB.Models.DBProductTaxCategoryMap.class,
                com.velmeren.DB.Models.DBProductionItem.class,
                com.velmeren.DB.Models.DBProductionItemModifierMap.class,
                com.velmeren.DB.Models.DBProductionItemProductMap.class,
                com.velmeren.DB.Models.DBQuestionnaireQuestion.class,
                com.velmeren.DB.Models.DBQuestionnaireQuestionAnswer.class,
                com.velmeren.DB.Models.DBReceiptDesignerSettings.class,
                com.velmeren.DB.Models.DBRegisterTask.class,
                com.velmeren.DB.Models.DBRelatedProduct.class,
                com.velmeren.DB.Models.DBSelfCheckout.class,
                com.velmeren.DB.Models.DBStateProvince.class,
                com.velmeren.DB.Models.DBTax.class,
                com.velmeren.DB.Models.DBTaxCategory.class,
                com.velmeren.DB.Models.DBTimeClock.class,
                com.velmeren.DB.Models.DBTimeClockDepartment.class,
                com.velmeren.DB.Models.DBTimeClockSettings.class,
                com.velmeren.DB.Models.DBTip.class,
                com.velmeren.DB.Models.DBTipSettings.class,
                com.velmeren.DB.Models.DBVideo.class,
                com.velmeren.DB.Models.DBWalkIn.class,
                com.velmeren.DB.Models.DBWalkInCustomer.class,
                com.velmeren.DB.Models.Derivatives.DBAccountPayment.class,
                com.velmeren.DB.Models.Derivatives.DBLevelUpPayment.class,
                com.velmeren.DB.Models.Menu.DBMenu.class,
                com.velmeren.DB.Models.Menu.DBMenuModifier.class,
                com.velmeren.DB.Models.Menu.DBMenuModifierCategoryMap.class,
                com.velmeren.DB.Models.Menu.DBMenuModifierIngredientMap.class,
                com.velmeren.DB.Models.Menu.DBMenuModifierItemMap.class,
                com.velmeren.DB.Models.Menu.DBMenuModifierOption.class,
                com.velmeren.DB.Models.Menu.DBMenuModifierProductMap.class,
                com.velmeren.DB.Models.Menu.DBMenuModifierSet.class,
                com.velmeren.DB.Models.Menu.DBMenuModifierSetMap.class,
                com.velmeren.DB.Models.Menu.DBMenuProduct.class,
                com.velmeren.DB.Models.Menu.DBMenuRelatedProduct.class,
                com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier.class,
                com.velmeren.DB.Models.Restaurant.DBRestaurantObject.class,
                com.velmeren.DB.Models.Restaurant.DBRestaurantRoom.class,
                com.velmeren.DB.Models.Restaurant.DBRestaurantSection.class,
                com.velmeren.DB.Models.Restaurant.DBSentToKitchen.class,
                com.velmeren.DB.Models.Restaurant.DBVoidReason.class,
                com.velmeren.DB.Models.Restaurant.DBVoidReport.class,
                com.velmeren.isskit.DB.DBTableVersion.class)
                .create());
        // the appointments that the customer pages list: the bookings not deleted
        ActiveAndroid.getDatabase().execSQL("CREATE VIEW IF NOT EXISTS DBBookingInfo AS SELECT * FROM DBBooking WHERE isDeleted = 0");
    }

    /**
     * A cursor counts as usable only when it exists and has not been closed.
     */
    public static boolean isValidCursor(Cursor cursor) {
        return cursor != null && !cursor.isClosed();
    }

    public static boolean isCursorInvalidOrEmpty(Cursor cursor) {
        // Short-circuits so that getCount is never called on a null or closed cursor; an open
        // cursor with zero rows also counts as empty.
        return !isValidCursor(cursor) || cursor.getCount() == 0;
    }

    /** The time of day of the daily database service (cleaning), as a date today. */
    public static Date getDbServiceTime() {
        // The stored value is minutes after midnight; for example, 570 means 09:30.
        int minutes = Settings.getInt(DB_SERVICE_TIME, DEFAULT_DB_SERVICE_MINUTES);
        Calendar calendar = Calendar.getInstance();
        // Hour and minute come from division and remainder: 570 / 60 = 9 and 570 % 60 = 30. The
        // date stays today's, in the default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
        calendar.set(Calendar.MINUTE, minutes % 60);
        // Seconds and milliseconds are cleared so that the Date falls exactly on the minute
        // instead of carrying the current second.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The result is a moment today, which may already have passed.
        return calendar.getTime();
    }

    /**
     * Keeps only the hour and minute of the given Date; its day, seconds and milliseconds are
     * dropped.
     */
    public static void setDbServiceTime(Date time) {
        // A null time is ignored and the stored value stays as it was.
        if (time == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        // Stores hour * 60 + minute: 21:45 becomes 21 * 60 + 45 = 1305, which getDbServiceTime
        // reads back as 21:45 today.
        Settings.putInt(DB_SERVICE_TIME, calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
    }
}
