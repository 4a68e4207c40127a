/*
 * Supplies City rows to a spinner: getCount and getItem read the list passed to the constructor by
 * position, getItemId reports each city's own id, and getView puts the city's name into the
 * spinner_list layout.
 */
package com.eldevia.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldevia.app.R;
import com.eldevia.app.tables.City;

import java.util.List;

public class SpinnerAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<City> listData;
    private  Context context;


    public SpinnerAdapter(Context aContext,List<City> listData){
        context = aContext;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list reference is kept as passed, so later changes to that list show up on the next
        // getCount or getView call.
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return  listData.size();
    }

    @Override
    public City getItem(int i) {
        return listData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the City's own id, not its position; e.g. position 0 holding a city with id 101
        // yields 101.
        return listData.get(i).getId();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A fresh row is inflated for every call; convertView is not reused
        View itemView = layoutInflater.inflate(R.layout.spinner_list, null);
        ((TextView) itemView.findViewById(R.id.spinner_list_item)).setText(listData.get(i).getName());

        return itemView;
    }

    class ViewHolder {
        TextView spinnerItemList;
    }
}
