/*
 * Backs a single-choice list in which each row shows an icon, a title and a radio button, and only
 * the row at mSelectedPosition is checked. Tapping a row reads its position from the row's tag,
 * stores it as the new selection, sends it to the supplied Handler, and redraws the list so the
 * check mark moves.
 */
package com.motorola.migrate.featurephone;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.motorola.migrate.R;

public class AdapterNextSteps extends ArrayAdapter implements View.OnClickListener {
    private final Context mContext;
    /**
     * The titles array sets the row count passed to super, and the drawables array is indexed by
     * the same position, so it must be at least as long.
     */
    private final String[] mModelsArrayList;
    private final Drawable[] mDrawablesArrayList;
    /**
     * Starts at 0, so the first row is checked before any tap.
     */
    private int mSelectedPosition;
    private Handler mHandler;

    public AdapterNextSteps(Context context, String[] modelsArrayList,
            Drawable[] drawablesArrayList, Handler h) {
        super(context, R.layout.adapter_next_steps, modelsArrayList);
        mSelectedPosition = 0;
        this.mContext = context;
        this.mModelsArrayList = modelsArrayList;
        this.mDrawablesArrayList = drawablesArrayList;
        this.mHandler = h;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused.
        View rowView = inflater.inflate(R.layout.adapter_next_steps, parent, false);
        ImageView imgView = (ImageView) rowView.findViewById(R.id.item_icon);
        TextView titleView = (TextView) rowView.findViewById(R.id.item_title);
        RadioButton button = (RadioButton) rowView.findViewById(R.id.item_button);
        button.setChecked(position == mSelectedPosition);
        imgView.setImageDrawable(mDrawablesArrayList[position]);
        titleView.setText(mModelsArrayList[position]);
        // The tag carries the row's position so that onClick, which receives only the View, can
        // recover it.
        rowView.setTag(Integer.valueOf(position));
        rowView.setOnClickListener(this);
        return rowView;
    }

    @Override
    public void onClick(View v) {
        mSelectedPosition = ((Integer) v.getTag()).intValue();
        // The message has what = 100 and arg1 = the selected position; for example, tapping the
        // third row sends arg1 = 2.
        mHandler.sendMessage(mHandler.obtainMessage(100, mSelectedPosition, 0));
        // Redraw the old selection and the new
        notifyDataSetChanged();
    }
}
