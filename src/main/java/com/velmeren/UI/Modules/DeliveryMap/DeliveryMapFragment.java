/*
 * Declares no members; all its behaviour comes from ModuleDetailFragment.
 */
package com.velmeren.UI.Modules.DeliveryMap;

import com.velmeren.UI.Modules.ModuleDetailFragment;

public class DeliveryMapFragment extends ModuleDetailFragment {
}
