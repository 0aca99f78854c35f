/*
 * Shows one settings category as a vertical list of its items, built from a settings object passed
 * in the fragment arguments. Each row shows the item label, plus the label of the option whose key
 * matches the item's current value. Tapping a row opens an option fragment for that item in the
 * activity's menu container. onCreateView inflates the list itself and does not call the
 * superclass version, and the adapter works on the item list read from the arguments.
 */
package com.welreto.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welreto.R;
import com.welreto.network.responses.AudisonOption;
import com.welreto.network.responses.AudisonSettings;

import java.util.List;

/**
 * Displays category items in view pager
 */
public class SettingsCategoryFragment extends BaseFragment {

    public static final String TAG = SettingsCategoryFragment.class.getCanonicalName();
    /**
     * Argument key under which newInstance stores the serialized category and onCreateView reads
     * it back.
     */
    public static final String AUDISON_SETTINGS = "com.welreto.ui.fragments.AUDISON_SETTINGS";

    private CustomRecyclerAdapter adapter;

    /**
     * Puts the category in an argument Bundle rather than a constructor field, so the fragment can
     * be rebuilt from its arguments.
     */
    public static SettingsCategoryFragment newInstance(AudisonSettings audisonSettings) {

        Bundle args = new Bundle();
        args.putSerializable(AUDISON_SETTINGS, audisonSettings);

        SettingsCategoryFragment settingsCategoryFragment = new SettingsCategoryFragment();
        settingsCategoryFragment.setArguments(args);
        return settingsCategoryFragment;
    }

    @Override
    protected int getCurrentFragmentLayout() {
        return R.layout.fragment_settings_category;
    }

    @Override
    protected BaseFragment getCurrentFragmentInstance() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated root is cast straight to RecyclerView, so fragment_settings_category must
        // have a RecyclerView as its root. attachToRoot is false because the returned view is
        // attached by the fragment machinery.
        RecyclerView parent = (RecyclerView)inflater.inflate(R.layout.fragment_settings_category, container, false);

        // Vertical, non-reversed linear layout gives one full-width row per item.
        parent.setLayoutManager(new LinearLayoutManager(getBaseActivity().getApplicationContext(), LinearLayoutManager.VERTICAL, false));

        Bundle arguments = getArguments();
        // If the arguments or the stored settings are missing, the list is returned with no
        // adapter and the adapter field stays null.
        if(arguments != null) {
            AudisonSettings settings = (AudisonSettings)arguments.getSerializable(AUDISON_SETTINGS);
            if(settings != null) {
                List<AudisonSettings.AudisonItem> items = settings.getItems();

                adapter = new CustomRecyclerAdapter(items);
                parent.setAdapter(adapter);
            }
        }

        return parent;
    }

    /**
     * Adapter with one row per item in the list it was given, holding that list by reference.
     */
    private class CustomRecyclerAdapter extends RecyclerView.Adapter<CustomRecyclerAdapter.ViewHolder> {
        private List<AudisonSettings.AudisonItem> items;

        public CustomRecyclerAdapter(List<AudisonSettings.AudisonItem> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View childParent = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings, parent, false);
            ViewHolder viewHolder = new ViewHolder(childParent);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The option list and current value are read again on every bind, so a rebind reflects
            // the item's latest value.
            AudisonSettings.AudisonItem audisonItem = items.get(position);
            List<AudisonOption> optionList = audisonItem.getAudisonOptionList();
            int currSelectedOption = audisonItem.getCurrentValue();

            holder.label.setText(audisonItem.getItemLabel());

            // The current value is an int and option keys are strings, so they are matched by
            // decimal text; a current value of 3 matches key "3". If no key matches, the value
            // text stays empty.
            holder.value.setText("");
            for(AudisonOption option : optionList) {
                if(String.valueOf(currSelectedOption).equals(option.getOptionKey().getValue())) {
                    holder.value.setText(option.getOptionKey().getLabel());
                    break;
                }
            }

            holder.pos = position;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Each holder registers itself as its row's click listener once, when it is created, not
         * on every bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            TextView label;
            TextView value;
            int pos;

            public ViewHolder(View itemView) {
                super(itemView);

                label = (TextView)itemView.findViewById(R.id.settings_item_label);
                value = (TextView)itemView.findViewById(R.id.settings_item_value);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition gives the row's position at click time rather than when it
                // was bound. The matching item is passed to SettingsOptionFragment, which is
                // placed into main_activity_menu_parent under its TAG.
                AudisonSettings.AudisonItem item = items.get(getAdapterPosition());
                SettingsOptionFragment frag = SettingsOptionFragment.newInstance(item);
                getBaseActivity().replaceFragment(R.id.main_activity_menu_parent, frag, SettingsOptionFragment.TAG, true);
            }
        }
    }
}
