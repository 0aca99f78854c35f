/*
 * Lists the options of one setting item and lets the user pick one; the item arrives serialized in
 * the arguments. Each row shows the option label, and a check mark only when the option key equals
 * the item's current value as decimal text. Tapping a row shows a progress fragment and queues a
 * change request through Volley. On status code 0 the chosen key is parsed, stored as the current
 * value and the list is rebound so the check moves; an error response shows a toast. Both the
 * response and error paths remove the progress fragment.
 */
package com.welreto.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welreto.R;
import com.welreto.network.requests.GetSettingsChangeRequest;
import com.welreto.network.responses.AudisonOption;
import com.welreto.network.responses.AudisonSettings;
import com.welreto.network.responses.ConfirmationResponse;
import com.welreto.network.volley.VolleyManager;

import java.util.List;

public class SettingsOptionFragment extends BaseFragment {

    public final static String TAG = SettingsOptionFragment.class.getCanonicalName();
    /**
     * Argument key under which newInstance stores the item and onCreateView reads it back.
     */
    public final static String AUDISON_ITEM = "com.welreto.ui.fragments.AUDISON_ITEM";

    public static SettingsOptionFragment newInstance(AudisonSettings.AudisonItem audisonItem) {
        Bundle args = new Bundle();
        args.putSerializable(AUDISON_ITEM, audisonItem);

        SettingsOptionFragment fragment = new SettingsOptionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the category list layout, whose root must be a RecyclerView for this cast.
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_settings_category, container, false);
        view.setLayoutManager(new LinearLayoutManager(getBaseActivity().getApplicationContext(), LinearLayoutManager.VERTICAL, false));

        Bundle args = getArguments();
        if(args != null) {
            AudisonSettings.AudisonItem item = (AudisonSettings.AudisonItem)args.getSerializable(AUDISON_ITEM);
            view.setAdapter(new CustomRecyclerAdapter(item));
        }

        return view;
    }

    @Override
    protected int getCurrentFragmentLayout() {
        return R.layout.fragment_settings_item_options;
    }

    @Override
    protected BaseFragment getCurrentFragmentInstance() {
        return this;
    }

    private class CustomRecyclerAdapter extends RecyclerView.Adapter<CustomRecyclerAdapter.ViewHolder> {

        /**
         * item and options are set together in the constructor, and options is the item's own
         * option list.
         */
        private AudisonSettings.AudisonItem item;
        private List<AudisonOption> options;

        CustomRecyclerAdapter(AudisonSettings.AudisonItem item)  {

            if(item != null) {
                this.item = item;
                options = item.getAudisonOptionList();
                notifyDataSetChanged();
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View optionLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings_option, parent, false);
            return new ViewHolder(optionLayout);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The current value is read on every bind, which lets notifyDataSetChanged after a
            // change move the check. With current value 2 and keys "1", "2", "3", only the "2" row
            // shows the check.
            int currSelectedOption = item.getCurrentValue();

            AudisonOption option = options.get(position);
            holder.optionLabel.setText(option.getOptionKey().getLabel());

            boolean isSelected = String.valueOf(currSelectedOption).equals(option.getOptionKey().getValue());

            // Visibility is set on every bind because recycled rows keep whatever state their
            // previous binding left.
            holder.checkImage.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            // Passing the bound position lets the click handler pick the option shown in this row.
            holder.bind(item, position);
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView optionLabel;
            ImageView checkImage;

            ViewHolder(View itemView) {
                super(itemView);

                optionLabel = (TextView)itemView.findViewById(R.id.settings_item_option_label);
                checkImage = (ImageView)itemView.findViewById(R.id.settings_item_option_check);
            }

            /**
             * Each bind replaces the row's click listener, so a click always uses the position
             * from the latest bind.
             */
            public void bind(final AudisonSettings.AudisonItem item, final int pos) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        makeChange(pos);
                    }
                });
            }

            private void makeChange(int pos) {

                // The progress fragment is shown before the request is queued, and each callback
                // path below removes it.
                FragmentUtils.addProgressFragment(getBaseActivity(), 0);
                final AudisonOption option = options.get(pos);
                final String value = option.getOptionKey().getValue();

                // The request carries the item id and the chosen option's key string.
                GetSettingsChangeRequest getSettingsChange = new GetSettingsChangeRequest(item.getItemId(), value, new Response.Listener<ConfirmationResponse>() {
                    @Override
                    public void onResponse(ConfirmationResponse response) {
                        // Only status code 0 changes the value; any other code leaves the list as
                        // it was but still removes the progress fragment.
                        if(response.getStatusCode() == 0) {

                            try {
                                // Keys are strings but the current value is an int. A key that is
                                // not decimal text throws NumberFormatException, which is printed
                                // and leaves the value unchanged.
                                item.setCurrentValue(Integer.parseInt(value));
                                notifyDataSetChanged();
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        }
                        FragmentUtils.removeProgressFragment(getBaseActivity());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On request failure the value is left untouched and the user only sees a
                        // short toast.
                        Toast.makeText(getActivity(), R.string.request_error, Toast.LENGTH_SHORT).show();
                        FragmentUtils.removeProgressFragment(getBaseActivity());
                    }
                });

                // Volley delivers these listener callbacks on the main thread, so they can update
                // views and fragments directly.
                VolleyManager.getInstance(getActivity()).addToRequestQueue(getSettingsChange);
            }
        }
    }
}
