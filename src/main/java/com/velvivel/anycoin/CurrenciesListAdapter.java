/*
 * Shows Coin rows in a RecyclerView: each row gives the symbol, the name and a check mark that is
 * visible only when the coin is checked. The list comes from setData and is read directly, so the
 * caller's later changes show once it calls notifyDataSetChanged.
 */
package com.velvivel.anycoin;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CurrenciesListAdapter extends RecyclerView.Adapter<CurrenciesListAdapter.MyViewHolder> {

    /**
     * The caller's own list, not a copy; null until setData runs.
     */
    private List<Coin> _recylerViewData;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView currencySymbol;
        public TextView currencyName;
        public ImageView currencyChecked;

        public MyViewHolder(View view) {
            super(view);
            currencySymbol = view.findViewById(R.id.currenciesListCurrencySymbolTextID);
            currencyName = view.findViewById(R.id.currenciesListCurrencyNameID);
            currencyChecked = view.findViewById(R.id.currenciesListCurrencyCheckedID);

        }
    }

    public CurrenciesListAdapter() {

    }

    public void setData(List<Coin> inputList) {
        _recylerViewData = inputList;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.currencies_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // position indexes the list last passed to setData.
        Coin coinData = _recylerViewData.get(position);
        holder.currencySymbol.setText(coinData.symbol);
        holder.currencyName.setText(coinData.name);

        if (coinData.isChecked) {
            holder.currencyChecked.setVisibility(View.VISIBLE);
        }
        else {
            // Holders are recycled, so the mark has to be hidden explicitly or an unchecked row
            // could keep a mark from an earlier coin.
            holder.currencyChecked.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Before setData the list is empty, so nothing is bound.
        if (_recylerViewData == null)
            return  0;

        return _recylerViewData.size();
    }
}
