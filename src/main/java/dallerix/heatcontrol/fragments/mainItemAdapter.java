/*
 * Draws each tile of the main grid from a shared list of main_itemData and the current Pump. For
 * each position it shows the tile icon and the reading of sensor Temp in group 0. When Preset is a
 * parameter index, it also shows the preset text and adds a click handler that edits that
 * parameter in a dialog. Tiles whose preset is 2 or 33 are also coloured from status bit fields
 * read out of the pump's current event. While the pump is null, tiles show only their icons.
 */
package dallerix.heatcontrol.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import dallerix.heatcontrol.R;
import dallerix.heatcontrol.heat.Pump;
import dallerix.heatcontrol.heat.heatParam;

import java.util.ArrayList;
import java.util.List;

public class mainItemAdapter extends BaseAdapter {

    /**
     * setItemData keeps the caller's list, so changes the caller makes show on the next
     * notifyDataSetChanged.
     */
    List<main_itemData> itemData=new ArrayList<>(4);

    public void setItemData(List<main_itemData> m){itemData=m;}
    private Pump pump=null;

    public Pump getPump() {
        return pump;
    }

    public void setPump(Pump pump) {
        this.pump = pump;
    }
    public static mainItemAdapter newInstance() {
        return new mainItemAdapter();
    }
    @Override
    public int getCount() {
        return itemData.size();
    }

    @Override
    public Object getItem(int position) {
        return itemData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the sensor index as the id; each of the four tiles built by mainFragment has a
        // different one.
        return itemData.get(position).Temp;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // A new row is inflated on every call, so each row starts with no listeners or colours
        // left over from earlier rows.
        View root=LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_mainitem,parent, false);
        TextView tTemp=root.findViewById(R.id.textTemp);
        TextView tPreset=root.findViewById(R.id.textPreset);
        ImageView icon=root.findViewById(R.id.imageIcon);
        ImageView iArrow=root.findViewById(R.id.imageArrow);
        icon.setImageResource(itemData.get(position).icon);
        ImageView flash=root.findViewById(R.id.imageFlash);
        LinearLayout allRoom=root.findViewById(R.id.lineColor);
        // the tag is the index of the parameter edited on click
        tTemp.setTag(itemData.get(position).Preset);
        root.setTag(itemData.get(position).Preset);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (v.getTag()==null) return;
                if (pump!=null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_temp, null);
                    builder.setView(view);
                    final TextView txSet=view.findViewById(R.id.textViewTempSet);
                    ImageView imageView=view.findViewById(R.id.imageMinus);imageView.setTag(-1);
                    ImageView imageViewDown=view.findViewById(R.id.imagePlus);imageViewDown.setTag(1);
                    final SeekBar sBar=view.findViewById(R.id.seekBar);
                    // The tag is the boxed Preset, so this unboxes to the parameter index. Rows
                    // whose Preset is -1 never get this listener.
                    final heatParam p=pump.getParamByIndex((Integer) v.getTag());
                    sBar.setProgress(p.getAlignedValue().intValue());
                    txSet.setText(p.getStringValue());
                    sBar.setTag(p.getAlignedValue().intValue());
                    sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            // Shows the raw bar position. The parameter is written only when OK is
                            // pressed, so Cancel leaves it unchanged.
                            txSet.setText(String.valueOf(i));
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
                            sBar.incrementProgressBy((int)v.getTag());
                        }
                    };
                    imageView.setOnClickListener(listenerB);
                    imageViewDown.setOnClickListener(listenerB);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Stores the final bar position in the parameter's aligned scale.
                            p.setAlignedValue(sBar.getProgress());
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
        if (pump!=null){
            // Two status bit fields from the current event; the bits tested below depend on which
            // preset the tile edits.
            int valFlag4=(int)pump.currentEvent.getSensor(4,0).getValue();
            int valFlag4a=(int)pump.currentEvent.getSensor(5,1).getValue();
            // For the tile that edits parameter 2: bit 0x1 of the second field colours the
            // lineColor strip, and bit 0x2 of the first field colours the row. Bit 0x10 of
            // parameter 1 then picks the cool colour, and bit 0x40 shows the flash icon. For
            // example, a first field of 0x42 with parameter 1 at 0 gives a heatColorOn row with
            // the flash visible.
            if (itemData.get(position).Preset==2) {
                if ((valFlag4a&1)==1) {allRoom.setBackgroundColor(root.getResources().getColor(R.color.heatColorOn));}
                else allRoom.setBackgroundColor(root.getResources().getColor(R.color.heatForeSemiTransperent));

                if ((valFlag4&2)==2){
                    int valFlag1=pump.getParamByIndex(1).getValue().intValue();
                    if ((valFlag1&0x10)==0x10)   {root.setBackgroundColor(root.getResources().getColor(R.color.colorAccentCool));}
                    else root.setBackgroundColor(root.getResources().getColor(R.color.heatColorOn));
                }
                else root.setBackgroundColor(Color.TRANSPARENT);
                flash.setVisibility(((valFlag4&0x40)==0x40) ? View.VISIBLE : View.INVISIBLE);

            }
            // The boiler tile follows the same pattern: bit 0x2 of the second field for the strip,
            // and bits 0x100 and 0x800 of the first field for the row and the flash.
            if (itemData.get(position).Preset==33){
                 if ((valFlag4a&2)==2){allRoom.setBackgroundColor(root.getResources().getColor(R.color.heatColorOn));}
                 else allRoom.setBackgroundColor(root.getResources().getColor(R.color.heatForeSemiTransperent));

                 if ((valFlag4&0x100)==0x100) root.setBackgroundColor(root.getResources().getColor(R.color.heatColorOn));
                 else root.setBackgroundColor(Color.TRANSPARENT);
                 flash.setVisibility(((valFlag4&0x800)==0x800) ? View.VISIBLE : View.INVISIBLE);
            }
        // An absent sensor shows "..." instead of a number. The int cast cuts present values down
        // to whole numbers, so 21.8 shows as 21.
        if (pump.currentEvent.getSensor(0,itemData.get(position).Temp).present())
            tTemp.setText(String.valueOf((int)(pump.currentEvent.getSensor(0,itemData.get(position).Temp).getValue())));
        else tTemp.setText("...");

        if (itemData.get(position).Preset==-1){tPreset.setVisibility(View.INVISIBLE);iArrow.setVisibility(View.INVISIBLE);
            // Tiles without a preset get no edit handler; the root needs no clearing because it
            // was just inflated.
            tTemp.setOnClickListener(null);
        }
        else
        { tPreset.setVisibility(View.VISIBLE);iArrow.setVisibility(View.VISIBLE);
            // Shows the preset parameter's formatted value next to the arrow icon.
            tPreset.setText(pump.getParamWithIndex(itemData.get(position).Preset).getStringValue());
            tTemp.setOnClickListener(listener);
            root.setOnClickListener(listener);
        }
        }
        return root;
    }
}
