/*
 * Shows live readings from a Pump. iHeatListner events deliver the Pump, and handleEvent stores
 * it. Once onCreateView has built the view, viewOnEvent copies sensor values into text views, a
 * progress bar and the outlet grid. The pump field covers both call orders: a Pump that arrives
 * before the view exists is kept and shown at the end of onCreateView. Sensor names are copied
 * into view tags on the first fill, and a shared click listener shows the tapped reading's tag in
 * a Snackbar.
 */
package dallerix.heatcontrol.fragments;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dallerix.heatcontrol.R;
import dallerix.heatcontrol.heat.Pump;
import dallerix.heatcontrol.iHeatListner;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InfoFragment extends Fragment implements iHeatListner {
    GridView gridview;
    /**
     * Grid adapter, null until onCreateView runs; handleEvent uses that null to tell that no view
     * exists yet.
     */
    outletAdapter outlets;
    TextView txT0, txT1, txT2, txT3, txT32, txT4, txT5, txT6, txT65, txT7, txT8, txT12, txPL, txPH, txERV;
    ProgressBar pxERV;

    /**
     * Last raw value of sensor (4, 0) that was shown; because it starts at 0, a first event that
     * also reads 0 does not refresh the grid.
     */
    short outletStates = 0;
    private OnFragmentInteractionListener mListener;
    /**
     * Latest Pump from handleEvent, kept outside the view so onCreateView can show it whenever the
     * view is built again.
     */
    private Pump pump;

    public InfoFragment() {
        // Required empty public constructor
    }

    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_info, container, false);
        gridview = v.findViewById(R.id.gridview);
        this.outlets = new outletAdapter();
        gridview.setAdapter(this.outlets);
        this.txT0 = v.findViewById(R.id.txT0);
        this.txT1 = v.findViewById(R.id.txT1);
        this.txT2 = v.findViewById(R.id.txT2);
        this.txT3 = v.findViewById(R.id.txT3);
        this.txT32 = v.findViewById(R.id.txT32);
        this.txT4 = v.findViewById(R.id.txT4);
        this.txT5 = v.findViewById(R.id.txT5);
        this.txT6 = v.findViewById(R.id.txT6);
        this.txT65 = v.findViewById(R.id.txT65);
        this.txT7 = v.findViewById(R.id.txT7);
        this.txT8 = v.findViewById(R.id.txT8);
        this.txT12 = v.findViewById(R.id.txT12);
        this.txPL = v.findViewById(R.id.txPL);
        this.txPH = v.findViewById(R.id.txPH);
        this.txERV = v.findViewById(R.id.txERV);
        this.pxERV = v.findViewById(R.id.progressERV);

        // shows the sensor name stored in the view's tag
        View.OnClickListener showSensorName = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tags are set only by viewOnEvent, so taps before the first Pump event show
                // nothing.
                if (view.getTag() != null) {
                    Snackbar snackbar = Snackbar.make(view, view.getTag().toString(), Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundResource(R.color.heatBack);
                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.LTGRAY);
                    textView.setMaxLines(5);
                    snackbar.show();
                }
            }
        };

        // Only these nine readings get the listener; txT0, txT1, txT7, the two differences and
        // txERV do not react to taps.
        this.txT2.setOnClickListener(showSensorName);
        this.txT3.setOnClickListener(showSensorName);
        this.txT4.setOnClickListener(showSensorName);
        this.txT5.setOnClickListener(showSensorName);
        this.txT6.setOnClickListener(showSensorName);
        this.txT8.setOnClickListener(showSensorName);
        this.txT12.setOnClickListener(showSensorName);
        this.txPL.setOnClickListener(showSensorName);
        this.txPH.setOnClickListener(showSensorName);

        // Fills the fresh views at once when a Pump came before this view was built; otherwise
        // they would stay blank until the next event.
        if (pump != null) this.viewOnEvent(pump);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void reset() {
        // The pump field is kept and only the adapter's link is cleared, so the next Pump event
        // relinks it in handleEvent.
        if (this.outlets != null) this.outlets.setPump(null);
    }

    /**
     * Before onCreateView has set outlets and the text views, only the pump is kept, and
     * onCreateView shows it. A handleEvent type must carry a Pump, or the cast throws.
     */
    @Override
    public void handleEvent(Object event, iHeatListner.PumpHandleType eventType) {
        if (event instanceof Pump) {
            this.pump = (Pump) event;
            // The adapter gets the pump only when it has none, so after the first event it keeps
            // that object until reset.
            if (this.outlets != null && this.outlets.getPump() == null) this.outlets.setPump(this.pump);
        }
        // Without a view there are no text views to fill, so the event ends here after the pump
        // has been stored.
        if (this.outlets == null) return;
        switch (eventType) {
            case handleEvent: {
                this.viewOnEvent((Pump) event);
                this.outlets.notifyDataSetChanged();
                break;
            }
            // State events only redraw the grid; the text readings keep their last values.
            case handleState: {
                this.outlets.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Needs onCreateView to have run first, because every text view and outlets are used here.
     */
    void viewOnEvent(Pump pump) {
        this.txT0.setText(pump.currentEvent.getSensor(0, 0).stringValue());
        this.txT1.setText(pump.currentEvent.getSensor(0, 1).stringValue());
        this.txT2.setText(pump.currentEvent.getSensor(0, 2).stringValue());
        this.txT3.setText(pump.currentEvent.getSensor(0, 3).stringValue());
        // The difference is sensor 3 minus sensor 2 and is shown only when both are present, e.g.
        // 45.30 and 40.10 give "5.20°"; the decimal separator follows the default locale.
        if (pump.currentEvent.getSensor(0, 2).present() && pump.currentEvent.getSensor(0, 3).present())
            this.txT32.setText(String.format("%.2f°", (pump.currentEvent.getSensor(0, 3).getValue() - pump.currentEvent.getSensor(0, 2).getValue())));
        else this.txT32.setText("-.-");
        this.txT4.setText(pump.currentEvent.getSensor(0, 4).stringValue());
        this.txT5.setText(pump.currentEvent.getSensor(0, 5).stringValue());
        this.txT6.setText(pump.currentEvent.getSensor(0, 6).stringValue());
        // Same rule for sensor 6 minus sensor 5, with "-.-" when either is absent.
        if (pump.currentEvent.getSensor(0, 6).present() && pump.currentEvent.getSensor(0, 5).present())
            this.txT65.setText(String.format("%.2f°", (pump.currentEvent.getSensor(0, 6).getValue() - pump.currentEvent.getSensor(0, 5).getValue())));
        else this.txT65.setText("-.-");
        this.txT7.setText(pump.currentEvent.getSensor(0, 7).stringValue());
        this.txT8.setText(pump.currentEvent.getSensor(0, 8).stringValue());
        this.txT12.setText(pump.currentEvent.getSensor(0, 12).stringValue());
        this.txPL.setText(pump.currentEvent.getSensor(1, 0).stringValue());
        this.txPH.setText(pump.currentEvent.getSensor(1, 1).stringValue());
        this.txERV.setText(pump.currentEvent.getSensor(4, 4).stringValue());
        // The progress takes the value truncated to int, e.g. 37.8 gives 37, and is set only when
        // it changes.
        int px = (int) pump.currentEvent.getSensor(4, 4).getValue();
        if (this.pxERV.getProgress() != px) this.pxERV.setProgress(px);
        // The value is narrowed to short before it is compared with outletStates, and the grid is
        // redrawn only when the two differ.
        short newState = (short) pump.currentEvent.getSensor(4, 0).getValue();
        if (newState != this.outletStates) {
            this.outletStates = newState;
            this.outlets.notifyDataSetChanged();
        }
        // Names are copied once per view: a tag already set is never replaced, and a recreated
        // view starts with null tags and gets them on its next fill.
        if (this.txT2.getTag() == null) this.txT2.setTag(pump.currentEvent.getSensor(0, 2).Name);
        if (this.txT3.getTag() == null) this.txT3.setTag(pump.currentEvent.getSensor(0, 3).Name);
        if (this.txT4.getTag() == null) this.txT4.setTag(pump.currentEvent.getSensor(0, 4).Name);
        if (this.txT5.getTag() == null) this.txT5.setTag(pump.currentEvent.getSensor(0, 5).Name);
        if (this.txT6.getTag() == null) this.txT6.setTag(pump.currentEvent.getSensor(0, 6).Name);
        if (this.txT8.getTag() == null) this.txT8.setTag(pump.currentEvent.getSensor(0, 8).Name);
        if (this.txT12.getTag() == null)
            this.txT12.setTag(pump.currentEvent.getSensor(0, 12).Name);
        if (this.txPL.getTag() == null) this.txPL.setTag(pump.currentEvent.getSensor(1, 0).Name);
        if (this.txPH.getTag() == null) this.txPH.setTag(pump.currentEvent.getSensor(1, 1).Name);
    }

    @Override
    public String toString() {
        return "Подробно";
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
