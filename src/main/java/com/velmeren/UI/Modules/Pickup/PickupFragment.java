package com.velmeren.UI.Modules.Pickup;

import com.velmeren.UI.Modules.ModuleDetailFragment;

public class PickupFragment extends ModuleDetailFragment {
}
