/*
 * Stores one salon booking as an ActiveAndroid row that syncs between the device and the server,
 * and builds the calendar queries over those rows. The static selections return ActiveAndroid From
 * builders for bookings in a date range and for bookings that overlap a customer, employee or
 * resource. Those builders leave out waitlisted, deleted and cancelled rows. A service with
 * processing time is stored as several rows that share oneServiceUId; the part getters, duration
 * getters and startService look up the first and last parts through that id and work on them
 * together. Related entities are fetched lazily through server or mobile ids, and a few are cached
 * in memory.
 */
package com.velmeren.DB.Models;

import android.graphics.Color;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

@Table(name = "DBBooking", id = "_id")
public class DBBooking extends VersionedSyncableEntity {
    /**
     * JSON keys that replaceFromJSON reads. Each one holds a nested entity that is upserted before
     * the booking itself.
     */
    public static final String MAP_REPRESENTATION_BOOKING_HEADER = "bookingHeader";
    public static final String MAP_REPRESENTATION_EMPLOYEE_SERVICE = "employeeService";
    public static final String MAP_REPRESENTATION_RETENTION_TYPE = "retentionType";
    public static final String MAP_REPRESENTATION_RESOURCE = "resource";
    public static final String MAP_REPRESENTATION_BOOKING_NOTE = "bookingNote";

    public static final String BOOKING_DATA_DID_REFRESH = "BOOKING_DATA_DID_REFRESH";
    public static final String BOOKING_SYNC_SCENARIO_DID_FINISH = "BOOKING_SYNC_SCENARIO_DID_FINISH";

    public static final int MAX_SERVICE_TIME_DURATION = 720;
    public static final int MAX_PROCESSING_TIME_DURATION = 720;
    public static final int MAX_FINISH_TIME_DURATION = 720;

    /**
     * getFirstPart and getLastPart treat a booking that carries this id the same as one with no
     * id, meaning a booking with a single part.
     */
    private static final String DEFAULT_ONE_SERVICE_UID = "00000000-0000-0000-0000-000000000000";

    /**
     * Finds the customer's active bookings that clash with the window. A row matches if it starts
     * strictly inside the window, starts before it and ends after its start, or starts exactly at
     * its start. For a 10:00–11:00 window, 9:30–10:15 and 10:30–11:30 match. 9:00–10:00 and
     * 11:00–12:00 do not, because touching edges are not counted. The caller adds more conditions
     * or executes the query.
     */
    public static From customerOverlappingSelection(DBCustomer customer, java.util.Date startDate, java.util.Date endDate) {
        From bookingFrom = new Select()
                .from(DBBooking.class)
                .and("DBBooking.statusId != ?", BookingStatus.Waitlist.getId())
                .and("DBBooking.isDeleted = 0")
                .and("ifnull(DBBooking.cancelDates, 0) = 0")
                .and("((DBBooking.startDate > ? AND DBBooking.startDate < ?) " +
                                "OR (DBBooking.startDate < ? AND DBBooking.endDate > ?) " +
                                "OR (DBBooking.startDate = ?))",
                        startDate.getTime(), endDate.getTime(),
                        startDate.getTime(), startDate.getTime(),
                        startDate.getTime()
                );

        // The server id is preferred once the customer has one. A customer created on the device
        // is matched by its mobile id instead.
        if (customer.id != null) {
            bookingFrom.and("DBBooking.customerId = ?", customer.id);
        } else {
            bookingFrom.and("DBBooking.customerMId = ?", customer.mobileId);
        }

        return bookingFrom;
    }

    /**
     * A null start or end gives an empty list, not null, so callers can iterate the result
     * directly.
     */
    public static List<DBBooking> bookingsInRange(java.util.Date start, java.util.Date end, boolean onlyWithResource) {
        From query = bookingsInRangeSelection(start, end, onlyWithResource);
        return query != null ? query.execute() : new ArrayList<DBBooking>();
    }

    public static From bookingsInRangeSelection(java.util.Date start, java.util.Date end, boolean onlyWithResource) {
        if (start == null || end == null) {
            return null;
        }

        From query = getBookingsInRangeSelection(start, end);

        // The left join plus this condition drops bookings that point to a customer note with no
        // local row yet. Bookings with no note reference still pass.
        query.leftJoin(DBCustomerNote.class)
                .on("DBBooking.customerNoteId = DBCustomerNote.id")
                .and("(DBBooking.customerNoteId IS NULL OR DBCustomerNote.id IS NOT NULL)");

        if (onlyWithResource) {
            query.and("bookingResourceId IS NOT NULL");
        }

        return query;
    }

