/*
 * Binds a list of heatParam objects to rows that show name, index, min, max, value and quantity,
 * and lets the user step the value down or up by one. Each ViewHolder wires its listeners once, in
 * its constructor, and they act on mItem and mHint. onBindViewHolder replaces both whenever the
 * holder is reused for another row. Tapping the value shows the parameter's info text in a
 * Snackbar when that text is not empty.
 */
package dallerix.heatcontrol.fragments;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dallerix.heatcontrol.R;
import dallerix.heatcontrol.heat.heatParam;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link heatParam}.
 */
public class ParamAdapter extends RecyclerView.Adapter<ParamAdapter.ViewHolder> {

    /**
     * Used as given; it may be null, which getItemCount treats as an empty list.
     */
    private final List<heatParam> mValues;

    public ParamAdapter(List<heatParam> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_param, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mTextParamName.setText(holder.mItem.Name);
        // The index is followed by a colon, e.g. index 12 shows as "12:".
        holder.mTextParamNumber.setText(holder.mItem.getIndex().toString() + ":");

        holder.mTextParamMin.setText(holder.mItem.getMinValue().toString());
        holder.mTextParamMax.setText(holder.mItem.getMaxValue().toString());
        holder.mTextParamValue.setText(holder.mItem.getStringValue());
        holder.mTextParamQty.setText(holder.mItem.getQty());

        // The hint is reset on each bind, so a recycled holder never shows the info of its
        // previous parameter.
        holder.mHint = holder.mItem.getInfo();
    }

    @Override
    public int getItemCount() {
        if (mValues == null) return 0;
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTextParamName;
        public final TextView mTextParamNumber;
        public final TextView mTextParamValue;
        public final TextView mTextParamMax;
        public final TextView mTextParamMin;
        public final Button mButtonDec;
        public final Button mButtonInc;
        public final TextView mTextParamQty;
        /**
         * Replaced on every bind; the buttons step whichever parameter the holder was last bound
         * to.
         */
        public heatParam mItem;
        String mHint = "";

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTextParamName = view.findViewById(R.id.textName);
            mTextParamNumber = view.findViewById(R.id.textNumber);
            mTextParamValue = view.findViewById(R.id.textValue);
            mTextParamMax = view.findViewById(R.id.textMax);
            mTextParamMin = view.findViewById(R.id.textMin);
            mButtonDec = view.findViewById(R.id.btnParamDec);
            mButtonInc = view.findViewById(R.id.btnParamInc);
            mTextParamQty = view.findViewById(R.id.textQty);

            mTextParamValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty info string makes the tap do nothing.
                    if (!mHint.isEmpty()) {
                        Snackbar snackbar = Snackbar.make(view, mHint, Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundResource(R.color.heatBack);
                        TextView textView = sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.LTGRAY);
                        textView.setMaxLines(5);
                        snackbar.show();
                    }
                }
            });

            mButtonDec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The value is truncated to int before stepping, e.g. 20.7 becomes 19. Any
                    // limit depends on setValue. The row shows the value that setValue kept.
                    mItem.setValue(mItem.getValue().intValue() - 1);
                    mTextParamValue.setText(mItem.getStringValue());
                }
            });

            mButtonInc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same truncation as the decrement, e.g. 20.7 becomes 21; the shown text is
                    // read back from the item after setValue.
                    mItem.setValue(mItem.getValue().intValue() + 1);
                    mTextParamValue.setText(mItem.getStringValue());
                }
            });

        }
    }
}
