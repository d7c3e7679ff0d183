/*
 * Caches the views of one converter list row so an adapter can fill them without repeated lookups.
 * The constructor finds each view by id inside itemView; a field stays null if the row layout
 * lacks that id. viewForeground and viewBackground are looked up as two separate layouts of the
 * same row.
 */
package com.velvivel.anycoin;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

public class ConverterRowViewHolder extends RecyclerView.ViewHolder {
    public TextView value;
    public TextView changeRatio;
    public TextView exchangeName;
    public ImageView symbolIcon;
    public TextView symbolText;
    public ImageButton exchangeBtn;
    public ConstraintLayout viewForeground;
    public ConstraintLayout viewBackground;

    public ConverterRowViewHolder(View itemView) {
        super(itemView);

        value = itemView.findViewById(R.id.valueID);
        changeRatio = itemView.findViewById(R.id.changeRatioID);
        symbolText = itemView.findViewById(R.id.currenciesListCurrencySymbolTextID);
        symbolIcon = itemView.findViewById(R.id.currencySymbolIconID);
        exchangeName = itemView.findViewById(R.id.exchangeID);
        exchangeBtn = itemView.findViewById(R.id.exchangeBtnID);
        viewForeground = itemView.findViewById(R.id.converterRowContentForegroundID);
        viewBackground = itemView.findViewById(R.id.converterRowContentBackgroundID);
    }
}