    /**
     * Selects active bookings whose start falls in [start, end); a booking that starts exactly at
     * end is excluded. Blocked bookings join against every customer row, so they need no customer
     * of their own. DISTINCT with DBBooking.* collapses the duplicate rows that this join
     * produces.
     */
    public static From getBookingsInRangeSelection(java.util.Date start, java.util.Date end) {
        return new Select("DBBooking.*")
                .distinct()
                .from(DBBooking.class)
                .join(DBCustomer.class).on("DBBooking.customerId = DBCustomer.id OR DBBooking.customerMId = DBCustomer.mobileId OR DBBooking.statusId = ?", BookingStatus.Blocked.getId())
                .where("(DBCustomer.id IS NOT NULL OR DBCustomer.mobileId IS NOT NULL)")
                .and("DBBooking.statusId != ?", BookingStatus.Waitlist.getId())
                .and("DBBooking.startDate >= ?", start.getTime())
                .and("DBBooking.startDate < ?", end.getTime())
                .and("DBBooking.isDeleted = 0")
                .and("ifnull(DBBooking.cancelDates, 0) = 0");
    }

    /**
     * Unlike bookingsInRange, this uses the bare range selection, so the customer-note filter is
     * not applied.
     */
    public static List<DBBooking> bookingsForToday() {
        java.util.Date today = DateUtil.now();
        return getBookingsInRangeSelection(
                DateUtil.beginningOfDay(today),
                DateUtil.endOfDay(today)
        ).execute();
    }

