/*
 * One controller parameter, built from the attributes of an XML element. It holds the raw integer
 * value, scales it by Multi for display and input, and clamps it to its min/max range. Its order
 * field marks whether the value still has to be read from or written to the controller. setValue
 * flags a write when the value changes and liveUpdate is on, and setValueFromRead clears a pending
 * read.
 */
package dallerix.heatcontrol.heat;

import org.w3c.dom.Element;

public class heatParam
{
    /**
     * Starts as read, so each new parameter is fetched once.
     */
    public Pump.paramOrder order = Pump.paramOrder.paramOrderRead;
    Integer value = 0;
    private float Multi = 1;
    private Integer digits = 0;
    public boolean changed = false;

    boolean liveUpdate = true;
    public int delayedCycles = 0;

    Integer Index;
    public String Name;
    public String Qty;
    Integer minValue;
    Integer maxValue;
    Boolean Signed;
    Boolean Visible;
    Boolean ReadOnly;
    Integer groupIndex;
    Integer defaultValue;
    Integer ignoreValue;
    Integer fwHi;
    Integer fwLo;
    String Info;

    @Override public String toString()
    {
        return Index.toString()+":"+Name+":"+getAlignedValue().toString();
    }

    public heatParam(Element Item)
    {
        // Index is required: an absent attribute gives an empty string, and parseInt throws on it.
        Index = Integer.parseInt(Item.getAttribute("Index"));
        Name = Item.getAttribute("Name");
        // DOM getAttribute returns an empty string, not null, for an absent attribute, so an
        // absent Qty or Info becomes "".
        Qty = (Item.getAttribute("Qty") != null) ? Item.getAttribute("Qty") : "";
        // A missing Multi gives 1: the raw value unscaled.
        Multi = Item.getAttribute("Multi").isEmpty() ? 1 : (float) Double.parseDouble(Item.getAttribute("Multi"));
        minValue = Item.getAttribute("MinValue").isEmpty() ? 0 : Integer.parseInt(Item.getAttribute("MinValue"));
        maxValue = Item.getAttribute("MaxValue").isEmpty() ? 255 : Integer.parseInt(Item.getAttribute("MaxValue"));
        Signed = Item.getAttribute("Signed").isEmpty() ? false : Boolean.parseBoolean(Item.getAttribute("Signed"));
        // Visible unless Hidden is present and parses as true.
        Visible = Item.getAttribute("Hidden").isEmpty()||(!Boolean.parseBoolean(Item.getAttribute("Hidden")));
        ReadOnly = Item.getAttribute("ReadOnly").isEmpty() ? false : Boolean.parseBoolean(Item.getAttribute("ReadOnly"));
        digits = Item.getAttribute("Decimal").isEmpty() ? 0 : Integer.parseInt(Item.getAttribute("Decimal"));
        // Parsed as hexadecimal, so "1A" gives 26; the default is 1.
        groupIndex = Item.getAttribute("GroupIndex").isEmpty() ? 1 : Integer.parseInt(Item.getAttribute("GroupIndex"), 16);
        defaultValue = Item.getAttribute("DefaultValue").isEmpty() ? 0 : Integer.parseInt(Item.getAttribute("DefaultValue"));
        ignoreValue = Item.getAttribute("IgnoreValue").isEmpty() ? 255 : Integer.parseInt(Item.getAttribute("IgnoreValue"));
        fwHi = Item.getAttribute("fwHi").isEmpty() ? 0 : Integer.parseInt(Item.getAttribute("fwHi"));
        fwLo = Item.getAttribute("fwLo").isEmpty() ? 0 : Integer.parseInt(Item.getAttribute("fwLo"));
        Info = (Item.getAttribute("Info") != null) ? Item.getAttribute("Info") : "";
    }

    public Integer getIndex() {  return Index; }
    public Integer getValue() {  return value;   }
    public Integer getMinValue() { return minValue; }
    public Integer getMaxValue() { return maxValue; }
    public String getQty() { return Qty; }
    public String getInfo() { return Info; }

    /**
     * Compares (hi, lo) as a pair. Firmware 2.5 against a requirement of 2.3 gives true; 1.9
     * against 2.0 gives false.
     */
    public boolean isActual(int _fwHi, int _fwLo)
    {
        if (_fwHi > fwHi) return true;
        if (_fwHi == fwHi) return (_fwLo >= fwLo);
        return false;
    }

    /**
     * Rounds to the nearest step: with Multi 0.1, 21.57 becomes 216 and 21.5 becomes 215.
     */
    public void setAlignedValue(double val){ setValue((int) Math.round(val/Multi)); }
    /**
     * digits sets the number of decimal places. For example, raw 215 with Multi 0.1 and one digit
     * formats as 21.5, using the default locale's separator.
     */
    public String getStringValue()
    {
        String fmt = "%."+digits.toString()+"f";
        String result = String.format(fmt,getAlignedValue());
        return result;
    }

    public Double getAlignedValue(){ return (double) (value * Multi); }
    /**
     * Rounded to a whole number: default 215 with Multi 0.1 gives 22.0. The ignore value below is
     * rounded the same way.
     */
    public double getDefaultAlignedValue(){ return (Math.round(defaultValue * Multi)); }
    public double IgnoreValue(){ return (Math.round(ignoreValue * Multi)); }

    /**
     * The write flag is set only when the value differs and liveUpdate is on. The comparison is
     * made before clamping, so with max 255, setting 300 stores 255.
     */
    public void setValue(Integer val)
    {
        if (!val.equals(this.value))
        {
            if (liveUpdate)
            {
                order = Pump.paramOrder.paramOrderWrite;
            }
        }
        this.value = val;
        if (this.value > this.maxValue) this.value = this.maxValue;
        if (this.value < this.minValue) this.value = this.minValue;
    }

    /**
     * No clamping and no write flag. A signed parameter keeps the byte's sign, so -1 stays -1; an
     * unsigned one goes through Pump.toUnsignedInt.
     */
    public void setValueFromRead(byte val)
    {
        if (Signed)
             this.value = (int) val;
        else
            this.value = Pump.toUnsignedInt(val);
        // Only a pending read is cleared; a pending write from the user stays queued.
        if (order == Pump.paramOrder.paramOrderRead)
            order = Pump.paramOrder.paramOrderNone;
    }

}
