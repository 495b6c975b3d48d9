package dallerix.heatcontrol.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dallerix.heatcontrol.R;
import dallerix.heatcontrol.dummy.MainContent;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link MainContent.MainItem} and makes a call to the
 * specified {@link heatItemFragment.OnListFragmentInteractionListener}.
 */
public class MyheatItemRecyclerViewAdapter extends RecyclerView.Adapter<MyheatItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Holds the given list itself. Changes made to it elsewhere show up only after a notify call.
     */
    private final List<MainContent.MainItem> mValues;
    private final heatItemFragment.OnListFragmentInteractionListener mListener;

    public MyheatItemRecyclerViewAdapter(List<MainContent.MainItem> items, heatItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_heatitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mPresetView.setText("50");
        holder.mCurrentView.setText(Integer.toString(30));
        holder.mMaxView.setText(Float.toString(35.5f));
        holder.mMinView.setText(Float.toString(35.5f));
        holder.mImageType.setImageResource(mValues.get(position).getImage());
        // A tap on the image of the holder's earlier item may have hidden the value and fixed the
        // height.
        holder.mCurrentView.setVisibility(View.VISIBLE);
        holder.mView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // A new listener is set on each bind. It reads holder.mItem at click time, so it reports
        // whatever item is bound then.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, clicks are ignored.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageType;
        public final TextView mPresetView;
        public final TextView mCurrentView;
        public final TextView mMaxView;
        public final TextView mMinView;
        public MainContent.MainItem mItem;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageType = view.findViewById(R.id.imageType);
            mPresetView = view.findViewById(R.id.textPresetHouse);
            mCurrentView = view.findViewById(R.id.textCurrent);
            mMaxView = view.findViewById(R.id.textMax);
            mMinView = view.findViewById(R.id.textMin);


            // Hides the current value and sets the row height to 200 pixels, until the holder is
            // bound again.
            mImageType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCurrentView.setVisibility(View.INVISIBLE);
                    // This cast holds while the item view is a direct RecyclerView child.
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) mView.getLayoutParams();
                    layoutParams.height = 200;

                    mView.setLayoutParams(layoutParams);
                }
            });
        }
    }
}
