/*
 * Presents coin sections as one flat RecyclerView list. Each section takes a header slot, followed
 * by its items only while it is expanded, and a single end cap slot closes the list.
 * positionToIndexPath and indexPathToPosition translate between flat adapter positions and
 * section/row paths. getItemCount, getItemViewType and onBindViewHolder all rely on that same
 * layout, so they must agree. headerAction flips a section's collapsed flag and announces the
 * inserted or removed row range. Rows load their icon through Glide with request headers and copy
 * the row's background color onto the icon once it arrives.
 */
package com.velvivel.anycoin;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class ConverterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



    /**
     * Section list as handed to setDataSource; the reference itself is kept, and headerAction
     * changes its collapsed flags in place.
     */
    private List<CoinSection> _recylerViewData;
    /**
     * Declared header height read from the first bound header; -1 means it has not been read yet.
     */
    private int _headerHeight = -1;

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int ROW_TYPE = 1;
    private static final int HEADER_TYPE = 2;
    private static final int ENDCAP_TYPE = 3;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View viewHolderView = null;
        switch (viewType) {
            case ROW_TYPE:
                viewHolderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.converter_list_row, parent, false);
                return new ConverterRowViewHolder(viewHolderView);
            case HEADER_TYPE:
                viewHolderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.converter_list_header, parent, false);
                return new ConverterSectionHeaderViewHolder(viewHolderView);
            case ENDCAP_TYPE:
                // The end cap inflates its own layout but reuses the header view holder type;
                // onBindViewHolder never binds it.
                viewHolderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.converter_list_endcup, parent, false);
                return new ConverterSectionHeaderViewHolder(viewHolderView);
            // Unknown view types fall back to a plain row.
            default:
                viewHolderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.converter_list_row, parent, false);
                return new ConverterRowViewHolder(viewHolderView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        IndexPath indexPath = positionToIndexPath(position);

        if (indexPath.row != null) {
            _bindRowViewHolder(holder, indexPath);
        } else {
            // A path one past the last section is the end cap, which has nothing to bind.
            if (indexPath.section == _recylerViewData.size()) {
                return;
            }
            _bindHeaderViewHolder(holder, indexPath.section);
        }
    }

    /**
     * Walks the sections, counting one slot per header and, for expanded sections, one per item.
     * Example with section 0 expanded holding 2 items and section 1 collapsed: position 0 is
     * header 0, and position 2 gives (0, 1) since 2 - 0 - 1 = 1. Position 3 is header 1, and
     * position 4 falls past the loop and becomes the end cap with section 2. Null or negative
     * positions return a freshly constructed IndexPath without setting its fields.
     */
    public IndexPath positionToIndexPath(Integer position) {
        if (position == null){
            return new IndexPath();
        }
        if (position < 0) {
            return new IndexPath();
        }
        IndexPath indexPath;
        // Both counters start at -1 so the first header lands on position 0 and section 0.
        int sectionIndex = -1;
        int itemIndex = -1;
        for (CoinSection section: _recylerViewData)
        {
            itemIndex += 1;
            sectionIndex += 1;
            if (itemIndex == position){
                indexPath = new IndexPath();
                indexPath.section = sectionIndex;
                return indexPath;
            }
            //section is expanded
            if (section.collapsed == false){
                // The position lies within this section's rows when it is at most itemIndex plus
                // the item count; the row is its distance past the header minus one.
                if (itemIndex + section.items.size() >= position){
                    int rowIndex = position - itemIndex - 1;
                    indexPath = new IndexPath(sectionIndex, rowIndex);
                    return indexPath;
                } else
                {
                    // Skip over this expanded section's rows; collapsed sections add nothing to
                    // the count.
                    itemIndex += section.items.size();
                }
            }
        }
        // Past every section, section is set to the section count, which callers read as the end
        // cap.
        indexPath = new IndexPath();
        indexPath.section = _recylerViewData.size();
        return indexPath;
    }

    /**
     * Inverse of positionToIndexPath for rows; indexPath.row must be set. Example with section 0
     * expanded holding 2 items: the path (1, 1) gives 1 + 2 = 3 for section 0, then 3 + 1 + 1 = 5.
     */
    public int indexPathToPosition(IndexPath indexPath) {
        int position = 0;
        // Each earlier section takes its header slot, plus its items when expanded; then this
        // section's header and the row.
        for (int i = 0; i < indexPath.section; i++){
            position += 1 + (_recylerViewData.get(i).collapsed ? 0 : _recylerViewData.get(i).items.size());
        }
        position += 1 + indexPath.row;
        return position;
    }

    /**
     * Counts sections with at least one item, collapsed or not; used to decide when a lone header
     * is hidden.
     */
    private int _getNumberOfNotEmptySection(){
        int numberOfNotEmptySection = 0;
        for (CoinSection section: _recylerViewData){
            if (section.items.isEmpty() == false){
                numberOfNotEmptySection += 1;
            }
        }
        return numberOfNotEmptySection;
    }

    /**
     * A shown header gets the cached header height, or 0 when its section is empty; a hidden one
     * gets half of the cached height.
     */
    private void _bindHeaderViewHolder(@NonNull RecyclerView.ViewHolder holder, int sectionIndex) {
        ConverterSectionHeaderViewHolder headerViewHolder = (ConverterSectionHeaderViewHolder) holder;
        headerViewHolder.sectionTitle.setText(_recylerViewData.get(sectionIndex).category);

        // Cached once because later binds overwrite lp.height on recycled headers, so reading it
        // again could return 0 or the halved value.
        if (_headerHeight == -1){
            _headerHeight = headerViewHolder.itemView.getLayoutParams().height;
        }
        ViewGroup.LayoutParams lp = headerViewHolder.itemView.getLayoutParams();
        lp.height = (_recylerViewData.get(sectionIndex).items.isEmpty() == true)? 0 : _headerHeight;
        if (_getNumberOfNotEmptySection() == 1 && _recylerViewData.get(sectionIndex).collapsed == false){   // Only one non-empty, expanded section: hide its header
            headerViewHolder.itemView.setVisibility(View.GONE);
            lp.height = (int) (_headerHeight * 0.5);
        } else {
            headerViewHolder.itemView.setVisibility(View.VISIBLE);
        }
        headerViewHolder.itemView.setLayoutParams(lp);

    }

    private void _bindRowViewHolder(@NonNull RecyclerView.ViewHolder holder, IndexPath indexPath) {
        // Section and row come from positionToIndexPath, so they point into an expanded section.
        Coin coin = _recylerViewData.get(indexPath.section).items.get(indexPath.row);
        ConverterRowViewHolder rowViewHolder = (ConverterRowViewHolder) holder;
        rowViewHolder.value.setText(coin.valueLabel);
        rowViewHolder.changeRatio.setText(coin.changeRatioLabel);
        ImageView imageView = rowViewHolder.symbolIcon;
        // The icon request carries a User-Agent header from the shared UserAgent instance plus an
        // Authorization header.
        GlideUrl glideUrl = new GlideUrl(coin.imageUrl, new LazyHeaders.Builder()
            .addHeader("User-Agent", UserAgent.getInstance().getUserAgent())
            .addHeader("Authorization", "YOUR_AUTHORIZATION_TOKEN")
            .build());
        Glide.with(holder.itemView.getContext())
                .load(glideUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The cast requires the row foreground's background to be a ColorDrawable;
                        // any other drawable type throws here.
                        int color = ((ColorDrawable) rowViewHolder.viewForeground.getBackground()).getColor();  // Background Color
                        imageView.setBackgroundColor(color);
                        // Returning false lets Glide go on and set the drawable into the image
                        // view.
                        return false;
                    }
                })
                .into(imageView);
        rowViewHolder.symbolText.setText(coin.symbol);
        rowViewHolder.exchangeName.setText(coin.exchangeLabel);
        if (coin.hasExchangeAvailable == true){
            rowViewHolder.exchangeBtn.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space, so the row layout stays the same whether or not
            // an exchange is available.
            rowViewHolder.exchangeBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One slot per section header, plus the items of expanded sections, plus the end cap; with no
     * data set the count is 0. Example: two sections, the first expanded with 2 items and the
     * second collapsed with 3, give 2 + 2 + 1 = 5.
     */
    @Override
    public int getItemCount() {
        if (_recylerViewData == null){
            return 0;
        }
        int length = _recylerViewData.size();
        for (CoinSection section: _recylerViewData){
            if (section.collapsed == false){
                length += section.items.size();
            }
        }
        return length + 1;
    }

    /**
     * Counts every item in every section, collapsed ones included.
     */
    public int getItemsInSectionsCount(){
        int length = 0;
        for (CoinSection section: _recylerViewData){
            length += section.items.size();
        }
        return length;
    }

    /**
     * Headers and the end cap both come back without a row; the end cap is told apart by its
     * section equalling the section count.
     */
    @Override
    public int getItemViewType(int position) {
        IndexPath indexPath = positionToIndexPath(position);
        if (indexPath.row == null){
            if (indexPath.section == _recylerViewData.size()){
                return ENDCAP_TYPE;
            }
            return HEADER_TYPE;
        }
        return ROW_TYPE;
    }


    public void setDataSource(List<CoinSection> coins) {
        _recylerViewData = coins;
        // Full rebind, since the new list can differ in every section.
        this.notifyDataSetChanged();
    }

    /**
     * index is an adapter position; the method returns false and changes nothing for rows or the
     * end cap. A header's rows sit right after it at index + 1, so expanding announces that range
     * as inserted and collapsing announces it as removed. The flag is flipped after the
     * notification.
     */
    public boolean headerAction(int index) {
        IndexPath indexPath = positionToIndexPath(index);
        if (indexPath.section == _recylerViewData.size()){
            return false;
        }
        if (indexPath.row != null) {
            return false;
        }
        boolean collapsed = _recylerViewData.get(indexPath.section).collapsed;
        if (collapsed == true) {
            this.notifyItemRangeInserted(index + 1, _recylerViewData.get(indexPath.section).items.size());
        } else {
            this.notifyItemRangeRemoved(index + 1, _recylerViewData.get(indexPath.section).items.size());
        }
        _recylerViewData.get(indexPath.section).collapsed = !collapsed;
        return true;
    }

    /**
     * Returns the position of the first coin whose symbol matches, counting one slot per section
     * header and one per item of every section, collapsed or not. It returns null for no data, an
     * empty symbol or no match. Example with section 0 holding 2 items: header 0 is 0, its items
     * are 1 and 2, header 1 is 3, and section 1's first coin is 4.
     */
    public Integer getPositionFromSymbol(String symbol) {
        Integer index = -1;
        if (_recylerViewData == null){
            return null;
        }
        if (symbol.equals("")){
            return null;
        }
        for (CoinSection section: _recylerViewData) {
            index += 1;
            for (Coin coin: section.items){
                index += 1;
                if (coin.symbol.equals(symbol)){
                    return index;
                }
            }
        }
        return null;
    }


}
