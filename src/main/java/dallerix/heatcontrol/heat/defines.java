/*
 * Shared constants for the heat-pump client: fallback connection settings, the preferences file
 * name, byte codes for the controller protocol, and bit masks for the output, input and error
 * words. Nested classes group related codes. The values are plain literals, so changing one
 * changes what every sender or decoder that uses it produces or expects.
 */
package dallerix.heatcontrol.heat;

public class defines
{
    public static final String defaultHost = "203.0.113.10";
    public static final String defaultLogin = "user@mail.example";
    public static final String defaultPassword = "0000";
    public static final int defaultPort = 4002;
    public static final int defaultPump = 201;
    /**
     * 0x80 is 128.
     */
    public static final short paramsBufferSize = 0x80;

    /**
     * Outlet state codes.
     */
    public static final byte outletStateOff = 0;
    public static final byte outletStateOn = 1;
    public static final byte outletStateInverse = 2;

    public static final String PREFS_NAME = "heatConPrefs";
    public static final int sensorOutValue = -64;
    public static final int temperatureRoomOffValue = 0;

    public static final int reconnectTickTimeout = 30;
    public static final int requestTickTimeout = 30;

    /**
     * Timer codes run 0 to 3; timerLastItem equals the number of codes before it.
     */
    public static final class TimerType
    {
        public static final byte timerCurrent = 0;
        public static final byte timerSecMin = 1;
        public static final byte timerHourDay = 2;
        public static final byte timerMonthYear = 3;
        public static final byte timerLastItem = 4;
    }
    public static final class OutputType
    {
        public static final byte outputBase = 0;
        public static final byte outputComp = 1;
        public static final byte outputPump = 2;
        public static final byte outputFlow = 3;
        public static final byte outputERV = 4;
    }
    /**
     * These fields are private, so no code outside their own nested class can read them.
     */
    public static class PressureType {
        private static final int pressureCompLow = 0;
        private static final int pressureCompHi = 1;
    }
    /**
     * The indexes are not in declaration order: tempOut0 is 2 and tempIn0 is 3, and the same swap
     * applies to the pair 5 and 6.
     */
    public static class TempType {
        private static final int tempOutdoor = 0;
        private static final int tempInside = 1;
        private static final int tempIn0 = 3;
        private static final int tempOut0 = 2;
        private static final int tempEvaporator = 4;
        private static final int tempOut1 = 6;
        private static final int tempIn1 = 5;
        private static final int tempBoiler = 7;
        private static final int tempCondenser = 8;
    }
    /**
     * Each code is a multiple of 16, so its low four bits are zero. dataError (80) falls between
     * dataOutput (64) and dataState (96), even though it is declared after them.
     */
    public static class dataType
    {
        public static final byte dataTemp = 0;
        public static final byte dataPressure = 16;
        public static final byte dataFlow = 32;
        public static final byte dataInput = 48;
        public static final byte dataOutput = 64;
        public static final byte dataState = 96;
        public static final byte dataError = 80;
        public static final byte dataTimer = 112;
    }


    public static class paramOrder {
        public static final byte None = 0;
        public static final byte Read = 1;
        public static final byte Write = 2;
    }

    /**
     * 0x80 is out of byte range, so the cast stores it as -128.
     */
    public static class fwOrder {
        public static final byte OrderWrite = 0x10;
        public static final byte OrderClear = (byte) 0x80;
        public static final byte AnswerChecked = 0;
        public static final byte AnswerWrited = 1;
        public static final byte AnswerFailed = 2;
    }

    /**
     * The same step values are repeated below as top-level shorts; keep the two sets equal when
     * editing either.
     */
    public static class updateStep {
        public static final byte updateNone =0;
        public static final byte updateExitBoot =1;
        public static final byte updateCheckCrc =2;
        public static final byte updateWriteFlash =3;
        public static final byte updateUnlockFlash =4;
        public static final byte updateEnterBoot =5;
    }

    /**
     * One bit per output, combined with OR into one word. For example, compressor on plus pump on
     * gives 0x0002 | 0x0008 = 0x000A. outputLastItemDef is the bit just above the last flag.
     */
    public static final int outputCompHi = 0x0001;
    public static final int outputCompOn = 0x0002;
    public static final int outputPumpHi = 0x0004;
    public static final int outputPumpOn = 0x0008;
    public static final int outputBlowHi =0x0010;
    public static final int outputBlowOn =0x0020;
    public static final int outputHeaterOn =0x0040;
    public static final int outputValveOn =0x0080;
    public static final int outputBoilerOn =0x0100;
    public static final int outputLastItemDef = 0x0200;

    /**
     * Input flags, one bit each, tested by masking an input word.
     */
    public static final int inputCompOk =0x0001;
    public static final int inputWaterFlow =0x0002;
    public static final int inputAirFlow =0x0004;
    public static final int inputLowWaterPres =0x0008;
    public static final int inputWaterLevelOk =0x0010;

    /**
     * Error flags, one bit each; several can be set in one word.
     */
    public static final int errorComp =0x0001;
    public static final int errorWaterFlow =0x0002;
    public static final int errorAirFlow =0x0004;
    public static final int errorWaterLowPres =0x0008;
    public static final int errorWaterOverFlow =0x0010;
    public static final int errorShortRun =0x0020;
    public static final int errorWater =0x0040;
    public static final int errorWaterTooCold =0x0080;


    /**
     * Short copies of the updateStep codes above, with the same values.
     */
    public static final short updateNone = 0;
    public static final short updateExitBoot = 1;
    public static final short updateCheckCrc = 2;
    public static final short updateWriteFlash = 3;
    public static final short updateUnlockFlash = 4;
    public static final short updateEnterBoot = 5;

    /**
     * Connection states are consecutive codes from 0x3C to 0x41, not starting at 0.
     */
    public static final class connectState
    {
        public final static byte stateNone = 0x3C;
        public final static byte stateConnecting = 0x3D;
        public final static byte stateConnected = 0x3E;
        public final static byte stateTimeout = 0x3F;
        public final static byte stateLoginFail = 0x40;
        public final static byte stateInitializing = 0x41;
    }


}
