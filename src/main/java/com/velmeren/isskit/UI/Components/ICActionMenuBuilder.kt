/*
 * Builds and shows a list-style AlertDialog of text actions, optionally placed next to an anchor
 * view. All three showActionsMenu overloads end in the array version: the map form uses the keys
 * as labels and runs the matching Runnable, and the list form converts to an array.
 * createActionsMenuDialog creates the dialog, moves its window to the top-right area lined up with
 * the anchor, and attaches the stored dismiss listener. That listener is read when the dialog is
 * created, so setDismissListener must be called before showing.
 */
package com.velmeren.isskit.UI.Components

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.view.WindowManager

open class ICActionMenuBuilder(protected val context: Context) {
    interface ActionMenuListener {
        fun onMenuItemSelected(menuItem: String)
    }

    private var dismissListener : DialogInterface.OnDismissListener? = null

    fun setDismissListener(dismissListener: DialogInterface.OnDismissListener?) {
        this.dismissListener = dismissListener
    }

    /**
     * Labels follow the map's key order; a tapped label is looked up again in the same map, so
     * each label runs exactly its own action.
     */
    fun showActionsMenu(anchorView: View?, itemsToActions: Map<String, Runnable>) {
        showActionsMenu(anchorView, itemsToActions.keys.toTypedArray(), object : ActionMenuListener {
            override fun onMenuItemSelected(menuItem: String) {
                itemsToActions[menuItem]?.run()
            }
        })
    }

    fun showActionsMenu(anchorView: View?, items: List<String>, actionMenuListener: ActionMenuListener?) {
        showActionsMenu(anchorView, items.toTypedArray(), actionMenuListener)
    }

    fun showActionsMenu(anchorView: View?, items: Array<String>, actionMenuListener: ActionMenuListener?) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setItems(items, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // which is the index of the tapped row in the same items array given to setItems.
                actionMenuListener?.onMenuItemSelected(items[which])
            }
        })

        createActionsMenuDialog(anchorView, builder).show()
    }

    protected fun createActionsMenuDialog(anchorView: View?, builder: AlertDialog.Builder): AlertDialog {
        val dialog: AlertDialog = builder.create()

        dialog.window?.let {
            val windowManager = it.attributes
            windowManager?.let { wm ->
                wm.gravity = Gravity.TOP or Gravity.END

                if (anchorView != null) {
                    val loc = IntArray(2)
                    val displaySize = Point()
                    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.defaultDisplay?.getSize(displaySize)
                    anchorView.getLocationOnScreen(loc)
                    wm.y = loc[1]
                    // Example: display width 1080, anchor left at 900, width 100 gives x = 1080 -
                    // 900 - 100 = 80, so the dialog's right edge lines up with the anchor's right
                    // edge.
                    wm.x = displaySize.x - loc[0] - anchorView.getWidth()
                    wm.verticalMargin = 0F
                    wm.horizontalMargin = 0F
                }
            }

            it.setAttributes(windowManager)
        }

        // Dialogs created earlier keep the listener they were given; a later setDismissListener
        // call does not change them.
        dialog.setOnDismissListener(dismissListener)
        return dialog
    }
}
