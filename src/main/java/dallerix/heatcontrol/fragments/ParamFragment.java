package dallerix.heatcontrol.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dallerix.heatcontrol.R;
import dallerix.heatcontrol.heat.heatCon;
import dallerix.heatcontrol.iHeatListner;

/**
 * The parameter page: the visible parameters of every group of the connection's pump, one
 * ParamAdapter row each. MainActivity adds and removes it with nav_params and hands it every new
 * connection through setHeat.
 */
public class ParamFragment extends Fragment implements iHeatListner {

    private heatCon heat;
    private RecyclerView list;

    public static ParamFragment newInstance() {
        return new ParamFragment();
    }

    public void setHeat(heatCon heat) {
        this.heat = heat;
        showParams();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = (RecyclerView) inflater.inflate(R.layout.fragment_param_list, container, false);
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        showParams();
        return list;
    }

    void showParams() {
        if (list == null) return;
        // -1 sets every group bit that Pump.getPars tests.
        list.setAdapter(new ParamAdapter(heat == null ? null : heat.localPump.getPars(-1)));
    }

    @Override
    public void handleEvent(Object event, PumpHandleType typ) {
        if (typ == PumpHandleType.handleParam && list != null) list.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void reset() {
        setHeat(null);
    }

    @Override
    public String toString() {
        return "Параметры";
    }
}
