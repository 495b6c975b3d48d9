/*
 * Shows heating status on a main screen: a grid of four tiles drawn by mainItemAdapter, plus text
 * fields for the boiler and feed readings and their presets. The fragment and the adapter share
 * one itemData list, so edits made in showParams reach the grid on notifyDataSetChanged. A Pump
 * arrives through handleEvent and is kept in a field. Sensor events then go to showSensors and
 * parameter events to showParams. Tapping the boiler or feed reading opens a dialog that edits
 * pump parameter 33 or 2 with a seek bar.
 */
package dallerix.heatcontrol.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import dallerix.heatcontrol.R;
import dallerix.heatcontrol.dummy.MainContent;
import dallerix.heatcontrol.heat.Pump;
import dallerix.heatcontrol.heat.heatParam;
import dallerix.heatcontrol.iHeatListner;

import java.util.ArrayList;
import java.util.List;

public class mainFragment extends Fragment implements iHeatListner {
    /**
     * Builds the four tiles in grid order: house, outdoor, feed, boiler. Temp is the sensor index
     * the adapter reads from group 0, and Preset is the pump parameter index edited from the tile,
     * with -1 meaning no preset. showParams later moves preset 2 between the house and feed tiles.
     */
    public mainFragment() {
        main_itemData md=new main_itemData();
        md.Temp=1;md.Preset=-1;md.icon=R.drawable.house_w;itemData.add(md);
        md=new main_itemData();
        md.Temp=0;md.Preset=-1;md.icon=R.drawable.outdoor_w;itemData.add(md);
        md=new main_itemData();
        md.Temp=5;md.Preset=-1;md.icon=R.drawable.feed_w;itemData.add(md);
        md=new main_itemData();
        md.Temp=7;md.Preset=33;md.icon=R.drawable.boiler_w;itemData.add(md);
    }

    GridView gridview;
    mainItemAdapter items;
     /**
      * Shared by reference with the adapter through setItemData, so it has to be filled before
      * onCreateView and changed in place rather than replaced.
      */
     List<main_itemData>itemData=new ArrayList<>();
 private OnFragmentInteractionListener mListener;

    private heatItemFragment.OnListFragmentInteractionListener mlListener;
 TextView txBoiler,txPresetBoiler,txFeed,txPresetFeed,txHouse,txPresetHouse,txOutdoor,txPresetOutdoor;

    /**
     * Last pump received through handleEvent. It is null until then and after reset, and while it
     * is null the display and click paths skip their work.
     */
    Pump pump=null;

