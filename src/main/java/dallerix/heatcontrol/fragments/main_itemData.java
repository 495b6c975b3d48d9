/*
 * One main-grid tile: sensor index, preset parameter index or -1, and icon resource.
 */
package dallerix.heatcontrol.fragments;

public class main_itemData
{
    public int Temp;
    public int Preset;
    int state;
    int icon;

}
