package com.pririvex.anysign.anysignjs.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.database.ItemSlideMenu;
import com.pririvex.anysign.anysignjs.database.SlideItem;

import java.util.List;

/**
 * Position 0 is always the logo row. Every other position must hold an ItemSlideMenu, or the cast
 * in getView fails.
 */
public class SlidingMenuAdapter extends BaseAdapter {
    private Context context;
    private List<SlideItem> lstItem;
    private int currentSelection;

    public int getCurrentSelection() {
        return currentSelection;
    }

    public SlidingMenuAdapter(Context context, List<SlideItem> lstItem)  {
        this.context =  context;
        this.lstItem =  lstItem;
        // Starts at 1, the first real menu entry, because 0 is the logo.
        this.currentSelection = 1;
    }

    @Override
    public int getCount() {
        return lstItem.size();
    }

    @Override
    public Object getItem(int i) {
        return lstItem.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v;
        if (i == 0){
            v = View.inflate(context, R.layout.logo_item, null);
        }  else {
            v = View.inflate(context, R.layout.item_sliding_menu, null);
            ImageView imgItem = v.findViewById(R.id.item_img);
            TextView txtTitle = v.findViewById(R.id.item_title);

            ItemSlideMenu item = (ItemSlideMenu) lstItem.get(i);

            imgItem.setImageResource(item.getImgId());
            txtTitle.setText(item.getTitle());
        }
        // The highlight is decided each time a row is drawn.
        if (i == currentSelection)
            v.setBackgroundColor(context.getResources().getColor(R.color.anysign_white_gray));
        else
            v.setBackgroundColor(0xFFFFFFFF);
        return v;
    }

    /**
     * Only stores the position. The list must be redrawn before the highlight moves.
     */
    public void setSelection(int position) {
        currentSelection = position;
    }
}
