/*
 * Bridges ItemTouchHelper to a listener. Through a gesture, ItemTouchHelper calls
 * onSelectedChanged when the gesture starts, onChildDraw on each frame and clearView when it ends.
 * Only viewForeground is handed to the default UI util, so the rest of the row stays in place
 * behind it.
 */
package com.velvivel.anycoin;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipes the converter's coin rows: the row's foreground moves over its background, and the
 * swipe is reported to the listener. Section headers and the end cap do not swipe.
 */
public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {

    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);

        void onViewMoved(int oldPosition, int newPosition);
    }

    private RecyclerItemTouchHelperListener _listener;

    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        _listener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returning true reports the move as done; this class never touches the adapter, so the
        // listener must reorder its own data.
        _listener.onViewMoved(viewHolder.getAbsoluteAdapterPosition(), target.getAbsoluteAdapterPosition());
        return true;
    }

    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Zero swipe directions keeps any other holder type from starting a swipe; drag directions
        // still come from the constructor.
        if (!(viewHolder instanceof ConverterRowViewHolder)) {
            return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read when the swipe finishes, after the row has been moved off.
        _listener.onSwiped(viewHolder, direction, viewHolder.getAbsoluteAdapterPosition());
    }

    // MARK: - Foreground drawing

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // viewHolder is null when a selection ends; instanceof is false for null, so nothing runs
        // then.
        if (viewHolder instanceof ConverterRowViewHolder) {
            getDefaultUIUtil().onSelected(((ConverterRowViewHolder) viewHolder).viewForeground);
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof ConverterRowViewHolder) {
            // dX and dY translate only the foreground, so the background is revealed beneath it;
            // other holder types get no translation here.
            getDefaultUIUtil().onDraw(c, recyclerView, ((ConverterRowViewHolder) viewHolder).viewForeground,
                                      dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Resets the foreground's translation after the gesture ends or is cancelled, so a
        // recycled row does not keep its offset.
        if (viewHolder instanceof ConverterRowViewHolder) {
            getDefaultUIUtil().clearView(((ConverterRowViewHolder) viewHolder).viewForeground);
        }
    }

}
