/*
 * Lists MainContent.ITEMS in a vertical RecyclerView through MyheatItemRecyclerViewAdapter, which
 * passes tapped rows to an OnListFragmentInteractionListener. A column count can be passed through
 * newInstance's arguments and is read back in onCreate. The fragment implements iHeatListner, but
 * reset and handleEvent do nothing, so pump events leave the list unchanged.
 */
package dallerix.heatcontrol.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dallerix.heatcontrol.R;
import dallerix.heatcontrol.dummy.MainContent;
import dallerix.heatcontrol.iHeatListner;

/**
 * A fragment representing a list of Items.
 */
public class heatItemFragment extends Fragment implements iHeatListner {

    /**
     * Bundle key shared by newInstance, which writes it, and onCreate, which reads it.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 when the fragment was built without arguments.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public heatItemFragment() {
    }

    @SuppressWarnings("unused")
    public static heatItemFragment newInstance(int columnCount) {
        heatItemFragment fragment = new heatItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_heatitem_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter keeps the listener reference it gets here, so a listener set later would
            // not reach its rows.
            recyclerView.setAdapter(new MyheatItemRecyclerViewAdapter(MainContent.ITEMS, mListener));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void reset() {

    }

    @Override
    public void handleEvent(Object event, iHeatListner.PumpHandleType eventType) {

    }

    /**
     * Receives the MainItem of the row tapped in MyheatItemRecyclerViewAdapter.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(MainContent.MainItem item);
    }
}
