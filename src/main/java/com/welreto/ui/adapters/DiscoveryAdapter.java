/*
 * Lists discovered devices with one checkbox each and keeps at most one of them checked, exposing
 * the choice through getPositionSelected and getItemSelected. The selection lives in
 * positionSelected, with -1 meaning none, together with the last checked box so that a new tap can
 * clear it at once.
 */
package com.welreto.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welreto.R;
import com.welreto.dlna.dmp.DeviceItem;

import java.util.List;

public class DiscoveryAdapter extends RecyclerView.Adapter<DiscoveryAdapter.ViewHolder> {

    /**
     * The box last checked by a tap in this adapter.
     */
    private CheckBox lastChecked = null;
    /**
     * Index into deviceItemList of the chosen device, or -1 when nothing is chosen.
     */
    private int positionSelected = -1;
    private List<DeviceItem> deviceItemList;

    public class ViewHolder extends RecyclerView.ViewHolder{

        public View view;
        public TextView deviceName;
        public CheckBox checkBox;

        public ViewHolder(final View itemView) {
            super(itemView);
            view = itemView;
            deviceName = (TextView) itemView.findViewById(R.id.discovery_element_text_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.discovery_element_check_box);
        }
    }

    public DiscoveryAdapter(List<DeviceItem> deviceList) {
        // Keeps the caller's list itself, not a copy, so changes to it show here once the adapter
        // is notified.
        this.deviceItemList = deviceList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_discovery_element, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        DeviceItem deviceItem = deviceItemList.get(position);

        if (deviceItem != null && deviceItem.getDevice()!=null) {

            if (deviceItem.toString() != null) {
                holder.deviceName.setText(deviceItem.toString());
            }

            // Holders are reused, so the box is cleared first and checked again only for the
            // selected position.
            holder.checkBox.setChecked(false);

            if (position == positionSelected) {
                holder.checkBox.setChecked(true);
            }

            // The listener captures the position of this bind. A tap on the selected row keeps it
            // checked, so a choice can be moved to another row but never cleared by tapping.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){

                    if (position == positionSelected)
                        ((CheckBox) v).setChecked(true);
                    else {
                        if (lastChecked != null){
                            lastChecked.setChecked(false);
                            // The box may show another row by now: the selected row binds again.
                            notifyItemChanged(positionSelected);
                            lastChecked = null;
                            positionSelected = -1;
                        }
                        ((CheckBox) v).setChecked(true);
                        lastChecked = (CheckBox)v;
                        positionSelected=position;
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return deviceItemList == null ? 0 : deviceItemList.size();
    }

    public int getPositionSelected() {
        return positionSelected;
    }

    public DeviceItem getItemSelected(){
        // Returns null when nothing is selected, otherwise the device at the stored index.
        return positionSelected!= -1 ? deviceItemList.get(getPositionSelected()) : null;
    }
}
