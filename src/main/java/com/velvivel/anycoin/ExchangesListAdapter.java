/*
 * Binds a list of Exchange objects to rows that show each nameLabel and a check icon for entries
 * whose isChecked is set. The list is set once through setData, and the owner then mutates it and
 * calls notifyDataSetChanged.
 */
package com.velvivel.anycoin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ExchangesListAdapter extends RecyclerView.Adapter<ExchangesListAdapter.MyViewHolder> {

    /**
     * Holds the caller's list reference itself, so changes the caller makes show up after a
     * notify.
     */
    private List<Exchange> _recylerViewData;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView exchangeName;
        public ImageView exchangeChecked;

        public MyViewHolder(View view) {
            super(view);
            exchangeName = view.findViewById(R.id.exchangesListExchangeNameID);
            exchangeChecked = view.findViewById(R.id.exchangesListExchangeCheckedID);
        }
    }

    /**
     * Passing null leaves the adapter with zero rows, through getItemCount.
     */
    public void setData(List<Exchange> inputList) {
        _recylerViewData = inputList;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.exchanges_list_row, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Exchange exchange = _recylerViewData.get(position);

        // Shows nameLabel, not name.
        holder.exchangeName.setText(exchange.nameLabel);

        if (exchange.isChecked) {
            holder.exchangeChecked.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so names stay aligned whether checked or not.
            holder.exchangeChecked.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if (_recylerViewData == null) return 0;
        return _recylerViewData.size();
    }
}
