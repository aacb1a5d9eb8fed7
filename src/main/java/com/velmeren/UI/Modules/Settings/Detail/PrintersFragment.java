/*
 * Lists printers in a plain ListView and opens the chosen printer's settings page in the same
 * navigation stack. The adapter starts with DeviceManager's current printers, and a printer search
 * then replaces them with whatever DeviceManager holds when the search calls back. Because the
 * view has no R.id.form, the base class sets no form, and this page's invalidateView does nothing.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.Devices.Printer;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PrinterSettingsFragment;

/**
 * The printers this register knows, by name and address, with those that a search finds; the chosen one opens in its
 * settings page.
 */
public class PrintersFragment extends SettingsSubPageFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // The two-line layout's text1 is the id the base adapter writes into. getView then
        // overwrites text1 with the printer's name and text2 with its display address.
        final ArrayAdapter<Printer> adapter = new ArrayAdapter<Printer>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1, DeviceManager.getPrinters()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getDisplayAddress());
                return view;
            }
        };
        listView.setAdapter(adapter);
        DeviceManager.searchPrinters(new Runnable() {
            @Override
            public void run() {
                // Clearing before adding replaces the rows, so printers already listed are not
                // shown twice after the search.
                adapter.clear();
                adapter.addAll(DeviceManager.getPrinters());
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped printer is passed as user data to a new PrinterSettingsFragment,
                // titled with its name, and pushed with animation onto this page's navigation
                // fragment.
                Printer printer = (Printer) parent.getItemAtPosition(position);
                PrinterSettingsFragment page = new PrinterSettingsFragment();
                page.setUserData(printer);
                page.getNavigationItem().setTitle(printer.getName());
                getNavigationFragment().pushFragmentAnimated(page, true);
            }
        });
        return listView;
    }
}
