/*
 * Lists the current customer's notes from the local database, newest first, and passes user
 * choices on to the hosting EventListener. getDataCursor builds the list cursor with a raw SQL
 * join, bindView fills each row from that cursor, and requestRemoteDataIfNeeded starts a sync of
 * the latest notes for the customer's family. A tap loads the note at the tapped position and
 * reports it as selected. A long tap remembers the row id in selectedNoteId and opens an
 * edit/delete popup, and onMenuItemClick reports the chosen action; clicks are ignored once the
 * cursor is closed.
 */
package com.velmeren.UI.Modules.Customers.Notes

import android.content.Context
import android.database.Cursor
import android.provider.BaseColumns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.PopupMenu
import android.widget.TextView
import com.activeandroid.ActiveAndroid
import com.activeandroid.Model
import com.velmeren.DB.Models.DBCustomerNote
import com.velmeren.Helpers.NameFormatter
import com.velmeren.Helpers.getBool
import com.velmeren.Helpers.getLong
import com.velmeren.Helpers.getString
import com.velmeren.R
import com.velmeren.Syncronization.ICSyncScenario
import com.velmeren.Syncronization.Specific.LatestCustomerNotesGetTask
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerDataListBaseFragment
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.UI.Components.CursorFragment
import com.velmeren.isskit.UI.Components.Navigation.ICFragment
import java.util.Date

class CustomerNotesListFragment : CustomerDataListBaseFragment(), PopupMenu.OnMenuItemClickListener {
    /**
     * Callbacks for the host. getListener casts the base listener to this type, so a host that
     * does not implement it fails with a ClassCastException on the cast.
     */
    interface EventListener : ICFragment.EventListener {
        fun onNoteSelected(note: DBCustomerNote)
        fun onNoteEditSelected(note: DBCustomerNote)
        fun onNoteDeleteSelected(note: DBCustomerNote)
    }

    override fun getListener(): EventListener = super.getListener() as EventListener

    /**
     * Row id of the note last long-pressed. The popup callback receives only the menu item, so the
     * id is kept here between onItemLongClick and onMenuItemClick.
     */
    private var selectedNoteId: Long = 0L

    /**
     * Returns null when no customer is set. A note joins its customer by either id or mobileId.
     * Both joins are inner, so notes whose employee id has no DBEmployee row are dropped, as are
     * rows where the note or the customer is flagged deleted.
     */
    override fun getDataCursor(filter: String?): Cursor? =
            customer?.let {
                ActiveAndroid.getDatabase().rawQuery("""
                    SELECT DBCustomerNote._id, DBCustomerNote.createdDate, DBCustomerNote.note, DBCustomerNote.isAlert,
                        DBCustomer.firstName, DBCustomer.lastName,
                        DBEmployee.fullName as employeeFullName FROM DBCustomerNote
                    INNER JOIN DBCustomer ON (DBCustomerNote.customerId == DBCustomer.id OR DBCustomerNote.customerMobileId == DBCustomer.mobileId)
                    INNER JOIN DBEmployee ON (DBCustomerNote.employeeId == DBEmployee.id)
                    WHERE DBCustomerNote.isDeleted == 0 AND DBCustomer.isDeleted = 0 $customerQuerySelection
                    ORDER BY DBCustomerNote.createdDate DESC""", customerQuerySelectionArgs)
            }

    override fun getCursorRequest(): CursorFragment.CursorRequest? {
        return null
    }

    override fun getEmptyViewTextId(): Int {
        return R.string.empty_notes
    }

    /**
     * Unless the base class says to skip the refresh, this queues one LatestCustomerNotesGetTask
     * for the synced ids of the customer's family and starts the notes sync scenario. The customer
     * must be set here, or the !! throws.
     */
    override fun requestRemoteDataIfNeeded() {
        if (skipDataRefresh()) {
            return
        }

        val customerIds = customer!!.getSyncedFamilyMembersIds(false)

        val scenario = ICSyncScenario.notesSyncScenario()
        scenario.addTask(LatestCustomerNotesGetTask(customerIds))
        startRemoteDataSync(scenario)
    }

