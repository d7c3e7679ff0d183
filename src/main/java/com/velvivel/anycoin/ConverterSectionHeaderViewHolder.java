/*
 * Holds the title view of a section header row in the converter list, found once by id when the
 * holder is created.
 */
package com.velvivel.anycoin;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ConverterSectionHeaderViewHolder extends RecyclerView.ViewHolder {
    TextView sectionTitle;

    public ConverterSectionHeaderViewHolder(View itemView) {
        super(itemView);

        sectionTitle = itemView.findViewById(R.id.headerNameID);
    }
}
