/*
 * Holds one sensor configured from an XML element. It keeps the latest reading as a scaled integer
 * raw value and converts it back with two multipliers. It tracks the minimum, the maximum and the
 * last change, and treats raw values in a configured list as "no sensor". It formats readings with
 * a configured number of decimals and a unit suffix.
 */
package dallerix.heatcontrol.heat;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class heatSensor
{
	//Список RAW значений, означающих отсутствие сенсора
	List<Integer> noSensors = new ArrayList<Integer>();
	//Значение RAW без связи по умолчанию
    private final static int noSensorValueRaw=-1024;
    //Значение без связи
    private final static int noSensorValue=-64;
    //Отрисовка графика сенсора
    private boolean showInGraph=true;
    //Отображение на экране при запуске
    private boolean showDefault=false;
    //Есть правила
    private boolean haveRules=false;
    //Отровисовка только при получении данных
    private boolean realTimeOnly=false;
    //Дополнительный множитель
    private double secondMulti=1;
    //Ось на графике
    private int AxisIndex=0; //0-первая, 1 - вторая
	boolean log=false;
	int index;
	int type;
    private int digits;
	public String Name;
    private String shortName;
	private String Qty;
	double multi;
    private String prefix;
    private String expression;
    private String applyIfTrue;
    private double minValue;
    private double maxValue;
    private int trend;


    public static final String noSensorString = "-.-";

	public String stringValue()
	{
        if(!present()) return noSensorString;
        // Builds the pattern from digits before formatting: with digits 2 it becomes "%.2f", so
        // 21.456 with Qty "C" prints as "21.46C".
        return String.format(String.format("%%.%df",digits),getValue())+Qty;
	}

    @Override
    public String toString() {
        return Name+":"+stringValue();
    }

    public double getValue()
    {
        // An absent sensor reads as 0.0, so callers should check present() to tell it apart from a
        // real zero.
        if(getState()!=sensorState.Normal) return 0.0;
        return rawValue*multi*secondMulti;
	}

	public void setValue(double value)
	{
        // The -64 sentinel is not counted in min/max. Since min and max start at -64, the first
        // real value replaces both.
        if (value!=noSensorValue)
        {
            if ((minValue>value)||(minValue==noSensorValue)) minValue=value;
            if ((maxValue<value)||(maxValue==noSensorValue)) maxValue=value;
            // Trend is the old raw minus the new raw, so it must be computed before rawValue is
            // overwritten. With multi 0.5, old raw 40 and value 21, the new raw is 42 and trend is
            // -2.
            trend=(int)(rawValue-value/multi/secondMulti);
        }
        // The int cast truncates toward zero: 21.3 / 0.5 = 42.6 is stored as 42.
        rawValue =(int)(value/multi/secondMulti);
	}
	
	int rawValue;

    public boolean present()
    {
        return getState()==sensorState.Normal;
    }

    heatSensor(Element s) {
		index= Integer.parseInt(s.getAttribute("Index"));
		type = Integer.parseInt(s.getAttribute("Type"));
		digits = s.getAttribute("Decimal").isEmpty()?2: Integer.parseInt(s.getAttribute("Decimal"));
		Name = s.getAttribute("Name");
        shortName = s.getAttribute("ShortName").isEmpty()?Name:s.getAttribute("ShortName");
        Qty = s.getAttribute("Qty") != null ? s.getAttribute("Qty") : "";
		// The parsed multiplier is narrowed to float, so it keeps only float precision.
		multi = !s.getAttribute("Multi").isEmpty() ? (float) Double.parseDouble(s.getAttribute("Multi")) : 1;
        log = !s.getAttribute("Log").isEmpty() && Boolean.parseBoolean(s.getAttribute("Log"));
		showInGraph=!s.getAttribute("ShowInGraph").isEmpty()&&Boolean.parseBoolean(s.getAttribute("ShowInGraph"));
		showDefault=!s.getAttribute("ShowDefault").isEmpty()&&Boolean.parseBoolean(s.getAttribute("ShowDefault"));
		haveRules=!s.getAttribute("HaveRules").isEmpty()&&Boolean.parseBoolean(s.getAttribute("HaveRules"));
        realTimeOnly = !s.getAttribute("RealTimeOnly").isEmpty() && Boolean.parseBoolean(s.getAttribute("RealTimeOnly"));
		prefix = s.getAttribute("Prefix") != null ? s.getAttribute("Prefix") : "";
        AxisIndex = s.getAttribute("Axis").isEmpty() ? 0 : Integer.parseInt(s.getAttribute("Axis"));
        expression = s.getAttribute("Formula") != null ? s.getAttribute("Formula") : "";
        applyIfTrue = s.getAttribute("ApplyIfTrue") != null ? s.getAttribute("ApplyIfTrue") : "";
        // A semicolon-separated list such as "-1024;-999" gives two entries, and empty pieces are
        // skipped. A null or empty attribute gives only the -1024 default.
        if (s.getAttribute("NoSensorValuesRaw") != null)
        {
            String noValues = s.getAttribute("NoSensorValuesRaw");
            if (!noValues.isEmpty())
            {
                String[] valuesStr = noValues.split(";");
                noSensors.clear();
                for (String raw:valuesStr)
                {
                    if (!raw.isEmpty())
                        noSensors.add(Integer.valueOf(raw));
                }
            }
            else
                noSensors.add(noSensorValueRaw);
        }
        else
            noSensors.add(noSensorValueRaw);
		minValue = noSensorValue;
		maxValue = noSensorValue;
        trend=0;
        // Starting at a no-sensor value makes the sensor read as absent until the first setValue.
        rawValue = noSensors.get(0);

	}

    private short flagMask()
    {
        return (short)rawValue;
    }

    public short Flag(int i)
    {
        // Reads bit i of the low 16 bits of rawValue. For raw 5, Flag(2) is 1 and Flag(1) is 0.
        return (short)((flagMask()>>i) & 1);
    }

    enum sensorState {
        Normal, //ok
        Absent, //нет сенсора
        Shorted, //замыкание
        ConsoleNoSensor //нет такого сенсора
    }

    private sensorState getState()
    {
        // Only Absent or Normal is returned here.
        if (noSensors.contains(rawValue))
            return sensorState.Absent;
        else
            return sensorState.Normal;

    }
}
