package com.velmeren.UI.Modules.TeeSheet;

import com.velmeren.UI.Modules.ModuleDetailFragment;

public class TeeSheetFragment extends ModuleDetailFragment {
}
