/*
 * Lists the pump's outlets as rows. Each row shows the outlet's name, is tinted while the outlet's
 * state is not off, and toggles the outlet when tapped. With no pump set, the list is empty.
 */
package dallerix.heatcontrol.fragments;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dallerix.heatcontrol.R;
import dallerix.heatcontrol.heat.Pump;
import dallerix.heatcontrol.heat.defines;

public class outletAdapter extends BaseAdapter{

    private Pump pump=null;

    public void setPump(Pump pump) {
        this.pump = pump;
    }

    public Pump getPump() {
        return pump;
    }
    @Override
    public int getCount() {
        // Reporting zero rows without a pump means getView is not asked for any row until setPump
        // supplies one.
        if (pump==null){
            return 0;}
        else return pump.outlets.size();
    }

    @Override
    public Object getItem(int position) {
        if (pump!=null) return pump.outlets.get(position);
        else return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the outlets' own indexes, not list positions.
        if (pump!=null) return pump.outlets.get(position).getIndex();
        else return 0;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final Pump.heatOutlet pOutlet;
        if (pump!=null)pOutlet=pump.outlets.get(position);
        else pOutlet=null;
        View rootView= LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_outlet, parent,false);
        TextView tName=rootView.findViewById(R.id.textName);
        tName.setText(pOutlet.getName());
        if (pOutlet!=null)
            rootView.setBackgroundColor((pOutlet.getState()!=defines.outletStateOff) ? 0xFF25622C : Color.TRANSPARENT);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the outlet captured for this row. Nothing redraws the row here, so the
                // new tint appears on the next refresh of the list.
                pOutlet.toggle();
            }
        });
        return rootView;
    }


}
