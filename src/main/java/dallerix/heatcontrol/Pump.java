/*
 * Models a heating controller and the binary packet protocol used to talk to it. Outgoing requests
 * are built by Ask: each packet has an 0xA6 header byte, a command byte, its total length at index
 * 2 and an additive checksum in its last byte. Answer decodes replies that start with 0xFD and
 * updates the shared state: the parameter list, the raw data table, firmware and login details,
 * and the serial number. It then notifies evtDelegate. Parameter definitions load from an XML raw
 * resource at construction, and each paramParam's order field marks it as queued for read or
 * write; getNextParamTo turns those marks into contiguous pages.
 */
package dallerix.heatcontrol;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import dallerix.heatcontrol.iHeatListner.PumpHandleType;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Pump {
    /**
     * Listener that Answer notifies after it decodes a reply; while it is null, events are
     * dropped.
     */
    public iHeatListner evtDelegate;

    /**
     * Forwards only when a listener is set, so Answer can run before one is attached.
     */
    private void eventDelegate(Object sender, PumpHandleType handleType) {
        if(this.evtDelegate!=null) {
            this.evtDelegate.handleEvent(sender, handleType);
        }
    }

    /**
     * Largest number of parameters in one read or write page; getNextParamTo raises the read limit
     * to 128 for firmware 3.21 and later.
     */
    static final int paramsPageSize = 16;
    /**
     * Index of the byte that holds the total packet length, which counts the header, command,
     * length and checksum bytes too.
     */
    static final int packetSizePosition = 2;
    /**
     * Marker for a missing sensor: heatEvent arrays start at -64.0, and calcPower writes this
     * value when any of its inputs is missing.
     */
    static final int noSensorValue = -64;
    static final String noSensorString = "-.-";
    static final int wrongLoginReconnectTimeout = 1000;
    static String deviceType = "a";
    String pumpHost;
    int pumpPort;
    int pumpInterval;

    /**
     * The value is truncated to int before it is compared with the marker, so anything from
     * -64.999 to -64.0 prints as the placeholder. Other values are formatted with the requested
     * decimals, e.g. 21.4375 with 1 digit gives "21.4".
     */
    public static String getSensorValue(double Sensor,int digits){
        int Sval = (int)Sensor;
        if (Sval==noSensorValue) {return noSensorString;}
        else
        return String.format("%2."+ String.valueOf(digits)+"f",Sensor);
    }

    /**
     * Filled in XML order; getNextParamTo measures runs by the Index difference between neighbours
     * in this list, so pages are only contiguous when the list follows Index order.
     */
    public  List<paramParam> pars;
    public String secureID;
    /**
     * Raw words from read-info replies, stored by their one-byte index, so 256 slots cover every
     * index a packet can carry.
     */
    short[] DataValue;
    /**
     * Answer sets this when a reply's command equals requestedCommand, and version replies set it
     * unconditionally.
     */
    public boolean readyToRequest;
    public boolean rtcIsStoped;
    public Date requestTimeout;
    /**
     * Command byte of the last 0xFD reply that was parsed; unknown bytes map to commandNone.
     */
    public commandType inCmd;
    public commandType requestedCommand;
    public heatFirmware firmware;
    public heatEvent currentEvent;
    public loginData login;
    public String serialNo;
    boolean bootMode;
    boolean fullPump;

    Context context;

    /**
     * The fields are set before InitParams runs, because InitParams reads the resources through
     * context.
     */
    public Pump(Context _context,String host,int port,int interv){
        pars=new ArrayList<paramParam>();
        DataValue=new short[256];
        readyToRequest=true;
        rtcIsStoped=false;
        requestTimeout=new Date();
        inCmd=commandType.commandNone;
        requestedCommand=commandType.commandNone;
        firmware=new heatFirmware();
        currentEvent=new heatEvent();
        login = new loginData();
        bootMode=false; fullPump=false;
        NeedToPostParams=false;
        toBootMode=commandType.commandNone;
        serialNo=null;
        rtcToUpdate=false;
        this.context=_context;
        this.pumpHost=host; this.pumpPort=port;
        this.pumpInterval=interv;
        InitParams();
    }

    /**
     * Linear scan that returns the first parameter with that Index, or null; it behaves the same
     * as getParamWithIndex.
     */
    public paramParam getParamByIndex(int i){
        for (paramParam p : this.pars) if (p.Index == i) return p;
        return null;
    }
    /**
     * Marks every parameter at once; passing paramOrderRead, for example, queues the whole table
     * to be read again.
     */
    public void setParamsOrder(paramOrder ord){
        for (paramParam p : this.pars) p.order = ord;
    }
    /**
     * Only the first parameter with a matching Index is changed; an unknown index does nothing.
     */
    void setParamOrderWithIndex(int Index, paramOrder ord){
        for (paramParam p : this.pars) {
            if (p.Index == Index) {
                p.order = ord;
                break;
            }
        }
    }
    /**
     * The signed byte widens to a short, and setValueFromRead masks it for unsigned parameters:
     * 0xF0 gives 240 when unsigned and -16 when Signed. An unknown index is ignored.
     */
    void setParamWithIndex(int Index, byte Val){
        paramParam p=getParamWithIndex(Index);
        if (p!=null) p.setValueFromRead((short)Val);
    }

    public paramParam getParamWithIndex(int Index){
        paramParam retParam=null;
        for (paramParam p : this.pars) {
            if (p.Index == Index) {
                retParam=p;
                break;
            }
        }
        return retParam;
    }
    /**
     * Cleared by Ask when it builds a write-clock packet.
     */
    public boolean rtcToUpdate;
    /**
     * Set by storeParamsToEEPROM and cleared by Ask when it builds the EEPROM write packet.
     */
    boolean NeedToPostParams;
    public void storeParamsToEEPROM(){NeedToPostParams=true;}
    /**
     * Holds the enter or exit boot command chosen by setBootMode.
     */
    commandType toBootMode;
    /**
     * Finds the first run of parameters whose order equals ord. The run is cut at an Index gap, at
     * the first parameter with another order, or when it reaches the page size. The start goes
     * into readLength[0] and the count into readLength[1], so the array needs two slots. Example:
     * indexes 10, 11 and 12 marked read, then 13 marked none, give {10, 3}. When nothing matches,
     * the method stores {-1, 1} and returns -1. The start is stored as a byte, so index 200 comes
     * back as -56 and must be masked with 0xff.
     */
    public byte getNextParamTo(byte[] readLength, paramOrder ord){
        int begin = -1, end = -1, lnt = 0;
        int readPageSize = paramsPageSize;
        // Version 3.21 or newer, or any major version above 3, may read up to 128 parameters per
        // page; write pages stay at 16.
        if (this.firmware.pumpVerHi > 3 || (this.firmware.pumpVerHi == 3 && this.firmware.pumpVerLo >= 21))
            if (ord == paramOrder.paramOrderRead) readPageSize = 128;
        for (paramParam p : pars)
            if (p.order == ord) {
                if (begin == -1) {
                    begin= p.Index;
                    end = p.Index;
                } else if ((end - begin) >= readPageSize-1) {
                    break;
                } else {
                    // A duplicate Index (difference 0) neither ends the run nor extends it.
                    if ((p.Index - end) > 1) break;
                    if ((p.Index - end) == 1) end = p.Index;
                }
            } else if (begin != -1) break;
        // The loop already stops at the page size, so this clamp only guards the stored count.
        if ((end - begin + 1) > readPageSize)
            lnt = readPageSize;
        else
            lnt = end - begin + 1;
        readLength[1]=(byte)lnt; readLength[0]=(byte)begin;
        return (begin!=-1 ? (byte) begin : -1);
    }

    /**
     * Only records the wanted switch as a command in toBootMode; no packet is built here.
     */
    public void setBootMode(Boolean _bootMode){
        this.bootMode=_bootMode;
        if (this.bootMode)
            toBootMode = commandType.commandEnterBootModeType;
        else
            toBootMode = commandType.commandExitBootModeType;
    }

    /**
     * Sums every byte except the last, which is the checksum slot, and wraps modulo 256. For
     * {A6,02,04,xx} the sum is 0xAC. The same routine stamps outgoing packets and is compared with
     * incoming ones.
     */
    public static byte checkSum(byte[] bf){
        byte cSum=0;
        for (int i=0;i<bf.length-1;i++) cSum+=bf[i];
        return cSum;
    }

    /**
     * Each bit is prepended, so bit 0 ends up rightmost and the result is always 16 characters: 5
     * gives "0000000000000101".
     */
    public static String binaryFromWord(short word){
        String re="";
        short m=0;
        for (int i=0;i<16;i++) {
            m=(short)((1<<i) & word);
            if (m!=0) re="1"+re;
            else re="0"+re;
        }
        return re;
    }

    /**
     * Parses the param raw resource with DOM and builds one paramParam per param element found at
     * any depth. Any exception is swallowed, so after a bad element the list keeps only the
     * entries added before it.
     */
    void InitParams(){
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(context.getResources().openRawResource(R.raw.param));
            NodeList nl = doc.getDocumentElement().getElementsByTagName("param");
            this.pars.clear();
            int nbrOfElements = nl.getLength();
            for (int i=0 ; i < nbrOfElements ; i++) {
                Element e = (Element) nl.item(i);
                paramParam p = new paramParam(e);
                this.pars.add(p);
            }

        } catch (Exception e) {
        }

    }

    /**
     * Picks the packet builder for a command. For read params, param must be {start, count}. For
     * the boot version request, param[0]==1 selects the unlock form. Writing the clock uses the
     * current time and clears rtcToUpdate; the EEPROM write clears NeedToPostParams. Commands
     * without a builder, including commandNone and the enter and exit boot commands, return null.
     * This method does not set requestedCommand.
     */
    public byte[] Ask(commandType Question,byte[] param)            {
        {
            byte[] bs;
            switch (Question){
                case commandReadInfoType:
                    bs =commandReadInfo();break;
                case commandWriteOutletType:
                    bs =commandOutlets(param);break;
                case commandReadParamsType:
                    bs =commandReadParams(param[0], param[1]);break;
                case commandWriteRtcType:
                    rtcToUpdate=false;
                    bs =commandWriteRct(new Date());break;
                case commandReadRtcType:
                    bs =commandReadRtc();break;
                case commandWriteParamsType:
                    bs =commandWriteParams(param);break;
                case commandReqVersionBootType:
                    bs =commandReqVerBoot(param[0]==1);break;
                case commandReqVersionStdType:
                    bs =commandReqVerStd();break;
                case commandFirmwareIntegrityType:
                    bs =commandFirmwareIntegrity();break;
                case commandWriteFlashType:
                    bs =commandWriteFlash(param);break;
                case commandWriteEEPROMType:
                    NeedToPostParams=false;
                    bs = commandWriteEEPROM();break;
                case commandLoginType:
                    bs = commandSendLogin();break;
                case commandReadLogType:
                    bs = commandReadLog(param);break;
                default:
                    bs=null;
            }
            return bs;
        }
    }

    /**
     * Null or empty input is ignored. Only 0xFD packets are decoded, and only when the length byte
     * is at least 4 and fits inside the buffer. The readiness check at the end still runs for
     * other packets, but then inCmd holds the command of the previous reply.
     */
    public void Answer(byte[] Data)
    {
        if (Data ==null || Data.length==0) return;

        if ((Data[0])==(byte)0xFD) {
            if (Data.length <= packetSizePosition) return;
            int packLen=Data[packetSizePosition]&0xff;
            if (packLen < 4 || packLen > Data.length) return;
            inCmd = commandType.GetValue(Data[1]);
            // the checksum is compared, but a mismatch does not reject the packet
            if (Data[packLen-1]==checkSum(Data)) {}
            Log.d("HEATCON",new Date().toLocaleString()+" got:"+inCmd);
            switch (inCmd) {
                case commandLoginType: {
                    if (Data.length < 5) break;
                    // Byte 3 is the login result, and an unknown code becomes hcsNone. The
                    // permission text runs from byte 4 to just before the checksum.
                    login.state = hcsState.GetValue(Data[3]);
                    login.getPermission(Data);
                    this.eventDelegate(this, PumpHandleType.handleState);
                    Log.d("HEATCON", String.format("rcv Login: %s", login.state));
                    break;
                }
                case commandReadParamsType: {
                    if (Data.length < 5) break;
                    // Byte 3 is the first index, byte 4 is the count, and values start at byte 5.
                    // Shift 16 with count 3 fills indexes 16 to 18 from Data[5] to Data[7]. The
                    // loop also stops at the buffer end, so a short reply updates only the values
                    // it contains.
                    int lShift = Data[3] & 0xff;
                    int lLength = Data[4] & 0xff;
                    for (int i = lShift; i < lShift + lLength && 5 + i - lShift < Data.length; i++) setParamWithIndex(i, Data[5 + i - lShift]);
                    this.eventDelegate(this, PumpHandleType.handleParam);
                    break;
                }
                case commandReadInfoType: {
                    // Raw words go into DataValue first, then the event is rebuilt from the whole
                    // table, so it also keeps slots this reply did not carry.
                    DecodeData(Data);
                    currentEvent.getFromRaw(DataValue);
                    this.eventDelegate(this, PumpHandleType.handleEvent);
                    break;
                }
                case commandWriteFlashType: {
                    if (Data.length < 6) break;
                    // The sector number is little-endian in bytes 3 and 4, and byte 4 is signed. A
                    // high byte of 0x80 or more makes the number negative; 0x05,0x01 gives 261,
                    // which is at least 224. Both cases are dropped by the range check.
                    firmware.currentSector = (Data[3] & 0xff) + Data[4] * 256;
                    byte sectorOrder = Data[5];
                    if (firmware.currentSector < 0 || firmware.currentSector >= firmware.sectorOrder.length) break;
                    // The status byte maps to fwOrder: 0 gives AnswerChecked, and an unknown value
                    // gives OrderNone.
                    firmware.setSectorOrder(firmware.currentSector, fwOrder.GetValue(sectorOrder));
                    this.eventDelegate(this, PumpHandleType.handleState);
                    break;
                }
                case commandFirmwareIntegrityType: {
                    // The pump's firmware counts as intact only when byte 3 equals 1; the pending
                    // integrity check is cleared either way.
                    firmware.pumpIntegrity = Data[3] == 1;
                    firmware.checkIntegrity = false;
                    break;
                }
                case commandWriteEEPROMType:
                    break;
                case commandWriteOutletType:
                    break;
                case commandWriteParamsType: {
                    if (Data.length < 5) break;
                    // A count of 1 with a value byte is treated as an echo of a single parameter,
                    // and its value is stored as if it had been read.
                    if (Data[4] == 1 && Data.length > 5) {
                        setParamWithIndex(Data[3] & 0xff, Data[5]);
                        this.eventDelegate(this, PumpHandleType.handleParam);
                    }
                    // When no write was requested, a multi-parameter range is queued for reading
                    // again. When a write was requested, the range is marked done and listeners
                    // are told.
                    if (requestedCommand != commandType.commandWriteParamsType) {
                        if (Data[4] != 1) {
                            for (
                                    int i = Data[3] & 0xff;
                                    i < (Data[3] & 0xff) + (Data[4] & 0xff);
                                    i++) setParamOrderWithIndex(i, paramOrder.paramOrderRead);
                        }
                    } else {
                        int lShift = Data[3] & 0xff;
                        int lLength = Data[4] & 0xff;
                        for (int i = lShift; i < lShift + lLength; i++) setParamOrderWithIndex(i, paramOrder.paramOrderNone);
                        this.eventDelegate(this, PumpHandleType.handleParam);
                    }
                    break;
                }
                case commandReqVersionBootType: {
                    if (Data.length < 7) break;
                    firmware.pumpVerLo = Data[3];
                    firmware.pumpVerHi = Data[4];
                    // The serial is byte 5 plus the low 7 bits of byte 6 times 256, and the top
                    // bit of byte 6 flags a full unit. 0x39,0x81 gives 57+256=313, shown as "313
                    // F".
                    serialNo = String.valueOf((Data[5] & 0xff) + (Data[6] & 0x7f) * 256);
                    fullPump = (Data[6] & 0x80) == 128;
                    if (fullPump) serialNo = serialNo + " F";
                    // A boot version reply means the unit is in boot mode; the standard reply
                    // below clears that flag.
                    bootMode = true;
                    readyToRequest = true;
                    this.eventDelegate(this, PumpHandleType.handleState);
                    break;
                }
                case commandReqVersionStdType: {
                    if (Data.length < 7) break;
                    firmware.pumpVerLo = Data[3];
                    firmware.pumpVerHi = Data[4];
                    serialNo = String.valueOf((Data[5] & 0xff) + (Data[6] & 0x7f) * 256);
                    bootMode = false;
                    fullPump = (Data[6] & 0x80) == 128;
                    if (fullPump) serialNo = serialNo + " F";
                    readyToRequest = true;
                    this.eventDelegate(this, PumpHandleType.handleState);
                    break;
                }
                case commandReadLogType: {
                    heatEvent x = new heatEvent();
                    x.getFromLog(Data);
                    this.eventDelegate(this, PumpHandleType.handleState);
                    break;
                }
                case commandReadRtcType: {
                    if (Data.length < 10) break;
                    // Bit 7 of the seconds byte is the stopped flag. Each field is BCD, e.g.
                    // minutes 0x59 gives 5*10+9=59. The seconds and hours masks drop flag bits,
                    // and byte 6 is skipped.
                    this.rtcIsStoped = (Data[3] & 0x80) == 128;
                    int seconds = ((Data[3] & 0x70) >> 4) * 10 + (Data[3] & 0x0f);
                    int minutes = (Data[4] >> 4) * 10 + (Data[4] & 0x0f);
                    int hours = ((Data[5] & 0x30) >> 4) * 10 + (Data[5] & 0x0f);
                    int day = ((Data[7]) >> 4) * 10 + (Data[7] & 0x0f);
                    int month = ((Data[8]) >> 4) * 10 + (Data[8] & 0x0f);
                    int year = ((Data[9] & 0x30) >> 4) * 10 + (Data[9] & 0x0f) + 2000;
                    this.eventDelegate(this, PumpHandleType.handleState);
                    break;
                }
                default:
                    break;
            }
        }
        // The next request is allowed only when this reply answers the command that was requested.
        if (this.requestedCommand == inCmd) this.readyToRequest = true;
    }

    /**
     * The payload is read as triplets of (index, low, high) from byte 3 up to the checksum.
     * 0x00,0x50,0x01 stores 0x0150=336 in slot 0, which heatEvent scales to 21.0. The loop also
     * stops when a triplet would run past the buffer.
     */
    void DecodeData(byte[] Data){
        int lb, hb, index;
        short dataSize=(short)(Data[2]&0xff);
        for (short i=3; i< dataSize-1 && i+2 < Data.length; i+=3){
            lb=Data[i+1]&0xff;
            hb=Data[i+2]&0xff;
            index=Data[i]&0xff;
            DataValue[index]=(short) ((hb*256+lb));
        }
    }

    /**
     * The literal's length byte and 0xFF placeholder are overwritten by the next two lines, so the
     * literal only fixes the array size, here 4.
     */
    byte[] commandReadInfo(){
        byte[] buffOut={(byte)0xA6,commandType.commandReadInfoType.getByte(),4,(byte)0xFF};
        buffOut[packetSizePosition]=(byte)buffOut.length;
        buffOut[buffOut.length-1]=checkSum(buffOut);
        return buffOut;
    }

    /**
     * Six bytes: header, command, length, first index, count and checksum.
     */
    byte[] commandReadParams(byte readFrom, byte readLength){
        byte[] buffOut={(byte)0xA6,commandType.commandReadParamsType.getByte(),6,readFrom,readLength,0};
        buffOut[packetSizePosition]=(byte)buffOut.length;
        buffOut[buffOut.length-1]=checkSum(buffOut);
        return buffOut;
    }

    /**
     * Five bytes with one fixed data byte before the checksum.
     */
    byte[] commandWriteEEPROM(){
        byte[] buffOut={(byte)0xA6,commandType.commandWriteEEPROMType.getByte(),5,21,(byte)0xFF};
        buffOut[packetSizePosition]=(byte)buffOut.length;
        buffOut[buffOut.length-1]=checkSum(buffOut);
        return buffOut;
    }

    /**
     * page is {start, count}, and the packet is count+6 bytes with the low byte of each
     * parameter's value from start onward; {10,3} gives a 9-byte packet. Every index in the range
     * must exist and have a non-null Value, otherwise a NullPointerException is thrown. The count
     * is a signed byte, so it must stay at or below 127.
     */
    byte[] commandWriteParams(byte[] page){
        byte[] bufOut=new byte[page[1]+6];
        bufOut[0]=(byte)0xA6;
        bufOut[1]=commandType.commandWriteParamsType.getByte();
        bufOut[packetSizePosition]=(byte)bufOut.length;
        bufOut[3]=page[0];
        bufOut[4]=page[1];
        for (int p=0;p<page[1];p++) bufOut[p+5]=getParamByIndex(page[0]+p).Value.byteValue();
        bufOut[bufOut.length-1]=checkSum(bufOut);
        return bufOut;
    }

    /**
     * Four-byte request with no payload, like the read-info packet.
     */
    byte[] commandReadRtc(){
        byte[] buffOut={(byte)0xA6,commandType.commandReadRtcType.getByte(),4,(byte)0xFF};
        buffOut[packetSizePosition]=(byte)buffOut.length;
        buffOut[buffOut.length-1]=checkSum(buffOut);
        return buffOut;
    }

    /**
     * Four-byte request with no payload.
     */
    byte[] commandReqVerStd(){
        byte[] buffOut={(byte)0xA6,commandType.commandReqVersionStdType.getByte(),4,(byte)0xFF};
        buffOut[packetSizePosition]=(byte)buffOut.length;
        buffOut[buffOut.length-1]=checkSum(buffOut);
        return buffOut;
    }

    // clock fields are sent as BCD: seconds, minutes, hours, weekday, day, month, year
    byte[] commandWriteRct(Date rtc){
        // The calendar uses the device's default time zone, so the clock is set to local wall
        // time.
        Calendar cal=GregorianCalendar.getInstance();
        cal.setTime(rtc);
        // The values 0 to 6 only reserve slots; each is overwritten below, and the last one is
        // replaced by the checksum.
        byte[] buffOut={(byte)0xA6,commandType.commandWriteRtcType.getByte(),11,0,1,2,3,4,5,6,8};
        // Two decimal digits go into one byte: 37 becomes 3*16+7 = 0x37.
        buffOut[3]=(byte)(cal.get(Calendar.SECOND)/10*16+cal.get(Calendar.SECOND)%10);
        // Clears bit 7, which Answer reads back as the stopped flag.
        buffOut[3]&=0x7f;
        buffOut[4]=(byte)(cal.get(Calendar.MINUTE)/10*16+cal.get(Calendar.MINUTE)%10);
        buffOut[5]=(byte)(cal.get(Calendar.HOUR_OF_DAY)/10*16+cal.get(Calendar.HOUR_OF_DAY)%10);
        // Calendar counts weekdays 1 to 7 from Sunday, so one digit is enough.
        buffOut[6]=(byte)(cal.get(Calendar.DAY_OF_WEEK)%10);
        buffOut[7]=(byte)(cal.get(Calendar.DAY_OF_MONTH)/10*16+cal.get(Calendar.DAY_OF_MONTH)%10);
        // Calendar months start at 0, so one is added before encoding.
        int month=cal.get(Calendar.MONTH)+1;
        buffOut[8]=(byte)(month/10*16+month%10);
        // Only the two digits after 2000 are sent, matching the +2000 applied when clock replies
        // are decoded.
        buffOut[9]=(byte)((cal.get(Calendar.YEAR)-2000)/10*16+(cal.get(Calendar.YEAR)-2000)%10);
        buffOut[packetSizePosition]=(byte)buffOut.length;
        buffOut[buffOut.length-1]=checkSum(buffOut);
        return buffOut;
    }

    /**
     * The unlock form carries two fixed bytes and is 6 bytes long; the plain form is 4 bytes. The
     * length byte in both literals is overwritten with the real size.
     */
    byte[] commandReqVerBoot(boolean withUnlock){
        byte[] buffOut;
        if (withUnlock) {
            buffOut=new byte[]{(byte)0xA6,commandType.commandReqVersionBootType.getByte(),4,(byte)0xB2,0x19,0};
            buffOut[packetSizePosition]=(byte)buffOut.length;
            buffOut[buffOut.length-1]=checkSum(buffOut);
        } else {
            buffOut=new byte[]{(byte)0xA6,commandType.commandReqVersionBootType.getByte(),4,0};
            buffOut[packetSizePosition]=(byte)buffOut.length;
            buffOut[buffOut.length-1]=checkSum(buffOut);
        }
        return buffOut;
    }

    /**
     * The packet is 134 bytes: the sector number goes low byte then high byte in bytes 3 and 4,
     * matching how Answer decodes sector replies. The length 134 does not fit a signed byte and is
     * stored as -122, so readers mask it with 0xff.
     */
    byte[] commandWriteFlash(byte[] sector){
        byte[] buffOut=new byte[134];
        buffOut[0]=(byte)0xA6;
        buffOut[1]=commandType.commandWriteFlashType.getByte();
        buffOut[3]=sector[0];
        buffOut[4]=sector[1];
        buffOut[packetSizePosition]=(byte)buffOut.length;
        buffOut[buffOut.length-1]=checkSum(buffOut);
        return buffOut;
    }

    /**
     * Passes page[0] and page[1] through unchanged; page needs at least two bytes.
     */
    byte[] commandOutlets(byte[] page){
        byte[] buffOut={(byte)0xA6,commandType.commandWriteOutletType.getByte(),6,page[0],page[1],0};
        buffOut[packetSizePosition]=(byte)buffOut.length;
        buffOut[buffOut.length-1]=checkSum(buffOut);
        return buffOut;
    }

    /**
     * Carries the same two fixed bytes as the unlock form of the boot version request.
     */
    byte[] commandFirmwareIntegrity(){
        byte[] buffOut={(byte)0xA6,commandType.commandFirmwareIntegrityType.getByte(),4,(byte)0xB2,0x19,0};
        buffOut[packetSizePosition]=(byte)buffOut.length;
        buffOut[buffOut.length-1]=checkSum(buffOut);
        return buffOut;
    }

    /**
     * Sends ASCII text login*password#NNNNN followed by deviceType and secureID. If secureID is
     * unset, string concatenation appends "null". The text starts at byte 3, and the length byte
     * is the text length plus 4.
     */
    byte[] commandSendLogin(){
        String outlog=login.login+"*"+login.password+"#"+login.getPumpNumber()+deviceType+secureID;
        byte[] ox=new byte[outlog.length()+4];
        ox[0]=(byte)0xA6;
        ox[1]=commandType.commandLoginType.getByte();
        ox[packetSizePosition]=(byte)(outlog.length()+4);
        System.arraycopy(outlog.getBytes(Charset.forName("US-ASCII")),0,ox,3,outlog.length());
        ox[ox.length-1]=checkSum(ox);
        return ox;
    }

    /**
     * page supplies three bytes, copied into bytes 3 to 5.
     */
    byte[] commandReadLog(byte[] page){
        byte[] buffOut={(byte)0xA6,commandType.commandReadLogType.getByte(),7,page[0],page[1],page[2],0};
        buffOut[packetSizePosition]=(byte)buffOut.length;
        buffOut[buffOut.length-1]=checkSum(buffOut);
        return buffOut;
    }

    /**
     * Wire command codes. GetValue returns the first constant whose value equals the given int, or
     * commandNone, so callers get a constant instead of null.
     */
    public enum commandType {
        commandNone(0),
        commandReadInfoType(0x02),
        commandReadParamsType(0x03),
        commandWriteParamsType(0x04),
        commandReadRtcType(0x05),
        commandWriteRtcType(0x06),
        commandWriteEEPROMType(0x07),
        commandReadLogType(0x08),
        commandWriteOutletType(0x0a),
        commandReqVersionBootType(0x22),
        commandFirmwareIntegrityType(0x27),
        commandEnterBootModeType(0x31),
        commandReqVersionStdType(0x33),
        commandWriteFlashType(0x53),
        commandLoginType(0x77),
        commandExitBootModeType(0xee);

        private final int value;
        private commandType(int value){ this.value = value; }
        public int getValue(){ return value; }
        public byte getByte(){ return (byte)value; }
        public boolean IsEmpty() {return this.equals(commandNone);}
        public boolean Compare(int i){return this.value==i;}
        public static commandType GetValue(int _id){
            for (commandType A : commandType.values()) if (A.Compare(_id)) return A;
            return commandNone;
        }
    }

    /**
     * Login result codes read from byte 3 of a login reply; an unknown code maps to hcsNone.
     */
    public enum hcsState
    {
        hcsNone(-1), hscLoginOk(0), hcsLoginFail(1), hcsPumpOffline(2),
        hcsOther(3),hcsLoginBlocked(4), hcsLimitExceed(5), hcsWrongPermission(6);

        private final int value;


        private hcsState(int value){ this.value = value; }

        public int getValue(){ return value; }

        public boolean IsEmpty() {return this.equals(hcsNone);}
        public boolean Compare(int i){return this.value==i;}

        public static hcsState GetValue(int _id)
        {
            for (hcsState A : hcsState.values())
                if (A.Compare(_id)) return A;
            return hcsNone;
        }
    }

    /**
     * Status of each firmware sector, both queued actions and pump answers. GetValue maps an
     * unknown code to OrderNone, and IsEmpty is true only for AnswerChecked.
     */
    public enum fwOrder
    {   AnswerChecked(0), AnswerWrited(0x01),AnswerFailed(0x02),OrderWrite(0x10), OrderClear(0x80), OrderNone(0x90);

        private final int value;
        private fwOrder(int value){ this.value = value; }
        public int getValue(){ return value; }
        public boolean IsEmpty() {return this.equals(AnswerChecked);}
        public boolean Compare(int i){return this.value==i;}
        public static fwOrder GetValue(int _id)
        {
            for (fwOrder A : fwOrder.values())
                if (A.Compare(_id)) return A;
            return OrderNone;
        }
    }

    public enum updateStep
    {
        updateNone, updateExitBoot,  updateCheckCrc,  updateWriteFlash,updateUnlockFlash,updateEnterBoot
    }
    /**
     * Base offsets into DataValue, each block 16 slots wide. csvString uses the same values as the
     * high nibble of its mask bytes.
     */
    public enum dataType
    {
        dataTemp(0x00),dataPressure(0x10),dataFlow(0x20),dataInput(0x30),dataOutput(0x40),dataError(0x50),dataState(0x60),dataTimer(0x70);
        private final int value;
        private dataType(int value){ this.value = value; }
        public int getValue(){ return value; }
    }

    /**
     * Each constant is a distinct single bit, so several can be combined and tested in one int.
     */
    public enum Warnings{
        reqT1(0x01) ,
        reqT7(0x02) ,
        warT2(0x04) ,
        warT5(0x08) ,
        warPl(0x10) ,
        warPh(0x20) ,
        warT6(0x40) ,
        warEn(0x200) ,
        warLg(0x400) ,
        warT8(0x800) ;
        private final int value;
        private Warnings(int value){ this.value = value; }
        public int getValue(){ return value; }

    }

    /**
     * Pending action for a parameter: waiting to be read, waiting to be written, or nothing.
     */
    public enum paramOrder
    {
        paramOrderNone, paramOrderRead, paramOrderWrite
    }

    /**
     * Snapshot of sensor values, states and the controller clock, decoded from the raw DataValue
     * table.
     */
    public class heatEvent
    {
        public long Timer;
        public String TimerString;
        public Date time,localTime;

        /**
         * getStateString indexes this 12-entry table with State[0]. Until getFromRaw stores a code
         * from 0 to 11, the initial -1 throws ArrayIndexOutOfBoundsException.
         */
        private String[] stateString = { //state of main automation algoritm
        	"Завершение работы",//0
            "Ожидание","Работа","...",//1,2,3
        	"Ошибка,1","Ошибка,2", "Ошибка,3","Ошибка,4",//4,5,6,7
            "Выключен","Старт","Аварийная остановка",//8,9,a
            "Начало работы"};//b

        /**
         * 48 scale factors for the temperature, pressure and flow blocks; 0.0625 is 1/16, so raw
         * 400 gives 25.0.
         */
        double[] DataMult={0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625,
                0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625,
                0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625, 0.0625  };
        /**
         * Every slot starts at the no-sensor marker, so readings not yet received print as the
         * placeholder.
         */
        public Double[] Temp={-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0};
        public double[] Pressure={-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0};
        public double[] Flow={-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0,-64.0};
        public int[] Input=new int[16];
        public int[] Output=new int[16];
        public int[] Error=new int[16];
        public int[] State={-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
        /**
         * Four slots; calcPower fills only the first two.
         */
        public double[] Power={-64.0,-64.0,-64.0,-64.0};
        public String getStateString() {return stateString[State[0]];}
        public String getTimerString(){ return intToTimeString(Timer);}
        // 1.16305... = 4.187 / 3.6
        void calcPower(){
            // A slot at or below -64 counts as missing. The first circuit uses T3 minus T2 with
            // flow 0; flow 0.5 with a difference of 5 gives 0.5*1.16306*5 = 2.908.
            if (Temp[3]>noSensorValue && Temp[2]>noSensorValue && Flow[0]>noSensorValue) {
                    double dt32 = Temp[3] - Temp[2];
                    Power[0] = Flow[0] * 1.1630555555555555 * dt32;
            } else Power[0]=noSensorValue;

            // The second circuit uses T6 minus T5 with flow 1.
            if (Temp[5]>noSensorValue && Temp[6]>noSensorValue && Flow[1]>noSensorValue) {
                    double dt65 = Temp[6] - Temp[5];
                    Power[1] = Flow[1] * 1.1630555555555555 * dt65;
                }else Power[1]=noSensorValue;
        }

        /**
         * Formats seconds as days.HH:MM:SS: 90061 gives 1 day, remainder 3661, so "1.01:01:01".
         */
        String intToTimeString(long sec){
            long days=sec/86400;
            long hours=(sec%86400)/3600;
            long minutes=(sec%3600)/60;
            long seconds=sec%60;
            return String.format("%d.%02d:%02d:%02d",days,hours,minutes,seconds);
        }
        public heatEvent(){}
        public void getFromLog(byte[] Data){
        }

        /**
         * Reads 16 entries from each data block of the table. The readings must be refreshed
         * before calcPower runs at the end, because power is derived from them.
         */
        public void getFromRaw(short[] Data){
            this.localTime=new Date();
            for (int i = 0; i < 16; i++){
                Temp[i]=    Data[dataType.dataTemp.getValue()+i]*DataMult[dataType.dataTemp.getValue()+i];
                Pressure[i]=Data[dataType.dataPressure.getValue()+i]*DataMult[dataType.dataPressure.getValue()+i];
                Flow[i]=    Data[dataType.dataFlow.getValue()+i]*DataMult[dataType.dataFlow.getValue()+i];
                Input[i]=   Data[dataType.dataInput.getValue()+i];
                Output[i]=  Data[dataType.dataOutput.getValue()+i];
                Error[i]=   Data[dataType.dataError.getValue()+i];
                State[i]=   Data[dataType.dataState.getValue()+i];
            }

            int dx=dataType.dataTimer.getValue();

            // Adding the low byte to the high byte gives the word as unsigned 16 bits, so a raw -1
            // becomes 65535.
            Timer=(Data[dx]&0xff)+(Data[dx]&0xff00);
            dx=dataType.dataTimer.getValue()+1;
            // Each clock word packs two BCD bytes, with the low byte holding the first field;
            // seconds mask 0x70 to skip bit 7, so a low byte of 0x45 gives 45 seconds.
            int B1=(Data[dx]&0xff),timePart1=(B1&0x0f)+((B1&0x70)>>4)*10;
            int B2=(Data[dx]/255),timePart2=(B2&0x0f)+(B2>>4)*10;
            int dSec=timePart1,dMin=timePart2;

            dx=dataType.dataTimer.getValue()+2;
            B1=(Data[dx]&0xff);timePart1=(B1&0x0f)+(B1>>4)*10;
            B2=(Data[dx]/255);timePart2=(B2&0x0f)+(B2>>4)*10;
            int dHr=timePart1,dDay=timePart2;
            dx=dataType.dataTimer.getValue()+3;
            B1=(Data[dx]&0xff);timePart1=(B1&0x0f)+(B1>>4)*10;
            B2=(Data[dx]/255);timePart2=(B2&0x0f)+(B2>>4)*10;
            // The month is made zero-based for Calendar, and the two-digit year is offset by 2000.
            int dMonth=timePart1-1,dYear=timePart2+2000;
            try {
                // GregorianCalendar is lenient by default, so out-of-range fields roll over rather
                // than throw; on any throw, time keeps its previous value.
                Calendar c = new GregorianCalendar(dYear,dMonth,dDay,dHr,dMin,dSec);
                time=c.getTime();
            }catch (Throwable t){}

            calcPower();
        }

        /**
         * In each mask byte the high nibble picks the block (0 temperature, 0x10 pressure, 0x20
         * flow, 0x70 timer) and the low nibble picks the slot. The mask 0x03,0x21 gives "T3;F1;"
         * with two decimals. String.format uses the default locale, so the decimal separator may
         * be a comma.
         */
        public String csvString(byte... mask){
            String delimiter=";";
            String x="",x1="";

            for (byte m : mask) {
                int dtType=m&0xf0;
                int dataIndex=m&0x0f;
                switch (dtType){
                    case 0:x1=String.format("%.2f%s",Temp[dataIndex],delimiter);
                        break;
                    case 16:x1=String.format("%.2f%s",Pressure[dataIndex],delimiter);
                        break;
                    case 32:x1=String.format("%.2f%s",Flow[dataIndex],delimiter);
                        break;
                    case 112: switch (dataIndex){
                        // Slot 0 of the timer block is the running timer, and slot 1 is the
                        // decoded clock.
                        case 0: x1=String.format("%d%s",Timer,delimiter);
                            break;
                        case 1: x1=String.format("%s%s",time,delimiter);
                            break;
                        default:break;
                    }
                }
                x+=x1;
            }
            return x;
        }
    }

    /**
     * Firmware update state: the file buffer and its integrity, a status entry for each of 224
     * sectors, the version the pump reports, and the current update step.
     */
    public class heatFirmware{
        static final int sectorTotal=224;
        byte[] fileBuffer;
        public String fileFirmwareInfo;

        public int
            prevSector=-1,totalSectors=-1,
            currentSector =0;
        public boolean fileIntegrity=false;
        String fileFirmware=null;
        int fileVerHi=0,fileVerLo=0;
        /**
         * Reports "wrong file" until checkFileIntegrity has succeeded.
         */
        public String getFileFirmwareInfo() {
            return fileIntegrity?String.valueOf(fileVerHi)+"."+String.valueOf(fileVerLo):"wrong file";
        }
        /**
         * Two-digit fields, so version 3.21 prints as "03.21".
         */
        public String getFirmwareInfo() {
            return String.format("%02d",pumpVerHi)+"."+
                    String.format("%02d",pumpVerLo);
        }

        fwOrder[] sectorOrder=new fwOrder[sectorTotal];
        public updateStep updStep =updateStep.updateNone,prevUpdate=updateStep.updateNone;
        public boolean pumpIntegrity=true;
        public int pumpVerHi=0,pumpVerLo=0;
        public boolean checkIntegrity=true;

        public void LoadFromWeb(String url,String saveAs){
        }
        public boolean LoadFromFile(String filename){
            fileIntegrity=false;
            return fileIntegrity;
        }
        /**
         * Returns a new 128-byte array when the buffer reaches past Index*128, otherwise null.
         */
        public byte[] getSector(int Index){
            byte[] sector=null;
            if (fileBuffer!=null && fileBuffer.length>(Index*128)) {
                sector = new byte[128];
            }
            return sector;
        }
        /**
         * Needs at least 132 bytes. Bytes 128 and 129 hold the stored checksum as high then low
         * byte, and bytes 130 and 131 hold the version. All other bytes are summed as signed
         * values, truncated to a short, and compared with the stored checksum.
         */
        boolean checkFileIntegrity() {
            fileIntegrity=false;
            if (fileBuffer != null) {
                if (fileBuffer.length<132) return fileIntegrity;
                fileVerHi = fileBuffer[130];
                fileVerLo = fileBuffer[131];
                int fileCRC = fileBuffer[129] + fileBuffer[128] * 256, fwfCRC = 0;
                for (int i = 0; i < fileBuffer.length; i++) {
                    if (i < 128 || i > 129)
                        fwfCRC += fileBuffer[i];
                }
                fileIntegrity = ((short) fwfCRC == fileCRC);
            }
            return fileIntegrity;
        }
        /**
         * Half-open range: endSector itself is not changed.
         */
        void setOrder(fwOrder ord,int beginSector,int endSector){
            for (int i = beginSector; i < endSector; i++){sectorOrder[i] = ord;}
        }
        /**
         * Returns the first sector below totalSectors that is marked write or clear. It returns -1
         * when none is marked, and also while totalSectors is still -1.
         */
        public int getNextSectorToWrite(){
            int sectorIndex=-1;
            for (int i = 0; i<totalSectors ;i++) {
                if (sectorOrder[i] == fwOrder.OrderWrite || sectorOrder[i] == fwOrder.OrderClear) {
                    sectorIndex=i;
                    break;
                }
            }
            return sectorIndex;
        }
        public fwOrder getSectorOrder(int Index){
            return sectorOrder[Index];
        }
        public void setSectorOrder(int Index,fwOrder ord){
                sectorOrder[Index] = ord;
        }
        /**
         * Only after a good integrity check: all 224 sectors are marked for clearing, then the
         * first totalSectors are remarked for writing.
         */
        public void resetOrder(fwOrder ord){
            if (fileIntegrity) {
                setOrder(fwOrder.OrderClear, 0, sectorTotal);
                setOrder(fwOrder.OrderWrite, 0, totalSectors);
            }
        }
    }

    /**
     * Credentials sent in the login packet, plus the permission, expiry and session count taken
     * from the login reply.
     */
    public class loginData{
        public hcsState state = hcsState.hcsNone;
        public String login = "loginFromAndroid";
        public String password = "passwordFromAndroid";
        public String permission = "";
        public String newPassword;
        public Date till = new Date();
        public int sessions = 0;
        public int deviceNumber = 0;
        public void setPumpNumber(int Number){ deviceNumber=Number; }
        /**
         * Zero-padded to five digits, so 42 becomes "00042".
         */
        public String getPumpNumber(){return String.format("%05d",deviceNumber);}
        public void getPermission(byte[] Data)
        {
            // The text runs from byte 4 to just before the checksum; Answer ensures at least 5
            // bytes first.
            byte[] bPerm = Arrays.copyOfRange(Data,4,Data.length-1);
            String perm  = new String(bPerm, Charset.forName("US-ASCII"));
            // indexOf returns -1 for a missing tag, so the start becomes 5 and the st>5 test
            // detects that. Without a perm tag, the whole text becomes the permission.
            int st=perm.indexOf("<perm>")+6;
            int end=perm.indexOf("</perm>");
            if (st>5 && end>=st) this.permission=perm.substring(st,end);
            else this.permission=perm;
            st=perm.indexOf("<till>")+6;
            end=perm.indexOf("</till>");
            if (st>5 && end>=st) {
                String newTill = perm.substring(st, end);
                // The expiry is yyyyMMdd; if parsing fails, the previous value of till is kept.
                SimpleDateFormat originalFormat = new SimpleDateFormat("yyyyMMdd");
                try {
                    this.till = originalFormat.parse(newTill);
                } catch (ParseException e) {e.printStackTrace();}
            }
            // Without a sess tag, the count is 1; a non-numeric value throws NumberFormatException
            // out of Answer.
            st=perm.indexOf("<sess>")+6;end=perm.indexOf("</sess>");
            if (st>5 && end>=st) {
                String newSessions = perm.substring(st, end);
                this.sessions= Integer.parseInt(newSessions);
            }else this.sessions=1;
        }

    }

    /**
     * One controller setting: its definition from XML, its current raw value, and the action
     * pending for it.
     */
    public class paramParam{
        public Integer Value;
        String Qty;
        int GroupIndex;
        Boolean Hidden;
        boolean liveUpdate;
        public Integer Index;
        String Name;
        float Multi;
        public Integer MinValue,MaxValue;
        Boolean Signed,ReadOnly;
        Integer groupIndex;
        public Integer DefaultValue,IgnoreValue;
        Integer fwHi,fwLo;
        public paramOrder order;
        Object chainedEventValue;
        public paramParam(){
            liveUpdate=true;
            Value=null;
            Qty="--";
            Hidden=false;
            GroupIndex = 0;
            order=paramOrder.paramOrderRead;
        }

        /**
         * Sets defaults first, then overrides each one whose attribute name matches exactly.
         */
        public paramParam(XmlResourceParser xpp){
            order=paramOrder.paramOrderRead;
            GroupIndex=0;liveUpdate=true;
            Index =0;
            Name="Name";
            Qty="Qty";
            Multi=1;
            MinValue=0;MaxValue=255;
            Signed=false;
            Hidden=false;
            groupIndex=0;ReadOnly=false;
            DefaultValue=0;
            IgnoreValue=255;
            fwHi=0;fwLo=0;
            int ix=xpp.getAttributeCount();
            for (int i=0;i<ix;i++){
                if(xpp.getAttributeName(i).equals("Index")) Index=xpp.getAttributeIntValue(i,0);
                if(xpp.getAttributeName(i).equals("Name")) Name=xpp.getAttributeValue(i);
                if(xpp.getAttributeName(i).equals("Qty")) Qty=xpp.getAttributeValue(i);
                if(xpp.getAttributeName(i).equals("Multi")) Multi=xpp.getAttributeFloatValue(i,(float)1.0);
                if(xpp.getAttributeName(i).equals("MinValue")) MinValue=xpp.getAttributeIntValue(i,0);
                if(xpp.getAttributeName(i).equals("MaxValue")) MaxValue=xpp.getAttributeIntValue(i,255);
                if(xpp.getAttributeName(i).equals("Signed")) Signed=xpp.getAttributeBooleanValue(i,false);
                if(xpp.getAttributeName(i).equals("Hidden")) Hidden=xpp.getAttributeBooleanValue(i,false);
                if(xpp.getAttributeName(i).equals("GroupIndex")) GroupIndex=xpp.getAttributeIntValue(i,0);
                if(xpp.getAttributeName(i).equals("ReadOnly")) ReadOnly=xpp.getAttributeBooleanValue(i,false);
                if(xpp.getAttributeName(i).equals("DefaultValue")) DefaultValue=xpp.getAttributeIntValue(i,0);
                if(xpp.getAttributeName(i).equals("IgnoreValue")) IgnoreValue=xpp.getAttributeIntValue(i,255);
                if(xpp.getAttributeName(i).equals("fwHi")) fwHi=xpp.getAttributeIntValue(i,0);
                if(xpp.getAttributeName(i).equals("fwLo")) fwLo=xpp.getAttributeIntValue(i,0);
            }
        }
        /**
         * DOM getAttribute returns an empty string for a missing attribute, which is why isEmpty
         * selects the defaults. Index has no default, so a parse failure there ends InitParams. A
         * missing Multi gives 0 here, unlike the other constructor. Value starts at DefaultValue.
         */
        public paramParam(Element node){
            order=paramOrder.paramOrderRead;
            GroupIndex=0;liveUpdate=true;
            Index =Integer.parseInt(node.getAttribute("Index"));
            Name=node.getAttribute("Name");
            Qty=node.getAttribute("Qty")!=null?node.getAttribute("Qty"):"";
            Multi=node.getAttribute("Multi").isEmpty()? 0 :(float)Double.parseDouble(node.getAttribute("Multi"));
            MinValue=node.getAttribute("MinValue").isEmpty()? 0 :Integer.parseInt(node.getAttribute("MinValue"));
            MaxValue=node.getAttribute("MaxValue").isEmpty()? 255 :Integer.parseInt(node.getAttribute("MaxValue"));
            Signed=node.getAttribute("Signed").isEmpty()? false :Boolean.parseBoolean(node.getAttribute("Signed"));
            Hidden=node.getAttribute("Hidden").isEmpty()? false :Boolean.parseBoolean(node.getAttribute("Hidden"));
            ReadOnly=node.getAttribute("ReadOnly").isEmpty()? false :Boolean.parseBoolean(node.getAttribute("ReadOnly"));
            // Reads the lower-case groupIndex attribute into groupIndex; GroupIndex stays 0.
            groupIndex=node.getAttribute("groupIndex").isEmpty()? 1 :Integer.parseInt(node.getAttribute("groupIndex"));
            DefaultValue=node.getAttribute("DefaultValue").isEmpty()? 0 :Integer.parseInt(node.getAttribute("DefaultValue"));
            IgnoreValue=node.getAttribute("IgnoreValue").isEmpty()? 255 :Integer.parseInt(node.getAttribute("IgnoreValue"));
            fwHi=node.getAttribute("fwHi").isEmpty()? 0 :Integer.parseInt(node.getAttribute("fwHi"));
            fwLo=node.getAttribute("fwLo").isEmpty()? 0 :Integer.parseInt(node.getAttribute("fwLo"));
            this.Value=this.DefaultValue;
        }

        void init(){ Value = null; Qty = "--"; Hidden = false; GroupIndex = 0; }
        public void initWithName(String paramName,Number paramValue,String paramUnit){
            liveUpdate=true;
            Hidden=true;GroupIndex = 0; }
        /**
         * Always queues a write, whatever liveUpdate is.
         */
        void updateValueWithNumber(Integer value){Value=value;order=paramOrder.paramOrderWrite;}
        /**
         * The value is the unsigned low byte unless Signed, in which case the short keeps its
         * sign. Only a pending read is completed here, so a read reply does not cancel a queued
         * write.
         */
        public void setValueFromRead(short val){
            Value= val&0xff; if (Signed) Value=(int)val;
            if (this.order==paramOrder.paramOrderRead) this.order= paramOrder.paramOrderNone;
        }
        /**
         * Queues a write only when liveUpdate is set; otherwise the value changes locally only.
         */
        public void setValue(Integer value){
            Value=value;
            if (liveUpdate)order=paramOrder.paramOrderWrite;
        }
        /**
         * The raw value is the aligned value divided by Multi and truncated toward zero: Multi 0.5
         * and 21.3 give 42, which reads back as 21.0.
         */
        public void setAlignedValue(double alignedValue){Value=(int)(alignedValue/Multi);}
        public double getAlignedValue(){return Value*Multi;}

    }
}