    @SuppressWarnings("unused")
    public static mainFragment newInstance(Object a) {
        mainFragment fragment = new mainFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View. OnClickListener listener;
       View rootView = inflater.inflate(R.layout.fragment_main, container, false);
       gridview=rootView.findViewById(R.id.gridview);
       // The adapter gets the current pump, which may still be null, so tiles can render without
       // readings until an event arrives.
       items=new mainItemAdapter();items.setItemData(itemData); items.setPump(pump);
       gridview.setAdapter(items);
       // the tag is the index of the parameter edited on click
       txBoiler=rootView.findViewById(R.id.textTempBoil);txBoiler.setTag(33);
       txPresetBoiler=rootView.findViewById(R.id.textPresetBoiler);
       txHouse=rootView.findViewById(R.id.textTempHouse);
       txPresetHouse=rootView.findViewById(R.id.textPresetHouse);
       txFeed=rootView.findViewById(R.id.textTempFeed);txFeed.setTag(2);
       txPresetFeed=rootView.findViewById(R.id.textPresetFeed);
       txOutdoor=rootView.findViewById(R.id.textTempOutdoor);
       txPresetOutdoor=rootView.findViewById(R.id.textPresetOutdoor);
       listener = new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The house and outdoor readings carry no tag, so taps on them end here; only the
               // boiler and feed readings open the dialog.
               if (v.getTag()==null) return;
               if (pump!=null){
                   AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                   View view = getLayoutInflater().inflate(R.layout.layout_temp, null);
                   builder.setView(view);
                   final TextView txSet=view.findViewById(R.id.textViewTempSet);
                   ImageView imageView=view.findViewById(R.id.imageMinus);imageView.setTag(-1);
                   ImageView imageViewDown=view.findViewById(R.id.imagePlus);imageViewDown.setTag(1);
                   final SeekBar sBar=view.findViewById(R.id.seekBar);
                   final heatParam p=pump.getParamByIndex((Integer) v.getTag());
                   // The seek bar and the parameter use the same aligned scale, so progress starts
                   // at the parameter's current aligned value.
                   sBar.setProgress(p.getAlignedValue().intValue());
                   txSet.setText(p.getStringValue());
                   sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                       @Override
                       public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                           // Writes each change straight into the parameter, including steps from
                           // the plus and minus images, because incrementProgressBy also fires
                           // this callback. The OK and Cancel buttons do nothing beyond closing
                           // the dialog.
                           p.setAlignedValue(i);
                           txSet.setText(p.getStringValue());
                       }
                       @Override
                       public void onStartTrackingTouch(SeekBar seekBar) {
                       }
                       @Override
                       public void onStopTrackingTouch(SeekBar seekBar) {
                       }
                   });
                   View.OnClickListener listenerB=new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           // The tag is -1 on the minus image and 1 on the plus image, so each tap
                           // moves the bar by one step; SeekBar keeps the result within its range.
                           sBar.incrementProgressBy((int)v.getTag());
                       }
                   };
                   imageView.setOnClickListener(listenerB);
                   imageViewDown.setOnClickListener(listenerB);
                   builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {

                       }
                   })
                           // Set the action buttons
                           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialogInterface, int i) {

                               }
                           });
                   builder.show();
               }
           }
       };
        txBoiler.setOnClickListener(listener);
            txFeed.setOnClickListener(listener);
            txHouse.setOnClickListener(listener);
            txOutdoor.setOnClickListener(listener);

       // Shows a pump that arrived before the view existed, because handleEvent skips display
       // while items is null.
       if (pump!=null)
       { showSensors(pump);
           showParams(pump);
       }
       return rootView;
    }
    /**
     * Callback for interactions in this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Forwards to the activity listener only when one is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void reset()
    {
        // Forgets the pump. The views keep their last text until the next event, and reading taps
        // do nothing in the meantime.
        pump=null;
    }

    @Override
    public void handleEvent(Object ob, PumpHandleType next) {
        if (ob instanceof Pump)
            this.pump=(Pump)ob;
        // The switch uses this local cast rather than the field, so the event's own object is
        // displayed.
        Pump pump=(Pump)ob;
        // Sensor events refresh readings and parameter events refresh presets. Both paths use the
        // views from onCreateView: before it has run they skip, and onCreateView shows this.pump.
        switch (next) {
            case handleEvent:

                showSensors(pump);
                break;
            case handleParam:
                showParams(pump);
                break;
            default:
                break;
        }
    }


    /**
     * Parameter 41 decides which tile gets the editable preset 2. For example, when 41 is 1 the
     * house tile (Temp 1) loses its preset and the feed tile (Temp 5) gets parameter 2. Any other
     * value gives parameter 2 to the house tile and hides the feed preset. The outdoor and boiler
     * tiles are left as they are. After the list is edited the grid redraws, and then the boiler
     * and feed preset fields are set from parameters 33 and 2 as whole aligned values.
     */
    void showParams(Pump pump)
    {
        if (pump!=null && items!=null) {
            int controlSensor=pump.getParamByIndex(41).getAlignedValue().intValue();
            if (controlSensor==1){
                for(int i=0;i<itemData.size();i++)
                    if (itemData.get(i).Temp==1){itemData.get(i).Preset=-1;}
                    else if (itemData.get(i).Temp==5){itemData.get(i).Preset=2;}
            }
            else {
                for (int i = 0; i < itemData.size(); i++)
                    if (itemData.get(i).Temp == 1) {
                        itemData.get(i).Preset = 2;
                    } else if (itemData.get(i).Temp == 5) {
                        itemData.get(i).Preset = -1;
                    }
            }
            items.setPump(pump);
            items.notifyDataSetChanged();

                int iBoilPreset=pump.getParamByIndex(33).getAlignedValue().intValue();
                txPresetBoiler.setText(String.valueOf(iBoilPreset));
                int feedPreset=pump.getParamByIndex(2).getAlignedValue().intValue();
                txPresetFeed.setText(String.valueOf(feedPreset));
          }
    }
    /**
     * Refreshes the grid, then shows the boiler reading from sensor 7 of group 0 and the feed
     * reading from the pump's control sensor. %.0f rounds each value to a whole number, so 54.6
     * shows as 55.
     */
    void showSensors(Pump pump)
    {
        if (pump!=null && items!=null) {
            items.setPump(pump);
            items.notifyDataSetChanged();
                double boilerTemp=pump.currentEvent.getSensor(0,7).getValue();
                txBoiler.setText(String.format("%.0f",boilerTemp));
                double feedTemp=pump.getControlSensor().getValue();
                txFeed.setText(String.format("%.0f",feedTemp));
            }
            }

    /**
     * Callback for list item interactions in this fragment.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(MainContent.MainItem item);
    }
    @Override
    public String toString() {
        return "Главная";
    }
}
