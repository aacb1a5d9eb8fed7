/*
 * Declares no members; all its behaviour comes from ModuleDetailFragment.
 */
package com.velmeren.UI.Modules.EZTeePro;

import com.velmeren.UI.Modules.ModuleDetailFragment;

public class EZTeeProModuleFragment extends ModuleDetailFragment {
}
