/*
 * Stand-in for the country picker library (com.countrypicker), which no registry serves: a list
 * of the countries of the app's assets/countries.json (dialling code -> name), sorted by name,
 * that hands the tapped one to its listener.
 */
package com.countrypicker;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class CountryPicker extends ListFragment {

    private CountryPickerListener listener;
    private final List<Country> countries = new ArrayList<Country>();

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        countries.clear();
        List<String> names = new ArrayList<String>();
        try (InputStream in = getActivity().getAssets().open("countries.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                Country country = new Country();
                country.setCode(keys.next());
                country.setName(json.getString(country.getCode()));
                countries.add(country);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Collections.sort(countries, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (Country country : countries) {
            names.add(country.getName() + " (+" + country.getCode() + ")");
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        if (listener != null) {
            Country country = countries.get(position);
            listener.onSelectCountry(country.getName(), country.getCode());
        }
    }
}
