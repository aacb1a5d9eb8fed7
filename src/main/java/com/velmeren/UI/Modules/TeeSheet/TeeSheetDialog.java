/*
 * A full-screen dialog of FullscreenDialogModule with nothing added.
 */
package com.velmeren.UI.Modules.TeeSheet;

import com.velmeren.Configuration.FullscreenDialogModule;

public class TeeSheetDialog extends FullscreenDialogModule.DialogFragment {
}