    override fun createItemView(context: Context, cursor: Cursor, parent: ViewGroup): View =
            LayoutInflater.from(context).inflate(R.layout.item_customer_note, parent, false)

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // The ViewHolder is built once per row view and stored in its tag, so a recycled view
        // skips the findViewById calls.
        val holder = (view.tag as? ViewHolder) ?: ViewHolder(view).also { view.tag = it }

        val unknown = LocalizationManager.getString(R.string.app_general_unknown)

        val note = cursor.getString("note")
        // A missing name falls back to the localized unknown text, and a null from
        // formatMaskedFullName is treated the same way.
        val customerName = NameFormatter.formatMaskedFullName(cursor.getString("firstName"), cursor.getString("lastName")) ?: unknown
        val employeeName = cursor.getString("employeeFullName") ?: unknown

        val createdDate = cursor.getLong("createdDate")
        // A createdDate of 0 is shown as unknown rather than formatted as a date.
        val createdDateString = if (createdDate != 0L) LocalizationManager.formatDate(Date(createdDate), 524292) else unknown
        // The alert flag shows or hides the warning stroke and the warning icon together.
        val warningVisibility = if (cursor.getBool("isAlert")) View.VISIBLE else View.GONE

        with (holder)
        {
            dateTextView.text = createdDateString
            customerTextView.text = LocalizationManager.getString(R.string.app_general_for_format, customerName)
            employeeTextView.text = LocalizationManager.getString(R.string.app_general_by_format, employeeName)
            notesTextView.text = note
            warningStroke.visibility = warningVisibility
            warningIcon.visibility = warningVisibility
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Positions the cursor at the tapped row and uses its _id to load the full note; if the
        // load returns null, no listener is called.
        cursor?.takeIf { !it.isClosed }?.let { cursor ->
            cursor.moveToPosition(position)
            val cursorId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))
            val changeListModel = Model.load(DBCustomerNote::class.java, cursorId)
            changeListModel?.let { model ->
                listener?.onNoteSelected(model)
            }
        }
    }

    override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
        cursor?.takeIf { !it.isClosed }?.let { cursor ->
            cursor.moveToPosition(position)
            // Stores only the id, and onMenuItemClick loads the note later using it.
            selectedNoteId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))

            val popup = PopupMenu(activity, view)
            activity.menuInflater.inflate(R.menu.standard_actions, popup.menu)
            popup.setOnMenuItemClickListener(this@CustomerNotesListFragment)
            popup.show()

            // Returning true marks the long press as handled.
            return true
        }

        return false
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // With a closed cursor, the menu choice returns false without loading anything. Otherwise
        // edit and delete pass the loaded note to the matching listener callback, and any other
        // item returns false.
        cursor?.takeIf { !it.isClosed }?.let { cursor ->
            val note = Model.load(DBCustomerNote::class.java,
                    selectedNoteId)

            return when (item.itemId) {
                R.id.edit -> {
                    listener?.onNoteEditSelected(note)
                    true
                }
                R.id.delete -> {
                    listener?.onNoteDeleteSelected(note)
                    true
                }
                else -> false
            }
        }

        return false
    }

    /**
     * Caches a row's child views; all lookups happen once, in the constructor.
     */
    private class ViewHolder(itemView: View) {
        val dateTextView: TextView = itemView.findViewById(R.id.date_text_view)
        val customerTextView: TextView = itemView.findViewById(R.id.customer_text_view)
        val employeeTextView: TextView = itemView.findViewById(R.id.employee_text_view)
        val notesTextView: TextView = itemView.findViewById(R.id.notes_text_view)
        val warningStroke: View = itemView.findViewById(R.id.warning_stroke_view)
        val warningIcon: View = itemView.findViewById(R.id.warning_icon_view)
    }
}
