/*
 * Edits one customer note through a form. Assigning `note`, or creating the view, copies the note
 * into the form items through modelToForm, and formToModel copies the edited values back into that
 * same note object and returns it. modelToForm does nothing until both a note and a view exist, so
 * the note can be set before or after the fragment is shown. The customer choices are the family
 * members of the note's customer, kept in mCustomerFamily so formToModel can map the chosen option
 * back to a DBCustomer.
 */
package com.velmeren.UI.Modules.Customers.Notes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velmeren.DB.Models.DBCustomer
import com.velmeren.DB.Models.DBCustomerNote
import com.velmeren.DB.Models.DBCustomerNoteType
import com.velmeren.DB.Models.DBEmployee
import com.velmeren.R
import com.velmeren.UI.Shared.Forms.FormFragment
import com.velmeren.UI.Shared.Forms.OptionFormItem
import com.velmeren.UI.Shared.Forms.SwitchFormItem
import com.velmeren.UI.Shared.Forms.TextInputFormItem
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment

class CustomerNoteEditFragment : FormFragment() {
    private lateinit var mCustomerItem: OptionFormItem
    private lateinit var mNotesItem: TextInputFormItem
    private lateinit var mNoteTypeItem: OptionFormItem
    private lateinit var mEmployeeItem: OptionFormItem
    private lateinit var mIsAlertItem: SwitchFormItem

    /**
     * Each assignment refills the form at once; before the view exists, the refill returns early
     * and onViewCreated repeats it.
     */
    var note: DBCustomerNote? = null
        set(value) {
            field = value
            modelToForm()
        }
    /**
     * Set by modelToForm. If the note had no customer it stays null, and formToModel then leaves
     * the note's customer unchanged.
     */
    private var mCustomerFamily: List<DBCustomer>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_note_edit, container, false).also { view ->
            mCustomerItem = view.findViewById(R.id.customer_item)
            mNotesItem = view.findViewById(R.id.notes_form_item)
            mNoteTypeItem = view.findViewById(R.id.note_type_item)
            mEmployeeItem = view.findViewById(R.id.employee_item)
            mIsAlertItem = view.findViewById(R.id.alert_switch)

            // Only the note text, type and employee get validators; the customer and alert fields
            // have none.
            mNotesItem.addValidator(NonEmptyStringValidator())
            mNoteTypeItem.addValidator(NonEmptyObjectValidator())
            mEmployeeItem.addValidator(NonEmptyObjectValidator())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        modelToForm()
    }

    private fun modelToForm() {
        note?.let { note ->
            view ?: return

            // A note without a customer leaves the whole form unfilled, including the type and
            // employee option lists.
            note.customer?.let { customer ->
                mCustomerFamily = customer.getFamilyMembers(false)
                mCustomerItem.optionsModels = mCustomerFamily!!.map { CustomerOptionModel(it) }

                mNoteTypeItem.optionsModels = DBCustomerNoteType.getNoteTypes()

                mEmployeeItem.optionsModels = DBEmployee.getAllEmployees()

                // A new CustomerOptionModel wrapper still selects the matching option in the list,
                // because equality compares mobileId only.
                mCustomerItem.value = CustomerOptionModel(customer)
                mNotesItem.value = note.note
                mNoteTypeItem.value = note.type
                mEmployeeItem.value = note.employee
                mIsAlertItem.value = note.isAlert
            }
        }
    }

    fun formToModel(): DBCustomerNote? {
        // Returns null when no note is set; otherwise the note is changed in place and the same
        // instance is returned.
        val note = this.note ?: return null

        // This cast and the ones below throw if a field is unset or holds another type, so the
        // form must have been filled by modelToForm first.
        val selectedCustomerModel = mCustomerItem.value as CustomerOptionModel
        // `first` throws NoSuchElementException when no family member carries the selected
        // mobileId.
        mCustomerFamily?.first { it.mobileId == selectedCustomerModel.mobileId }?.also { customer ->
            note.customer = customer
        }

        val selectedEmployee = mEmployeeItem.value as DBEmployee
        // The note stores both the employee's id and the employee's email.
        note.employeeId = selectedEmployee.id
        note.by = selectedEmployee.email

        note.note = mNotesItem.value
        note.type = mNoteTypeItem.value as DBCustomerNoteType
        note.setIsAlert(mIsAlertItem.value)
        note.markAsUpdated()

        return note
    }

    override fun willMoveToParent(parent: NavigationFragment?) {
        super.willMoveToParent(parent)

        if (parent == null) {
            // Fragment is being removed from stack
            hideKeyboard()
        }
    }

    /**
     * Wraps a customer as a form option. toString supplies the shown name, and equals/hashCode use
     * mobileId alone, so two wrappers built from different DBCustomer instances with mobileId 42
     * count as the same option.
     */
    private class CustomerOptionModel(customer: DBCustomer) {
        val fullName: String = customer.fullName
        val mobileId: Long = customer.mobileId

        override fun toString(): String = fullName

        override fun equals(other: Any?): Boolean {
            if (other is CustomerOptionModel) {
                return mobileId == other.mobileId
            }

            // Nothing that is not a CustomerOptionModel can be this instance, so any such object
            // compares unequal.
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return mobileId.hashCode()
        }
    }
}