    /**
     * Integer division of the slot length by its number of dividers. For example, timeSlotTime 60
     * with 4 dividers gives 15. If there is no company or either field is null, both values come
     * from the DBCompany defaults.
     */
    public static int getTimeSlotIncrementInMinutes() {
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany != null && currentCompany.timeSlotTime != null && currentCompany.timeSlotDividers != null) {
            return currentCompany.timeSlotTime.intValue() / currentCompany.timeSlotDividers.intValue();
        }
        return DBCompany.DEFAULT_TIME_SLOT_TIME / DBCompany.DEFAULT_TIME_SLOT_DIVIDERS;
    }

    /**
     * Returns the whole slot length and ignores the dividers. It falls back to the default only
     * when the company or timeSlotTime is missing.
     */
    public static long getTimeSlotDurationInMinutes() {
        DBCompany currentCompany = DBCompany.currentCompany();
        Integer timeSlotDuration = currentCompany != null && currentCompany.timeSlotTime != null ? currentCompany.timeSlotTime : DBCompany.DEFAULT_TIME_SLOT_TIME;
        return timeSlotDuration.intValue();
    }

    /**
     * Uses the same overlap test as customerOverlappingSelection, limited to one employee, so
     * bookings that only touch at an edge do not clash.
     */
    public static From employeeOverlappingSelection(Integer employeeId, java.util.Date startDate, java.util.Date endDate) {
        return new Select()
                .from(DBBooking.class)
                .and("DBBooking.statusId != ?", BookingStatus.Waitlist.getId())
                .and("DBBooking.isDeleted = 0")
                .and("ifnull(DBBooking.cancelDates, 0) = 0")
                .and("DBBooking.employeeId = ?", employeeId)
                .and("((DBBooking.startDate > ? AND DBBooking.startDate < ?) " +
                                "OR (DBBooking.startDate < ? AND DBBooking.endDate > ?) " +
                                "OR (DBBooking.startDate = ?))",
                        startDate.getTime(), endDate.getTime(),
                        startDate.getTime(), startDate.getTime(),
                        startDate.getTime()
                );
    }

    /**
     * Resource clashes use a wider test. A row matches if it starts inside the window, ends inside
     * (start, end], covers the whole window, or has the same bounds. For a 10:00–11:00 window,
     * 9:00–10:30 matches on its end and 9:00–12:00 matches by covering. 9:00–10:00 does not match.
     */
    public static From resourceOverlappingSelection(Integer bookingResourceId, java.util.Date startDate, java.util.Date endDate) {
        return new Select()
                .from(DBBooking.class)
                .and("DBBooking.statusId != ?", BookingStatus.Waitlist.getId())
                .and("DBBooking.isDeleted = 0")
                .and("ifnull(DBBooking.cancelDates, 0) = 0")
                .and("DBBooking.bookingResourceId = ?", bookingResourceId)
                .and("((DBBooking.startDate > ? AND DBBooking.startDate < ?) " +
                                "OR (DBBooking.endDate > ? AND DBBooking.endDate <= ?) " +
                                "OR (DBBooking.startDate <= ? AND DBBooking.endDate >= ?) " +
                                "OR (DBBooking.startDate = ? AND DBBooking.endDate = ?))",
                        startDate.getTime(), endDate.getTime(),
                        startDate.getTime(), endDate.getTime(),
                        startDate.getTime(), endDate.getTime(),
                        startDate.getTime(), endDate.getTime()
                );
    }

    /**
     * Links to other entities come in pairs: a server id (…Id) and a device-local mobile id
     * (…MId). The getters prefer the server id and use the mobile id when the server id is still
     * null.
     */
    @Column (name = "customerId")
    public Integer customerId;
    @Column (name = "customerMId")
    public Long customerMId;
    @Column (name = "employeeId")
    public Integer employeeId;
    @Column (name = "orderId")
    public Integer orderId;
    @Column (name = "orderMId")
    public Long orderMId;
    @Column (name = "orderItemId")
    public Integer orderItemId;
    @Column (name = "orderItemMId")
    public Long orderItemMId;
    @Column (name = "productServiceId")
    public Integer productServiceId;
    @Column (name = "price")
    public Double price;
    @Column (name = "startDate")
    public Date startDate;
    @Column (name = "endDate")
    public Date endDate;
    @Column (name = "creationDate")
    public Date creationDate;
    @Column (name = "modifiedDate")
    public Date modifiedDate;
    /**
     * Set by markAsDeleted. Every query here treats a non-null value as cancelled, and the range
     * and overlap queries also treat 0 as not cancelled.
     */
    @Column (name = "cancelDates")
    public Date cancelDates;
    @Column (name = "companyId")
    public Integer companyId;
    @Column (name = "salesPersonId")
    public Integer salesPersonId;
    /**
     * Holds the id of a DBBookingRetentionType; getRetentionType and setRetentionType read and
     * write it.
     */
    @Column (name = "bookingColorId")
    public Integer bookingColorId;
    @Column (name = "depositAmount")
    public Double depositAmount;
    @Column (name = "depositOrderId")
    public Integer depositOrderId;
    @Column (name = "depositOrderMId")
    public Long depositOrderMId;
    /**
     * Groups the bookings of one series. isPartOfSeries counts the active rows that share it.
     */
    @Column (name = "reccuringId")
    public String reccuringId;
    @Column (name = "bookingResourceId")
    public Integer bookingResourceId;
    @Column (name = "customerNoteId")
    public Integer customerNoteId;
    @Column (name = "customerNoteMId")
    public Long customerNoteMId;
    @Column (name = "employeePreference")
    public Boolean employeePreference;
    /**
     * The start and end from before the last adjustStartTime. startService uses originalEndDate to
     * keep the processing gap, and setTimeInterval clears both.
     */
    @Column (name = "originalStartDate")
    public Date originalStartDate;
    @Column (name = "originalEndDate")
    public Date originalEndDate;
    /**
     * Shared by every part of one service. getAllParts, getFirstPart, getLastPart and
     * hasCustomerAnswers all key on it.
     */
    @Column(name = "oneServiceUId")
    public String oneServiceUId;
    @Column(name = "isLastPart")
    public boolean isLastPart;
    @Column (name = "headerId")
    public Integer headerId;
    @Column (name = "headerMId")
    public Long headerMId;
    @Column (name = "statusId")
    public Integer statusId;
    @Column (name = "isEmailReminderSent")
    public boolean isEmailReminderSent;
    @Column (name = "issmsReminderSent")
    public boolean issmsReminderSent;

    /**
     * Lazy caches filled by the getters and replaced by the setters. Assigning an id field
     * directly does not clear the matching cache, so use the setter.
     */
    private DBProductService mProductService;
    private DBEmployee mEmployee;
    private DBCustomer mCustomer;
    private DBBookingRetentionType mRetentionType;
    private DBBookingHeader mHeader;

    private String temporaryOrderId;

    /**
     * A new booking belongs to the current company and user, falling back to 0 when either is
     * missing. It gets fresh series and service ids, so it starts as its own single-part,
     * single-booking series.
     */
    public DBBooking() {
        super();

        DBCompany company = DBCompany.currentCompany();
        DBEmployee currentEmployee = DBEmployee.getCurrentUser();

        this.creationDate = DateUtil.sqlNow();
        this.companyId = company != null ? company.id : 0;
        this.salesPersonId = currentEmployee != null ? currentEmployee.id : 0;

        this.reccuringId = UUID.randomUUID().toString();
        this.oneServiceUId = UUID.randomUUID().toString();
        this.isLastPart = true;
    }

    public BookingStatus getStatus() {
        // A null statusId is looked up as 0. That matches no status, so it resolves to
        // NotCheckedIn.
        return BookingStatus.getBookingStatusWithId(this.statusId != null ? this.statusId : 0);
    }

    /**
     * Flags the record as updated, then saves only this row. The header is not saved here, unlike
     * saveWithRelations.
     */
    public void saveWithStatus(BookingStatus status) {
        this.statusId = status.getId();
        this.markAsUpdated();
        this.saveWithoutRelations();
    }

    /**
     * Statuses with no case here (Waitlist, Rescheduled, Class, Canceled, InService) return 0.
     * NoShow and Blocked share red.
     */
    public int getStatusColor() {
        switch (this.getStatus()) {
            case NotCheckedIn:
                return Color.GRAY;
            case CheckedIn:
                return Color.YELLOW;
            case Confirmed:
                return Color.BLUE;
            case NotConfirmed:
                return Color.parseColor("#A52A2A");
            case LeftMessage:
                return Color.parseColor("#a020f0");
            case CheckedOut:
                return Color.GREEN;
            case NoShow:
            case Blocked:
                return Color.RED;
            default:
                return 0;
        }
    }

    /**
     * A null order clears the server id, the mobile id and the temporary cart id together.
     */
    public void setOrder(DBOrder order) {
        orderId = order == null ? null : order.id;
        orderMId = order == null ? null : order.mobileId;
        temporaryOrderId = order != null ? order.temporaryOrderId : null;
    }

    public void setOrderItem(DBOrderItem orderItem) {
        orderItemMId = orderItem == null ? null : orderItem.mobileId;
        orderItemId = orderItem != null ? orderItem.id : null;
    }

    /**
     * An explicit new interval makes any earlier adjustment history meaningless, so the saved
     * original times are dropped.
     */
    public void setTimeInterval(Date start, Date end) {
        startDate = start;
        endDate = end;
        originalStartDate = null;
        originalEndDate = null;
    }

    /**
     * Moves the booking and keeps its length, saving the old bounds first. For example, moving
     * 10:00–10:45 to 10:10 gives 10:10–10:55, with the originals kept as 10:00 and 10:45.
     */
    public void adjustStartTime(Date start) {
        originalStartDate = startDate;
        originalEndDate = endDate;

        long duration = getDurationTime();
        startDate = start;
        endDate = new Date(start.getTime() + duration);
    }

    /**
     * Includes this booking itself when it is saved and active.
     */
    public List<DBBooking> getAllParts() {
        return new Select()
                .from(DBBooking.class)
                .where("oneServiceUId = ?", oneServiceUId)
                .and("isDeleted = 0")
                .and("cancelDates IS NULL")
                .execute();
    }

    /**
     * Returns the active part with the earliest start. Falls back to this when no row is found,
     * for example for an unsaved booking.
     */
    public DBBooking getFirstPart() {
        if (oneServiceUId == null || oneServiceUId.equals(DEFAULT_ONE_SERVICE_UID)) {
            return this;
        }

        DBBooking firstBooking = new Select()
                .from(DBBooking.class)
                .where("oneServiceUId = ?", oneServiceUId)
                .and("isDeleted = 0")
                .and("cancelDates IS NULL")
                .orderBy("startDate ASC")
                .executeSingle();

        return firstBooking != null ? firstBooking : this;
    }

    /**
     * Excludes this row, so on the first part of a two-part service it returns the other part. On
     * a saved single-part booking it returns null. With no id the sentinel check returns null
     * before any query runs.
     */
    public DBBooking getLastPart() {
        if (oneServiceUId == null || oneServiceUId.equals(DEFAULT_ONE_SERVICE_UID)) {
            return null;
        }

        From select = new Select()
                .from(DBBooking.class)
                .where("oneServiceUId = ?", oneServiceUId)
                .and("isDeleted = 0")
                .and("cancelDates IS NULL")
                .orderBy("startDate DESC");

        if (getId() != null) {
            select.and("_id != ?", getId());
        }

        return (DBBooking) select.executeSingle();
    }

    /**
     * Neither booking is saved here. The caller must set the new part's times, employee and
     * service and save both, otherwise getLastPart will not find the pair.
     */
    public DBBooking getOrCreateLastPart() {
        DBBooking lastPart = getLastPart();
        if (lastPart != null) {
            return lastPart;
        }

        lastPart = new DBBooking();
        // Both parts receive the same fresh id, and only the new part stays marked as last.
        this.oneServiceUId = UUID.randomUUID().toString();
        lastPart.headerId = this.headerId;
        lastPart.headerMId = this.headerMId;
        lastPart.oneServiceUId = this.oneServiceUId;
        lastPart.reccuringId = this.reccuringId;
        lastPart.isLastPart = true;

        this.isLastPart = false;

        return lastPart;
    }

    public DBProductService getProductService() {
        if (mProductService == null && productServiceId != null) {
            mProductService = new Select()
                    .from(DBProductService.class)
                    .where("id = ?", this.productServiceId)
                    .executeSingle();
        }

        return mProductService;
    }

    public void setProductService(DBProductService productService) {
        mProductService = productService;
        if (productService != null) {
            productServiceId = productService.id;
        }
    }

    /**
     * Looked up on every call and not cached. Returns null unless both the employee and the
     * service are known.
     */
    public DBEmployeeService getEmployeeService() {
        if (employeeId == null || productServiceId == null) {
            return null;
        }

        return new Select()
                .from(DBEmployeeService.class)
                .where("employeeId = ?", employeeId)
                .and("productId = ?", productServiceId)
                .executeSingle();
    }

    public DBEmployee getEmployee() {
        if (mEmployee == null && employeeId != null) {
            mEmployee = new Select()
                    .from(DBEmployee.class)
                    .where("id = ?", this.employeeId)
                    .executeSingle();
        }

        return mEmployee;
    }

    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
        if (employee != null) {
            employeeId = employee.id;
        }
    }

    /**
     * Cached after the first lookup. The server id wins when both ids are present.
     */
    public DBCustomer getCustomer() {
        if (mCustomer == null && (customerId != null || customerMId != null)) {
            From customerFrom = new Select().from(DBCustomer.class);
            if (customerId != null) {
                customerFrom.and("id = ?", customerId);
            } else if (customerMId != null) {
                customerFrom.and("mobileId = ?", customerMId);
            }

            mCustomer = (DBCustomer) customerFrom.executeSingle();
        }

        return mCustomer;
    }

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        if (customer != null) {
            this.customerId = customer.id;
            this.customerMId = customer.mobileId;
        }
    }

    public DBBookingRetentionType getRetentionType() {
        if (mRetentionType == null && bookingColorId != null) {
            mRetentionType = new Select()
                    .from(DBBookingRetentionType.class)
                    .where("id = ?", this.bookingColorId)
                    .executeSingle();
        }

        return mRetentionType;
    }

    public void setRetentionType(DBBookingRetentionType retentionType) {
        mRetentionType = retentionType;
        if (retentionType != null) {
            bookingColorId = retentionType.id;
        }
    }

    public DBBookingHeader getHeader() {
        if (mHeader == null && (headerMId != null || headerId != null)) {
            From headerFrom = new Select().from(DBBookingHeader.class);
            if (headerId != null) {
                headerFrom.and("id = ?", headerId);
            } else if (headerMId != null) {
                headerFrom.and("mobileId = ?", headerMId);
            }

            mHeader = (DBBookingHeader) headerFrom.executeSingle();
        }

        return mHeader;
    }

    /**
     * Both header ids are copied, so getHeader can resolve the header by either one.
     */
    public void setHeader(DBBookingHeader header) {
        mHeader = header;
        headerId = header.id;
        headerMId = header.mobileId;
    }

    public DBEmployee getSalesPerson() {
        if (salesPersonId == null) {
            return null;
        }

        return new Select()
                .from(DBEmployee.class)
                .where("id == ?", salesPersonId)
                .executeSingle();
    }

    /**
     * Not cached; each call queries again. Setting the note with null clears both ids.
     */
    public DBCustomerNote getCustomerNote() {
        if (customerNoteId == null && customerNoteMId == null) {
            return null;
        }

        From customerNoteSelect = new Select().from(DBCustomerNote.class);
        if (customerNoteId != null) {
            customerNoteSelect.and("id = ?", customerNoteId);
        } else if (customerNoteMId != null) {
            customerNoteSelect.and("mobileId = ?", customerNoteMId);
        }

        return (DBCustomerNote) customerNoteSelect.executeSingle();
    }

    public void setCustomerNote(DBCustomerNote customerNote) {
        if (customerNote == null) {
            customerNoteId = null;
            customerNoteMId = null;
        } else {
            customerNoteId = customerNote.id;
            customerNoteMId = customerNote.mobileId;
        }

    }

    public DBBookingResources getResource() {
        return bookingResourceId == null ? null : findById(DBBookingResources.class, bookingResourceId);
    }

    public void setResource(DBBookingResources resources) {
        if (resources == null) {
            bookingResourceId = null;
        } else {
            bookingResourceId = resources.id;
        }
    }

    /**
     * Counts active rows with the same reccuringId, this one included once saved, so a series
     * needs at least two.
     */
    public boolean isPartOfSeries() {
        if (reccuringId == null) {
            return false;
        }

        int count = new Select()
                .from(DBBooking.class)
                .where("reccuringId = ?", reccuringId)
                .and("cancelDates IS NULL")
                .and("isDeleted = 0")
                .count();

        return count > 1;
    }

    /**
     * Result is in milliseconds. Returns -1 when either bound is missing.
     */
    public long getDurationTime() {
        return startDate != null && endDate != null
                ? endDate.getTime() - startDate.getTime()
                : -1;
    }

    /**
     * Cancelling sets cancelDates and does not set isDeleted. The row stays in the table, but
     * every selection here filters it out.
     */
    @Override
    public void markAsDeleted() {
        cancelDates = DateUtil.sqlNow();
        markAsUpdated();
    }

    /**
     * The header must resolve and is saved before the booking. If it cannot be found, a
     * NullPointerException is thrown and the booking is not saved.
     */
    @Override
    public boolean saveWithRelations() throws NullPointerException {
        DBBookingHeader bookingHeader = getHeader();
        if (bookingHeader == null) {
            throw new NullPointerException("Failed to save booking: booking header id not found");
        } else {
            bookingHeader.saveWithRelations();
        }

        return super.saveWithRelations();
    }

    /**
     * Blocked bookings show the localized blocked title with the employee's name when known. Other
     * bookings show "Customer - Service ", where either piece may be missing; with neither, the
     * result is an empty string.
     */
    @Override
    public String toString() {
        if (statusId != null && statusId == BookingStatus.Blocked.getId()) {
            String blockedTitle = LocalizationManager.getString(R.string.booking_blocked);
            DBEmployee employee = getEmployee();
            return employee == null ? blockedTitle : String.format("%s (%s)", blockedTitle, employee.fullName);
        }

        DBProductService productService = getProductService();
        DBCustomer customer = getCustomer();

        String customerTitle = customer != null ? String.format("%s - ", customer.fullName) : "";
        return productService != null ? customerTitle + String.format("%s ", productService.name) : customerTitle;
    }

    /**
     * Does nothing when no walk-in entry is linked to this booking.
     */
    public void deleteRelatedCheckIn() {
        DBWalkInCustomer book = DBWalkInCustomer.findWithAppointment(this);
        if (book == null) return;
        book.markAsDeleted();
        book.saveAndNotifyChanges();
    }

    /**
     * Reads from the first part, so calling it on a later part still gives the time the whole
     * service starts.
     */
    public Date getStartDate() {
        DBBooking firstPart = getFirstPart();
        return firstPart.startDate;
    }

    /**
     * Regular bookings with dates measure the first part's length in whole seconds divided by 60,
     * truncating. For example, 10:00:00–10:45:30 gives 2730 / 60 = 45. Waitlisted, blocked or
     * undated bookings fall back to the employee's configured service time, or 0.
     */
    public int getServiceTimeDuration() {
        if (statusId != null && statusId != BookingStatus.Waitlist.getId() && statusId != BookingStatus.Blocked.getId() && startDate != null && endDate != null) {
            DBBooking firstPart = getFirstPart();
            return (int) ((firstPart.endDate.getTime() / 1000 - firstPart.startDate.getTime() / 1000) / 60);
        }

        DBEmployeeService employeeService = getEmployeeService();
        return employeeService != null && employeeService.serviceTime != null ? employeeService.serviceTime : 0;
    }

    /**
     * Starts from the employee's configured processing time, or 0.
     */
    public int getProcessTimeDuration() {
        int processTimeDuration;

        DBEmployeeService employeeService = getEmployeeService();
        processTimeDuration = employeeService != null && employeeService.processTime != null ? employeeService.processTime : 0;

        if (statusId != null && statusId != BookingStatus.Waitlist.getId() && statusId != BookingStatus.Blocked.getId()) {
            DBBooking firstPart = getFirstPart();

            // Called on the first part, this returns the other part. A single-part booking gets
            // null here and keeps the configured value.
            DBBooking lastPart = firstPart.getLastPart();

            if (lastPart == null) {
                return processTimeDuration;
            }

            // Processing time is the gap between the end of the first part and the start of the last part
            if (firstPart.endDate != null && lastPart.startDate != null) {
                // For example, a first part of 10:00–10:30 and a last part of 10:50–11:10 give a
                // gap of 20 minutes.
                processTimeDuration = (int) ((lastPart.startDate.getTime() / 1000 - firstPart.endDate.getTime() / 1000) / 60);
            }
        }

        return processTimeDuration;
    }

    /**
     * For regular bookings that have a last part, the finish time is that part's length;
     * 10:50–11:10 gives 20. Otherwise the employee's configured finish time, or 0, is used.
     */
    public int getFinishTimeDuration() {
        int finishTimeDuration;

        DBEmployeeService employeeService = getEmployeeService();
        finishTimeDuration = employeeService != null && employeeService.finishTime != null ? employeeService.finishTime : 0;

        if (statusId != null && statusId != BookingStatus.Waitlist.getId() && statusId != BookingStatus.Blocked.getId()) {
            DBBooking firstPart = getFirstPart();

            DBBooking lastPart = firstPart.getLastPart();
            if (lastPart != null && lastPart.startDate != null && lastPart.endDate != null) {
                finishTimeDuration = (int) ((lastPart.endDate.getTime() / 1000 - lastPart.startDate.getTime() / 1000) / 60);
            }
        }

        return finishTimeDuration;
    }

    public void startService() {
        DBBooking firstPart = getFirstPart();
        // Read before the first part is moved and saved, so both parts are known up front.
        DBBooking lastService = firstPart.getLastPart();

        // When enabled, the first part is re-timed to start now and the last part follows with the
        // same gap. For example, first 10:00–10:30 and last 10:50–11:10, started at 10:05, give
        // 10:05–10:35 and 10:55–11:15.
        boolean adjustBookingOnServiceStart = Settings.getBool("ADJUST_BOOKING_ON_SERVICE_START");
        if (adjustBookingOnServiceStart) {
            firstPart.adjustStartTime(DateUtil.sqlNow());
        }
        // Both parts take this booking's employee as the sales person before they move to
        // InService.
        firstPart.salesPersonId = employeeId;
        firstPart.saveWithStatus(BookingStatus.InService);
        LocalSyncManager.getInstance().broadcastEntity(firstPart);

        // The mobile id comparison keeps the same record from being handled as both the first and
        // the last part.
        if (lastService != null && !Objects.equals(lastService.mobileId, firstPart.mobileId)) {
            if (adjustBookingOnServiceStart) {
                // The gap is measured from the first part's end before the move, which
                // adjustStartTime stored in originalEndDate just above.
                long processGap = lastService.startDate.getTime() - firstPart.originalEndDate.getTime();
                long newStartTime = firstPart.endDate.getTime() + processGap;
                lastService.adjustStartTime(new Date(newStartTime));
            }

            lastService.salesPersonId = employeeId;
            lastService.saveWithStatus(BookingStatus.InService);
            LocalSyncManager.getInstance().broadcastEntity(lastService);
        }

        // The upload and the data-change broadcast run once, after both parts are saved.
        WalkInAndBookingSyncManager.uploadBookingChanges();
        IntentBuilder.dataDidChange(DBBooking.class).broadcast();
    }

    /**
     * Hides the generic SyncableEntity method and accepts only DBBooking. Related entities nested
     * in the JSON are upserted first, so the booking's references can resolve. Each one has its
     * own try block: a bad or missing part is logged and skipped, and the rest still go through.
     * isNull is true for both an absent key and JSON null.
     */
    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> type, JSONObject json, boolean skipIfExists) throws InstantiationException, IllegalAccessException, ParseException {
        if (type != DBBooking.class) {
            throw new RuntimeException("Entity class doesn't match, expected DBBooking. Must call generic version of this method defined in SyncableEntity.java!");
        }

        try {
            if (!json.isNull(MAP_REPRESENTATION_BOOKING_HEADER)) {
                JSONObject headerJson = json.getJSONObject(MAP_REPRESENTATION_BOOKING_HEADER);
                if (headerJson != null) {
                    SyncableEntity.replaceFromJSON(DBBookingHeader.class, headerJson, skipIfExists);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract booking header while saving booking from JSON: %s", json);
        }

        try {
            if (!json.isNull(MAP_REPRESENTATION_EMPLOYEE_SERVICE)) {
                JSONObject employeeServiceJson = json.getJSONObject(MAP_REPRESENTATION_EMPLOYEE_SERVICE);
                if (employeeServiceJson != null) {
                    SyncableEntity.replaceFromJSON(DBEmployeeService.class, employeeServiceJson, skipIfExists);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract employee service while saving booking from JSON: %s", json);
        }

        try {
            if (!json.isNull(MAP_REPRESENTATION_RETENTION_TYPE)) {
                JSONObject retentionJson = json.getJSONObject(MAP_REPRESENTATION_RETENTION_TYPE);
                if (retentionJson != null) {
                    SyncableEntity.replaceFromJSON(DBBookingRetentionType.class, retentionJson, skipIfExists);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract booking retention type while saving booking from JSON: %s", json);
        }

        try {
            if (!json.isNull(MAP_REPRESENTATION_RESOURCE)) {
                JSONObject resourceJson = json.getJSONObject(MAP_REPRESENTATION_RESOURCE);
                if (resourceJson != null) {
                    SyncableEntity.replaceFromJSON(DBBookingResources.class, resourceJson, skipIfExists);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract booking resource while saving booking from JSON: %s", json);
        }

        try {
            if (!json.isNull(MAP_REPRESENTATION_BOOKING_NOTE)) {
                JSONObject noteJson = json.getJSONObject(MAP_REPRESENTATION_BOOKING_NOTE);
                if (noteJson != null) {
                    SyncableEntity.replaceFromJSON(DBCustomerNote.class, noteJson, skipIfExists);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract booking note while saving booking from JSON: %s", json);
        }

        // The booking itself is upserted last, through the generic method.
        return SyncableEntity.replaceFromJSON(type, json, skipIfExists);
    }

    /**
     * True when the temporary order id matches the current transaction, or when any non-deleted
     * order carries that id. Without a temporary id it is false, and the id is set only by
     * setOrder on this instance.
     */
    public boolean isInCart() {
        if (temporaryOrderId == null) {
            return false;
        }

        if (temporaryOrderId.equals(Settings.getString("CURRENT_TRANSACTION_ID"))) {
            return true;
        }

        DBOrder order = new Select()
                .from(DBOrder.class)
                .where("temporaryOrderId=?", temporaryOrderId)
                .and("isDeleted=?", 0)
                .executeSingle();

        return order != null;
    }

    /**
     * Answers are keyed by oneServiceUId, so every part of one service shares the same answers.
     */
    public boolean hasCustomerAnswers() {
        return DBQuestionnaireQuestionAnswer.answersExist(DBQuestionnaireQuestion.Group.Booking, oneServiceUId);
    }

    public static enum DepositAction {
        Refund, Charge
    }

    /**
     * Each status has the id stored in statusId, a title string resource, and an icon held as a
     * string resource.
     */
    public static enum BookingStatus {

        NotCheckedIn(1, R.string.booking_not_checked_in, R.string.ic_radio_button_unchecked),
        CheckedIn(2, R.string.booking_checked_in, R.string.ic_radio_button_checked),
        Confirmed(3, R.string.booking_confirmed, R.string.ic_bookmark),
        NotConfirmed(4, R.string.booking_not_confirmed, R.string.ic_help),
        LeftMessage(5, R.string.booking_left_message, R.string.ic_voicemail),
        CheckedOut(6, R.string.booking_checked_out, R.string.ic_check_circle),
        NoShow(7, R.string.booking_no_show, R.string.ic_block),
        Waitlist(8, R.string.booking_waitlist, R.string.ic_help),
        Blocked(9, R.string.booking_blocked, R.string.ic_not_interested),
        Rescheduled(10, R.string.booking_rescheduled, R.string.ic_restore),
        Class(11, R.string.booking_class, R.string.ic_class),
        Canceled(12, R.string.booking_cancelled, R.string.ic_cancel),
        InService(13, R.string.in_service, R.string.ic_airline_seat_recline_normal);

        private final int mId;
        private final int mTitleRes;
        private final int mIconId;

        BookingStatus(int id, int titleRes, int iconId) {
            this.mId = id;
            this.mTitleRes = titleRes;
            this.mIconId = iconId;
        }

        public int getId() {
            return this.mId;
        }

        public int getIconId() {
            return this.mIconId;
        }

        /**
         * Linear search over the values. An unknown id falls back to NotCheckedIn instead of
         * returning null.
         */
        public static BookingStatus getBookingStatusWithId(int accountTypeId) {
            for (int i = 0; i < values().length; i++) {
                BookingStatus accountType = values()[i];
                if (accountType.getId() == accountTypeId) {
                    return accountType;
                }
            }
            return NotCheckedIn;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleRes);
        }
    }
}
