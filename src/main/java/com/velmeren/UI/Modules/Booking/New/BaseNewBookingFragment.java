/*
 * Base form screen for creating or editing a booking: it puts Cancel and Done buttons on the
 * navigation bar that only notify an EventListener, holds the booking being edited, and loads the
 * booking note type once in onCreate. A subclass fills the form from the booking in modelToForm
 * and turns the form back into entities in formToModel. A caller runs validateBooking, which
 * checks the form, the booking and the note type before running a completion. It then calls
 * saveChanges, which commits the entities in one transaction, broadcasts each one locally and
 * starts the booking upload.
 */
package com.velmeren.UI.Modules.Booking.New;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Date;
import java.util.List;

public abstract class BaseNewBookingFragment extends FormFragment {

    /**
     * Stays null until setBooking is called; while it is null, validateBooking shows an error and
     * never runs its completion.
     */
    private DBBooking mBooking;
    /**
     * Set from formToModel at the start of each saveChanges, before the transaction, so it holds
     * the last attempt's entities even when saving failed; it is null before the first save.
     */
    private List<SyncableEntity> mSavedEntities;

    /**
     * Null means the lookup in onCreate found no note type; checkIfAppointmentsIsValid then
     * throws, which blocks validation.
     */
    private DBCustomerNoteType mBookingNoteType;

    public abstract Date getSelectedStartDate();

    /**
     * Each callback passes the fragment itself, so the listener can read getBooking or
     * getSavedEntities.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCancelButtonPressed(BaseNewBookingFragment fragment);
        void onDoneButtonPressed(BaseNewBookingFragment fragment);
        void onBookMoreButtonPressed(BaseNewBookingFragment fragment);
    }

    public DBBooking getBooking() {
        return mBooking;
    }
    /**
     * The form is refreshed only once a view exists; before that, the subclass has to call
     * modelToForm itself when it builds its view.
     */
    public void setBooking(DBBooking booking) {
        this.mBooking = booking;
        if(this.getView() != null) {
            modelToForm();
        }
    }

    protected DBCustomerNoteType getBookingNoteType() { return mBookingNoteType; }

    @Override
    public EventListener getListener() {
        // Throws ClassCastException if the registered listener is not a
        // BaseNewBookingFragment.EventListener.
        return (EventListener) super.getListener();
    }

    public List<SyncableEntity> getSavedEntities() {
        return mSavedEntities;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FontRobotoMediumGlyphButton cancelBtn= new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        FontRobotoMediumGlyphButton doneBtn = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyListenerAboutCancel();
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyListenerAboutDone();
            }
        });

        // The Done button sits flush against the right edge because the navigation item's right
        // padding is set to zero.
        getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        getNavigationItem().setLeftButton(cancelBtn);
        getNavigationItem().setRightButton(doneBtn);

        mBookingNoteType = DBCustomerNoteType.getBookingNoteType();
    }

    /**
     * As written here, it either returns true or throws. A subclass override that returns false
     * makes validateBooking show a warning instead of saving right away.
     */
    public boolean checkIfAppointmentsIsValid() throws Exception {
        // Check that booking note type is not empty
        if(getBookingNoteType() == null) {
            throw new Exception("Failed to find 'Booking' note type.\nMake sure that data is synced with the server.");
        }
        return true;
    }

    protected void onError(int stringId) {
        ICAlertDialog.error(stringId);
    }

    protected abstract void modelToForm();

    protected void notifyListenerAboutCancel() {
        if(getListener() != null)
            getListener().onCancelButtonPressed(this);
    }

    protected void notifyListenerAboutDone() {
        if(getListener() != null)
            getListener().onDoneButtonPressed(this);
    }

    protected void notifyListenerAboutBookMore() {
        if(getListener() != null)
            getListener().onBookMoreButtonPressed(this);
    }

    /**
     * Steps run in order: form item validation, booking presence, appointment check. The
     * completion runs directly, or from the warning dialog's click listener, or never, when an
     * error is shown.
     */
    public void validateBooking(final Runnable completion) {
        // Form failures return silently here; any message is left to validateItemValues.
        if(!validateItemValues()) return;

        if(getBooking() == null) {
            LogManager.log("Cannot save appointment. Booking is empty.");
            ICAlertDialog.toastError("Cannot save appointment. Booking is empty.");
            return;
        }

        try {
            if(!checkIfAppointmentsIsValid()){
                ICAlertDialog.alert(
                        LocaleHelper.WARNING,
                        LocalizationManager.getString(R.string.booking_appointment_creation_warning),
                        Integer.valueOf(R.string.app_general_cancel),
                        Integer.valueOf(R.string.app_general_ok),
                        null,
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                completion.run();
                            }
                        },
                        null).show();

                return;
            }

            completion.run();
        } catch (AppointmentFragment.BookingValidationException e) {
            ICAlertDialog.alert(
                    LocaleHelper.WARNING,
                    e.getMessage(),
                    Integer.valueOf(R.string.app_general_cancel),
                    Integer.valueOf(R.string.app_general_ok),
                    null,
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            completion.run();
                        }
                    },
                    null).show();
        } catch (Exception e) {
            // A missing note type ends up here: the message is shown and the completion is not
            // run.
            ICAlertDialog.error(e.getMessage());
        }
    }

    public void saveChanges() {
        // Entities are built before the transaction opens, so a failure inside formToModel leaves
        // the database untouched.
        mSavedEntities = formToModel();

        // All entities commit together; if any save throws, endTransaction in finally runs without
        // the success mark and nothing is kept. The early return also skips the broadcast and the
        // upload.
        ActiveAndroid.beginTransaction();
        try {
            for (SyncableEntity entity : mSavedEntities) {
                if (entity instanceof DBWalkInCustomer) {
                    // Use different method for DBWalkInCustomer entities
                    ((DBWalkInCustomer) entity).saveAndNotifyChanges();
                } else {
                    entity.saveWithRelations();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            ICAlertDialog.error(e.getMessage());
            return;
        } finally {
            ActiveAndroid.endTransaction();
        }

        // Broadcasts happen only after a successful commit, one per entity, in list order.
        for (SyncableEntity entity : mSavedEntities) {
            LocalSyncManager.getInstance().broadcastEntity(entity);
        }

        WalkInAndBookingSyncManager.uploadBookingChanges();
    }

    /**
     * Implementations return the entities in the order they should be saved.
     */
    public abstract List<SyncableEntity> formToModel();
}
