/*
 * Declares no members; all its behaviour comes from ModuleDetailFragment.
 */
package com.velmeren.UI.Modules.Delivery;

import com.velmeren.UI.Modules.ModuleDetailFragment;

public class DeliveryModuleFragment extends ModuleDetailFragment {
}
