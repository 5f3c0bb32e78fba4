/*
 * Loads the map filter sections from the server, shows each section as a heading with one toggle
 * per option, and stores the user's choices locally. onCreate starts the fetch. On success each
 * section is parsed into a MapFilterSection, whose constructor takes each option's starting state
 * from the saved settings, and the views are then built on the UI thread. The list of sections and
 * each option's mutable enabled flag are shared between the toggles and saveFilterSettings, which
 * rewrites the full saved set on every toggle. If the request fails, only a no-filters label is
 * shown.
 */
package com.veldavik.mobile.activity;

import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.underscore.$;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFiltersActivity extends PActivity {


    private class MapFilterSection {

        private String label;
        private String name;
        private final ArrayList<MapFilterOption> filterOptions = new ArrayList<>();

        MapFilterSection(final JSONObject sectionJson) throws JSONException {
            label = sectionJson.getString("label");
            name = sectionJson.getString("name");

            // get user filter settings, defaulting to all filters enabled
            final HashMap<String, HashMap<String, Boolean>> settings = Utils.loadMapFilterSettings();
            // Options keep the server's order, and each one starts enabled unless a saved value is
            // used for it.
            for (final JSONObject optionJson : JSONUtils.jsonArrayToList(sectionJson.getJSONArray("options"))) {
                final String optionName = optionJson.getString("name");

                // A saved value is used only outside the tutorial flow, and only when both the
                // section name and the option name are present in the settings. For example, with
                // saved settings {parking: {covered: false}}, option covered in section parking
                // starts disabled, while a new option open in the same section starts enabled.
                boolean setting = true;
                // the tutorialFlow flag keeps all filters enabled
                // while a user is going through the tutorial
                if (!activityParams.getBoolean("tutorialFlow", false) &&
                        settings.containsKey(name) &&
                        settings.get(name).containsKey(optionName)) {
                    setting = settings.get(name).get(optionName);
                }

                filterOptions.add(new MapFilterOption(
                        optionJson.getString("label"),
                        optionName,
                        setting
                ));
            }
        }

        ArrayList<MapFilterOption> getFilterOptions() {
            return filterOptions;
        }

        public String getLabel() {
            return label;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * One selectable filter. Its label and name are fixed, while enabled is changed by its toggle
     * and read when settings are saved.
     */
    private class MapFilterOption {

        private final String label;
        private final String name;
        private boolean enabled;

        MapFilterOption(final String label, final String name, final boolean enabled) {
            this.label = label;
            this.name = name;
            this.enabled = enabled;
        }

        public String getLabel() {
            return label;
        }

        public String getName() {
            return name;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Filled by the fetch callback, then read in the same order to build the views and to save the
     * settings.
     */
    private final ArrayList<MapFilterSection> mapFilterSections = new ArrayList<>();

    // CONSTRUCTION / DESTRUCTION

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map_filters);
        setupUI(findViewById(R.id.parent));

        getMapFilters();
    }

    //SERVICE CALLS

    private void getMapFilters() {
        showSpinner(Strings.get(R.string.loading));

        PRestService.getMapFilters(response -> {
            hideSpinner();
            try {
                // A JSONException here stops parsing. Sections already added stay in the list, but
                // the views are not built and a generic API error is shown instead.
                final List<JSONObject> mapFilterSectionsJSON = JSONUtils.jsonArrayToList(response.getJSONArray("data"));
                for (final JSONObject sectionJSON : mapFilterSectionsJSON) {
                    mapFilterSections.add(new MapFilterSection(sectionJSON));
                }
                // View creation is posted to the UI thread, since the response callback is not
                // assumed to run on it.
                runOnUiThread(this::buildMapFilterSections);

            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();
            setViewVisibility(findViewById(R.id.noFiltersLabel), true);
        });
    }

    //PRIVATE METHODS

    private void buildMapFilterSections() {
        final LinearLayout filterSectionsContainer = findViewById(R.id.filterSectionsContainer);
        final int formPadding = getResources().getDimensionPixelOffset(R.dimen.form_padding);
        final int formVerticalSpacing = getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);

        for (final MapFilterSection section : mapFilterSections) {
            //section label
            final PPTextView labelView = new PPTextView(this);
            // The single-argument setTextAppearance exists from API 23; older devices use the
            // overload that takes a Context.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                labelView.setTextAppearance(R.style.label_style);
            } else {
                labelView.setTextAppearance(this, R.style.label_style);
            }
            labelView.setTypeface(ViewUtils.getDefaultBoldTypeFace(this));
            labelView.setText(section.getLabel().toUpperCase());
            filterSectionsContainer.addView(labelView);

            for (final MapFilterOption option : section.getFilterOptions()) {
                final ToggleSetting newSetting = new ToggleSetting(this);
                int extraBottomMargin = 0;
                // The last option of a section gets a bottom margin equal to the form padding,
                // which spaces the sections apart; with a single section no extra margin is added.
                // The check uses equals, which MapFilterOption does not override, so it matches
                // only the same object.
                if (mapFilterSections.size() > 1 && option.equals($.last(section.getFilterOptions()))) {
                    extraBottomMargin = formPadding;
                }
                ((RelativeLayout.LayoutParams) newSetting.getContainer().getLayoutParams())
                        .setMargins(formPadding, formVerticalSpacing, 0, extraBottomMargin);
                newSetting.getLabel().setTypeface(ViewUtils.getDefaultTypeFace(this));
                newSetting.getLabel().setText(option.getLabel());
                newSetting.getField().setEnabled(option.isEnabled());

                // Each toggle updates its option and then saves every section at once. If building
                // the JSON throws, the exception is dropped and the stored value stays as it was.
                newSetting.getField().setOnToggleCallback(enabled -> {
                    option.setEnabled(enabled);
                    try {
                        saveFilterSettings();
                    } catch (JSONException ignored) {
                    }
                });

                filterSectionsContainer.addView(newSetting);
            }
        }
    }

    /**
     * Writes only names and states, not labels, for example [{name: parking, options: [{name:
     * covered, enabled: false}]}].
     */
    private void saveFilterSettings() throws JSONException {
        final JSONArray sectionsJson = new JSONArray();

        for (final MapFilterSection section : mapFilterSections) {
            final JSONObject sectionJson = new JSONObject();
            sectionJson.put("name", section.getName());
            final JSONArray optionsJson = new JSONArray();
            for (final MapFilterOption option : section.getFilterOptions()) {
                final JSONObject optionJson = new JSONObject();
                optionJson.put("name", option.getName());
                optionJson.put("enabled", option.isEnabled());
                optionsJson.put(optionJson);
            }
            sectionJson.put("options", optionsJson);
            sectionsJson.put(sectionJson);
        }

        // The whole list replaces the previous string, so each save holds all sections, not just
        // the one that changed.
        AppData.setString("MAP_FILTER_OPTIONS", sectionsJson.toString());
    }
}
