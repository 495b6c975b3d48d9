/*
 * Holds the client-side state of one pump controller and translates between that state and a
 * checksummed byte-packet protocol. At construction the parameter, state-name and outlet tables
 * and the sensor list are loaded from a bundled XML resource. Ask builds an outgoing packet for a
 * command type, and Answer validates an incoming packet and routes it by command byte into
 * decoders that update parameters, outlets, sensors, firmware and login data. After each change a
 * listener is notified. The caller keeps requestedCommand and readyToRequest in step, so that only
 * one request is awaited at a time.
 */
package dallerix.heatcontrol.heat;

import android.content.Context;
import android.util.Log;

import dallerix.heatcontrol.R;
import dallerix.heatcontrol.iHeatListner;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Pump {

	/**
	 * Largest number of consecutive parameters that getNextParamTo packs into one read or write
	 * request.
	 */
	static final int paramsPageSize = 16;
	/**
	 * Offset of the byte that holds the total packet length, checksum included; checkSum and
	 * Answer both read it.
	 */
	static final int packetSizePosition = 2;
	static final String noSensorString = "-.-";
	static final int noSensorValue = -64;
	private iHeatListner evtDelegate;
	

	private boolean directConnect = true;
	public boolean isDirectConnect() {
		return directConnect;
	}

	/**
	 * prevConnected and connected are only changed together in setConnected, so prevConnected
	 * always holds the state that came just before the current one.
	 */
	private byte prevConnected = defines.connectState.stateNone;
	private byte connected = defines.connectState.stateNone;
	

	private Context context;
	String pumpHost;
	int pumpPort;
	int pumpInterval;
	
	private Map<Integer, String> StateNames = new HashMap<Integer, String>();
	private Map<Integer, String> LoginStates = new HashMap<Integer, String>();
	public heatLogin Login = new heatLogin();
	
	private List<heatParam> pars = new ArrayList<heatParam>();
	public List<heatOutlet> outlets = new ArrayList<heatOutlet>();
	/**
	 * Register image filled by DecodeData: one 16-bit value per register number 0–255.
	 * heatEvent.getFromRaw reads it as 16 groups of 16 sensors.
	 */
	private short[] DataValue = new short[256];
	
	private int Number = 0;
	/**
	 * Set back to true when a reply arrives whose command matches requestedCommand, and by
	 * answerVersion; the caller uses it to wait for the current reply before sending the next
	 * request.
	 */
	boolean readyToRequest = true;
	boolean rtcIsStoped = false;
	Date requestTimeout= new Date();
	private commandType inCmd = commandType.commandNone;
	commandType requestedCommand = commandType.commandNone;
	public heatFirmware firmware= new heatFirmware();

	boolean bootMode = false;
	boolean fullPump = false;
	
	/**
	 * Login result from the connection service: the state byte, plus permission, expiry and
	 * session data taken from a tagged text in the reply.
	 */
	public class heatLogin{
		heatLogin() {
		}

		/**
		 * Bytes from offset 4 up to the checksum are read as text: a packet of length 20 gives
		 * 20-5 = 15 characters, bytes 4–18. Each tag is parsed in its own try block, so a tag that
		 * fails to parse does not stop the others from being read.
		 */
		void decode(byte[] newPacket){			
			state =hcsState.GetValue(newPacket[3]);
			permissionString= new String(newPacket, 4, newPacket[packetSizePosition]-5);
			try {
				perm = permissionString.substring(permissionString.indexOf("<perm>")+6, permissionString.indexOf("</perm>"));
				permissionRecieved = true;
			} catch (Throwable e) {
			}
			try {
				// The text between the till tags is split into fixed-width digit fields at
				// positions 0–3, 4–5 and 6–7.
				String validTillStr=permissionString.substring(permissionString.indexOf("<till>")+6,permissionString.indexOf("</till>"));
				int years = Integer.valueOf(validTillStr.substring(0, 4));
				int month = Integer.valueOf(validTillStr.substring(4, 6));
				int day = Integer.valueOf(validTillStr.substring(6, 8));
				validTill.clear();
				validTill.set(Calendar.MONTH, month);   //подсчет месяца начинается с 0
				validTill.set(Calendar.DATE, day);
				validTill.set(Calendar.YEAR, years + 2000);		
			} catch (Throwable e) {
			}
			try {
				sessions=Integer.valueOf(permissionString.substring(permissionString.indexOf("<sess>")+6,permissionString.indexOf("</sess>")));
			} catch (Throwable e) {
			}
		}
		/**
		 * Raw text from the last login reply; the perm, till and sess values are all cut from it.
		 */
		String permissionString;
		public String perm="";
		Calendar validTill = Calendar.getInstance();
		int sessions = 1;
		public hcsState state;
		String login;
		String password;
		Integer pumpNumber = 0;
		public boolean permissionRecieved=false;
		String getLoginDeviceID(){
			return	"A"+"1.29"+"droid";
		}
		/**
		 * Produces login*password#NNNNN followed by the device ID, where the pump number is padded
		 * to five digits: pump 42 gives "00042".
		 */
		String getAuthString(){
			return login+"*"+password+"#"+String.format("%05d", pumpNumber)+getLoginDeviceID();
		}

		/**
		 * Rights are single letters inside perm, checked by contains. Before any reply perm is
		 * empty, so every check returns false.
		 */
		public boolean isSupervisor(){
			return perm.contains("U");
		}
		boolean acOutputControl(){
			return perm.contains("o");
		}
	}

	/**
	 * One switchable output, built from an outlet element of the resource. Its index is also its
	 * bit position in the outlet sensor word and in the outlet mask.
	 */
	public class heatOutlet {
		int index=0;
		boolean toUpdate=false;
		int state=0;
		int prevstate=0;
		String name="";
		boolean waitForSend=false;
		
		@Override
		public String toString() {
			return String.valueOf(index)+": "+ name +" = "+String.valueOf(state);
		}
		
		heatOutlet(Element el) {			
			index=Integer.parseInt(el.getAttribute("Index"));
			name=el.getAttribute("Name");
		}
		
		public int getState() {
			return state;
		}
		
		/**
		 * Marks the outlet as changed locally; waitForSend makes setFromRead ignore incoming
		 * readings from then on.
		 */
		void setState(int newState) {			
			state = newState;
			toUpdate=true;			
			waitForSend = true;
		}
		
		public int getIndex() {
			return index;
		}
		
		/**
		 * Bit mask of this outlet: index 3 gives 1<<3 = 8.
		 */
		public int getMask() {
			return 1<<index; 
		}

		public String getName() {
			return name;
		}

		/**
		 * Sign of prevstate minus state: 1 when the last reading lowered the state, -1 when it
		 * raised it, 0 when it stayed the same.
		 */
		public int trend(){
			return (int) Math.signum(prevstate-state);
		}
		
		/**
		 * Off becomes on and on becomes off; any other state is forced to off.
		 */
		public void toggle(){
			switch (state) {
			case defines.outletStateOff:
				setState(defines.outletStateOn);
				break;
			case defines.outletStateOn:
				setState(defines.outletStateOff);
				break;
			default:
				setState(defines.outletStateOff);
				break;
			}
			waitForSend = true;
		}

		/**
		 * While a local change is pending, readings from the pump are dropped so they cannot
		 * overwrite the value the user set. Otherwise the old state is kept for trend().
		 */
		void setFromRead(byte newState) {
			if (waitForSend ) return;
			prevstate = state;
			toUpdate = false;
			state = newState;
		}
	}

	public enum paramOrder {
		paramOrderNone, paramOrderRead, paramOrderWrite
	}

	/**
	 * Firmware data: the version and serial reported by the pump, and a file image with one order
	 * slot per 128-byte sector that tracks which sectors still have to be written.
	 */
	public class heatFirmware {
		/**
		 * 0xE0 = 224 sector slots; sectorOrder is sized to this, so any sector number passed in
		 * must stay below it.
		 */
		static final int sectorTotal = 0xE0;
		int prevSector = -1;
		int totalSectors=-1;
		int currentSector=0;		
		boolean fileIntegrity=false;
		String fileFirmware=null;
		int fileVerHi=0;
		int fileVerLo=0;		
		byte[] fileBuffer;
		fwOrder[] sectorOrder = new fwOrder[sectorTotal];
		public updateStep updStep = updateStep.updateNone;
		public updateStep prevUpdate = updateStep.updateNone;
		
		@Override
		public String toString() {			
			return String.format("%02d.%02d", pumpVerHi , pumpVerLo);
		}
		
		public String getFileFirmwareInfo(){
			return fileIntegrity?
					String.valueOf(fileVerHi)+ "." + String.valueOf(fileVerLo)
					:"wrong file";
		}
		
		public void LoadFromWeb(String fileSource, String fileDestination){
		}
		
		public boolean LoadFromFile(String fileSource){
			fileIntegrity = false;
			return fileIntegrity;
		}
		
		public byte[] getSector(int sector){
			if ( (fileBuffer != null) && (fileBuffer.length > (sector * 128)) ) {
				return new byte[128];
			} else return null;
		}
		
		boolean pumpIntegrity = true;
		int pumpVerHi=0;
		int pumpVerLo=0;
		int pumpSerialNo=0;		
		boolean checkIntegrity = true;
		

		/**
		 * Needs at least 132 bytes. Bytes 128–129 hold the stored checksum, high byte first
		 * (signed high, unsigned low), and bytes 130–131 hold the version. Every other byte is
		 * added as a signed value, and the sum, cut to a short, must equal the stored value.
		 * Example: stored bytes 0x01,0x2C give 1*256+44 = 300.
		 */
		boolean checkFileIntegrity(){
			int srcHi;
			int srcLo;
			int calc = 0;
			fileIntegrity = false;
			if (fileBuffer==null) return fileIntegrity;
			if (fileBuffer.length<132) return false;
			fileVerHi = fileBuffer[128+2];
			fileVerLo = fileBuffer[128+3];			
			srcHi = fileBuffer[128];
			srcLo = fileBuffer[128+1] & 0xFF;			
			int originCS = srcLo+(srcHi*256);

			// байты контрольной суммы в подсчёт не входят
			for (int n = 0; n < fileBuffer.length; n++) {
				if ((n>=128) && (n<=129)) continue;
				calc = calc + fileBuffer[n];
			}		
			fileIntegrity = (((short) calc)==originCS);
			return fileIntegrity;
		}

		void setOrder(fwOrder orderType, int sectorStart, int sectorEnd) {
			for (int n = sectorStart; n < sectorEnd; n++) {
				sectorOrder[n] = orderType;
			}
		}

		/**
		 * Scans only the first totalSectors slots and returns the first one still ordered to write
		 * or clear. It returns -1 when none is left, or when totalSectors is still -1.
		 */
		public int getNextSectorToWrite() {
			for (int n = 0; n < totalSectors; n++) {
				if ((sectorOrder[n] == fwOrder.OrderWrite) || (sectorOrder[n] == fwOrder.OrderClear)) {
					return n;
				}
			}
			return -1;
		}

		public fwOrder getSectorOrder(int sectorNo) {
			return sectorOrder[sectorNo];
		}

		public void setSectorOrder(int sectorNo, fwOrder orderNo) {
			sectorOrder[sectorNo] = orderNo;
		}

		/**
		 * Runs only for a file that passed the integrity check. All 224 slots are set to clear
		 * first, and then the first totalSectors slots are set to write.
		 */
		public void resetOrder(fwOrder orderType) {
			if (fileIntegrity) {
				setOrder(fwOrder.OrderClear, 0, sectorTotal);
				setOrder(fwOrder.OrderWrite, 0, totalSectors);
			}
		}
	}

	boolean rtcToUpdate = false;

	public heatEvent currentEvent;
	boolean NeedToPostParams = false;
	
	/**
	 * One snapshot of sensor values. The sensor list comes from the resource, and the readings
	 * come from the register image.
	 */
	public class heatEvent {
		// список всех сенсоров
		List<heatSensor> sensors = new ArrayList<heatSensor>();

		int Timer;
		// время, считанное с насоса
		Date time;
		// время последнего опроса
		Date localTime;
		// результат опроса не пустой
		boolean Valid = false;

		Calendar cal;
		

		/**
		 * Timer is a count of seconds; intToTimeString turns 3725 into 01:02:05.
		 */
		String getTimerString() {
			return intToTimeString(Timer);
		}

		/**
		 * Linear search by group (type) and index. It returns null when no such sensor was loaded,
		 * and callers such as getPumpState use the result without a null check.
		 */
		public heatSensor getSensor(int group, int index) {
			heatSensor tmp;
			Iterator<heatSensor> sensorsIterator = sensors.iterator();
			while (sensorsIterator.hasNext()) {
				tmp = sensorsIterator.next();
				if ((tmp.type == group) && (tmp.index == index))
					return tmp;
			}
			return null;
		}

		String intToTimeString(int T) {
			int h = T / 3600;
			int m = (T % 3600) / 60;
			int s = T % 60;
			return String.format("%02d:%02d:%02d", h, m, s);
		}

		/**
		 * Reads the Sensors element through the outer Pump's context, so a heatEvent can only be
		 * built once context has been assigned; the Pump constructor assigns it before creating
		 * currentEvent. If parsing fails the list stays empty.
		 */
		heatEvent() {
			cal = Calendar.getInstance();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(context.getResources()
						.openRawResource(R.raw.param));
				NodeList res = doc.getDocumentElement().getElementsByTagName(
						"Sensors");
				Element el;
				sensors.clear();
				for (int i = 0; i < res.item(0).getChildNodes().getLength(); i++) {
					if (res.item(0).getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) {
						el = ((Element) res.item(0).getChildNodes().item(i));
						if (el.getTagName().equals("sensor")) {
							sensors.add(new heatSensor(el));
						}
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Calendar months start at 0, hence the +1 for display.
		 */
		public String getTimeString() {
			return String.format(
					"%02d.%02d.%04d %02d:%02d:%02d",
					cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

		}

		/**
		 * Sensor (group i, index j) takes register i*16+j, so sensor (4,0) reads register 64. The
		 * timer register is read unsigned, and the three registers after it hold the clock in BCD.
		 */
		void getFromRaw(short[] values) {
			// заполняем общее время приема сенсоров
			localTime = new Date();
			for (int i = 0; i < 16; i++) {
				for (int j = 0; j < 16; j++) {
					heatSensor tmp = getSensor(i, j);
					if (tmp!=null) tmp.rawValue = values[i * 16 + j];
				}
			}
			Timer = values[defines.dataType.dataTimer] & 0xFFFF;

			// время насоса хранится в BCD, декларируем нужные переменные
			int mmis = 0;
			int ss = 0;
			int hh = 0;
			int dd = 0;
			int MM = 0;
			int yy = 0;

			byte b = (byte) (values[defines.dataType.dataTimer + 1] & 0xFF);
			// Mask 0x70 keeps only three tens bits, so the top bit of the seconds byte is left
			// out: 0x45 gives 5+4*10 = 45.
			ss = ((b & 0x0F)) + (((b & 0x70) >> 4) * 10);

			b = (byte) (values[defines.dataType.dataTimer + 1] / 255);
			mmis = ((b & 0x0F)) + (((b) >> 4) * 10);

			b = (byte) (values[defines.dataType.dataTimer + 2] & 0xFF);
			hh = ((b & 0x0F)) + (((b) >> 4) * 10);

			b = (byte) (values[defines.dataType.dataTimer + 2] / 255);
			dd = ((b & 0x0F)) + (((b) >> 4) * 10);

			b = (byte) (values[defines.dataType.dataTimer + 3] & 0xFF);
			MM = ((b & 0x0F)) + (((b) >> 4) * 10);

			b = (byte) (values[defines.dataType.dataTimer + 3] / 255);
			yy = ((b & 0x0F)) + (((b) >> 4) * 10);

			try {
				cal = Calendar.getInstance();
				cal.clear();

				cal.set(Calendar.MONTH, MM - 1); // подсчет месяца начинается с 0
				cal.set(Calendar.DATE, dd);
				cal.set(Calendar.YEAR, yy + 2000);

				cal.set(Calendar.HOUR, hh);
				cal.set(Calendar.MINUTE, mmis);
				cal.set(Calendar.SECOND, ss);

				time = cal.getTime();
			} catch (Throwable e) {
			}
			// Set even if building the date failed, so Valid only tells that a read-info reply has
			// been decoded.
			Valid = true;
		}

		void getFromLog(byte[] values) {
		}

	}
	
	public byte getPrevConnected() {
		return prevConnected;
	}
	/**
	 * Notifies the listener only on a real change. The Connecting→Connected step also marks every
	 * parameter for reading, so that a fresh connection reloads them.
	 */
	void setConnected(byte value) {
		prevConnected = connected;
		connected = value;
		if ((prevConnected == defines.connectState.stateConnecting) && (connected == defines.connectState.stateConnected)) setParamsOrder(paramOrder.paramOrderRead);
		if (prevConnected!=connected) eventDelegate (this,iHeatListner.PumpHandleType.handleState);
	}

	byte getConnected() {
		return connected;
	}

	String serialNo = null;
	
	/**
	 * The pump's state name comes from the value of sensor (6,0), looked up in StateNames. For a
	 * failed login the lookup key is the login state's code instead of the connection state, and
	 * any other connection state returns an empty string.
	 */
	public String getPumpState(){
		String res = ""; 
		Integer currentState = (int) currentEvent.getSensor(6, 0).getValue();
		String pumpStateName = StateNames.get(currentState);
		switch (connected) {
		case defines.connectState.stateConnecting:
			res = LoginStates.get((int) connected);
			break;
		case defines.connectState.stateConnected:
			if (!currentEvent.Valid){
				res = LoginStates.get((int) defines.connectState.stateInitializing);  // данных от насоса ещё нет
			} else res = pumpStateName+" : "+currentEvent.getTimerString();
			break;
		case defines.connectState.stateTimeout:
			res = LoginStates.get((int) connected);
			break;
		case defines.connectState.stateLoginFail:
			res = LoginStates.get(Login.state.getValue());
			break;
		default:
			break;
		}
		return res;
	}

	/**
	 * Share of parameters with the given order, as a whole percent: 3 of 40 gives 3*100/40 = 7.
	 */
	Integer getParamsOrderRemain(paramOrder order) {
		int remain = 0;
		int all = pars.size();
		Iterator<heatParam> parsIterator = pars.iterator(); 
		while (parsIterator.hasNext()) {
			// перебираем список запрошенных параметров
			heatParam currentPar = parsIterator.next();
			if ( currentPar.order == order) remain++;
		}
		return remain * 100 / all;
	}

	/**
	 * Parameter 41 picks which sensor controls: the value 1 selects sensor (0,5), and any other
	 * value keeps sensor (0,1).
	 */
	public heatSensor getControlSensor(){
		int TO = getParamByIndex(41).getAlignedValue().intValue();
		heatSensor res = currentEvent.getSensor(0, 1);
		if (TO!=0){
			if(TO==1) res = currentEvent.getSensor(0, 5);
		} 
		return res;		
	}
	
	/**
	 * parGroup is a bit mask; a parameter is returned when any of its group bits match and it is
	 * marked visible.
	 */
	public List<heatParam> getPars(int parGroup) {
		List<heatParam> res = new ArrayList<heatParam>();
		Iterator<heatParam> parsIterator = pars.iterator(); 
		while (parsIterator.hasNext()) {
			heatParam currentPar = parsIterator.next();
			if (((currentPar.groupIndex & parGroup) != 0) && currentPar.Visible) 
				res.add(currentPar);
		}
		return res;
	}

	public heatParam getParamByIndex(int index) {
		Iterator<heatParam> parsIterator = pars.iterator();
		while (parsIterator.hasNext()) {
			heatParam currentPar = parsIterator.next();
			if ((currentPar.Index ) == index) {
				return currentPar;
			}
		}
		return null;
	}

	void setEvtDelegate(iHeatListner value) {
		evtDelegate = value;
	}

	private void eventDelegate (Object sender, iHeatListner.PumpHandleType eventType){
		if (evtDelegate!=null) evtDelegate.handleEvent(sender, eventType);
	}
	
	void setNumber(int value) {
		Number = value;
		Login.pumpNumber = value;
	}

	/**
	 * Applies the order to every parameter; used to request a full re-read after connecting.
	 */
	private void setParamsOrder(paramOrder order) {
		Iterator<heatParam> parsIterator = pars.iterator();
		while (parsIterator.hasNext()) {
			heatParam currentPar = parsIterator.next();
			currentPar.order = order;
		}
	}

	private void setParamOrderWithIndex(int index, paramOrder order) {
		Iterator<heatParam> parsIterator = pars.iterator();
		while (parsIterator.hasNext()) {
			heatParam currentPar = parsIterator.next();
			if (currentPar.Index == index) {
				currentPar.order = order;
				break;
			}
		}
	}

	/**
	 * Indices that have no parameter are skipped without notice.
	 */
	private void setParamWithIndex(int index, byte value) {
		heatParam currentPar = getParamWithIndex(index);
		if (currentPar!=null) currentPar.setValueFromRead(value);
	}

	public heatParam getParamWithIndex(int index) {
		Iterator<heatParam> parsIterator = pars.iterator();
		while (parsIterator.hasNext()) {
			heatParam currentPar = parsIterator.next();
			if (currentPar.Index == index) {
				return currentPar;
			}
		}
		return null;
	}

	/**
	 * Only raises the flag; the EEPROM write is sent when the caller asks for
	 * commandWriteEEPROMType, which clears the flag again.
	 */
	void storeParamsToEEPROM() {
		NeedToPostParams =true;
	}

	/**
	 * Finds the first run of consecutive indices that carry the given order, up to paramsPageSize,
	 * and writes its start into target[0] and its count into target[1]. Example: indices 5, 6, 7
	 * and 9 all marked read give start 5 and count 3. With no match, target[0] is -1, target[1] is
	 * 1, and the method returns -1.
	 */
	byte getNextParamTo(byte[] target, paramOrder order) {
		int parStartIndex = -1;
		int parEndIndex = -1;
		int parTempIndex = -1;  
		Iterator<heatParam> parsIterator = pars.iterator();
		// перебираем список параметров
		while (parsIterator.hasNext()) {
			// перебираем список запрошенных параметров
			heatParam currentPar = parsIterator.next();
			if (currentPar.order == order) {
				if (parStartIndex == -1) {
					parStartIndex = currentPar.Index;
					parEndIndex = currentPar.Index;
					parTempIndex = currentPar.Index;
					continue;
				}
				if (parEndIndex - parStartIndex >= paramsPageSize - 1) {
					break;
				}
				// A gap ends the run. An entry whose index is not above the current end is passed
				// over without extending the run.
				if (currentPar.Index - parEndIndex > 1) {
					break;
				}
				if (currentPar.Index - parEndIndex == 1) {
					parEndIndex = currentPar.Index;
					parTempIndex = parEndIndex;
				}
				continue;
			}
			// The first non-matching parameter after a started run ends the search.
			if((parTempIndex!=-1))  parEndIndex = parTempIndex;
			if (parStartIndex != -1) break;
		}
		parEndIndex = parTempIndex;
		int parCount = parEndIndex - parStartIndex + 1;
		target[1] = (byte) ((parCount > paramsPageSize) ? paramsPageSize
				: parCount);
		target[0] = (byte) parStartIndex;
		return (parStartIndex != -1)  ? (byte) parStartIndex : -1;
	}
	
	public enum updateStep {
		updateNone, updateExitBoot, updateCheckCrc, updateWriteFlash, updateUnlockFlash, updateEnterBoot
	}

	/**
	 * Only records the target boot command in toBootMode; no packet is built here.
	 */
	void setBootMode(Boolean value) {
		bootMode = value;
		if (value) {
			toBootMode = commandType.commandEnterBootModeType;
		} else {
			toBootMode = commandType.commandExitBootModeType;
		}
	}

	commandType toBootMode = commandType.commandNone;

	/**
	 * Most significant bit first: 5 gives "0000000000000101".
	 */
	static String binaryFromWord(short source) {
		String res = "";
		for (int i = 0; i < 16; i++)
			if ((short) (1 << i & source) != 0)
				res = "1" + res;
			else
				res = "0" + res;
		return res;
	}

	public enum hcsState {
		hcsDirect(-2),
		hcsNone(-1),  // отсутствуют данные от интернет службы
		hscLoginOk(0),  // проверка авторизации пройдена
		hcsLoginFail(1),  // неверное имя пользователя или пароль
		hcsPumpOffline(2),  // нет связи с насосом
		hcsOther(3),  // некий вариант отличный от тех что мы знаем
		hcsLoginBlocked(4),  // пользователь заблокирован
		hcsMaxConnectExceed(5),  // исчерпано количество одновременных подключений
		hcsWrongPermission(6);  // нет прав на управление
		
		private final int value;
			
	    private hcsState(int val) {
	        this.value = val;
	    }
	    public int getValue() {
	        return value;
	    }
	    
		public boolean IsEmpty() {
			return equals(hcsNone);
		}
		public boolean Compare(int value) {
			return this.value == value;
		}
	
		/**
		 * Unknown codes map to hcsNone instead of throwing.
		 */
		public static hcsState GetValue(int value) {
			hcsState values[] = hcsState.values();
			for (int i = 0; i < values.length; i++) {
				if (values[i].Compare(value))
					return values[i];
			}
			return hcsNone;
		}
	}

	public enum fwOrder {
		AnswerChecked(0), AnswerWrited(1), AnswerFailed(2), OrderWrite(0x10), OrderClear(0x80), OrderNone(0x90); 
		private final int value;

		private fwOrder(int val) {
			this.value = val;
		}

		public int getValue() {
			return value;
		}

		public boolean IsEmpty() {
			return equals(AnswerChecked);
		}

		public boolean Compare(int value) {
			return this.value == value;
		}

		/**
		 * Unknown sector status codes map to OrderNone.
		 */
		public static fwOrder GetValue(int value) {
			fwOrder values[] = fwOrder.values();
			for (int i = 0; i < values.length; i++) {
				if (values[i].Compare(value))
					return values[i];
			}
			return OrderNone;
		}
	}

	public enum commandType {
		/**
		 * Each value is the command byte sent at offset 1 of a packet; getByte cuts it to a signed
		 * byte, so 0xEE becomes -18.
		 */
		commandNone(0x00), commandReadInfoType(0x02), commandReadParamsType(0x03), commandWriteParamsType(0x04), commandReadRtcType(0x05), commandWriteRtcType(0x06), commandWriteEEPROMType(0x07), commandReadLogType(0x08), commandWriteOutletType(0x0A), commandReqVersionBootType(0x22), commandFirmwareIntegrityType(39), commandEnterBootModeType(0x31), commandReqVersionStdType(0x33), commandWriteFlashType(0x53), commandLoginType(0x77), commandExitBootModeType(0xEE);
		private final int value;

		private commandType(int val) {
			this.value = val;
		}
		public int getValue() {
			return value;
		}
		public byte getByte() {
			return (byte)value;
		}
		public boolean IsEmpty() {
			return equals(commandNone);
		}
		public boolean Compare(int value) {
			return this.value == value;
		}
	
		/**
		 * Unknown codes map to commandNone, which Answer handles by doing nothing.
		 */
		public static commandType GetValue(int value) {
			commandType values[] = commandType.values();
			for (int i = 0; i < values.length; i++) {
				if (values[i].Compare(value))
					return values[i];
			}
			return commandNone;
		}
	}
	
	/**
	 * InitParams must run before the heatEvent is built, and both need context, which is why it is
	 * assigned first.
	 */
	public Pump(Context context, String pumpHost, int pumpPort, int pumpInterval) {
		this.context = context;
		this.pumpHost =pumpHost;
		this.pumpPort = pumpPort;
		this.pumpInterval = pumpInterval;
		InitParams();
		currentEvent  = new heatEvent();
	}

	@Override
	public String toString() {
		return String.format("%05d", Number);
	}

	/**
	 * Reloads the parameter list and outlets from the resource, which undoes any pruning done by
	 * adParams. A parse error leaves the tables as far as they were filled.
	 */
	private void InitParams() {
		Login.permissionRecieved = false;
		directConnect = true;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(context
					.getResources().openRawResource(R.raw.param)); 
			NodeList res = doc.getDocumentElement()
					.getElementsByTagName("param");
			Element el;
			pars.clear();
			for (int z = 0; z < res.getLength(); z++) {
				el = (Element) res.item(z);
				pars.add(new heatParam(el));
			}
			res = doc.getDocumentElement().getElementsByTagName("PumpState").item(0).getChildNodes();
			for (int i = 0; i < res.getLength(); i++) {
				if (res.item(i).getNodeType() == Node.ELEMENT_NODE) {
					el = ((Element) res.item(i));
					if (el.getTagName().equals("state")) {
						StateNames.put(Integer.parseInt(el.getAttribute("Index")), el.getAttribute("Name"));
					}	
				}
			}
			res = doc.getDocumentElement().getElementsByTagName("LoginState").item(0).getChildNodes();
			for (int i = 0; i < res.getLength(); i++) {
				if (res.item(i).getNodeType() == Node.ELEMENT_NODE) {
					el = ((Element) res.item(i));
					if (el.getTagName().equals("state")) {
						LoginStates.put(Integer.parseInt(el.getAttribute("Index")), el.getAttribute("Name"));
					}	
				}
			}
			res = doc.getDocumentElement().getElementsByTagName("Outlets").item(0).getChildNodes();
			outlets.clear();
			for (int i = 0; i < res.getLength(); i++) {
				if (res.item(i).getNodeType() == Node.ELEMENT_NODE) {
					el = ((Element) res.item(i));
					if (el.getTagName().equals("outlet")) {
						outlets.add(new heatOutlet(el));
					}
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Adds bytes 0 to length-2 modulo 256, with the length taken from the size byte. Every builder
	 * therefore has to store the length before it calls this. Example: bytes 0xA6,0x02,0x04 sum to
	 * 172 = 0xAC.
	 */
	private static byte checkSum(byte[] source) {
		byte result = 0;
		// сумма всех байт пакета кроме последнего
		for (int n = 0; n < (source[packetSizePosition] & 0xFF)-1; n++) {
			result = (byte)(result + (source[n] & 0xFF)); 
		}
		return result;
	}
	
	/**
	 * Byte 3 is the low version, byte 4 the high version, and bytes 5–6 the serial number, whose
	 * top bit flags a full pump. Example: 0x10,0x81 gives 16+1*256 = 272 and the serial "272 F".
	 */
	private void answerVersion(byte[] newPacket) {
		firmware.pumpVerLo = newPacket[3];
		firmware.pumpVerHi = newPacket[4];
		firmware.pumpSerialNo = (newPacket[5] & 0xFF) + ((newPacket[6] & 127) * 256);
		bootMode = false;
		fullPump = (newPacket[6] & 128) == 128;
		serialNo = String.valueOf(firmware.pumpSerialNo);
		if (fullPump) serialNo = serialNo + " F";
		readyToRequest = true;
		eventDelegate (this,iHeatListner.PumpHandleType.handleState);
		// The boot mode is decided by the command byte of the reply, not by which request was
		// sent.
		bootMode = newPacket[1] == commandType.commandReqVersionBootType.getByte();
		setNumber(firmware.pumpSerialNo);
		// Prunes the parameter list for the reported firmware version, so later index lookups only
		// see parameters that version supports.
		adParams();
		
		if ((requestedCommand == commandType.commandLoginType) || (requestedCommand == commandType.commandReqVersionBootType)
				|| (requestedCommand == commandType.commandExitBootModeType)) {
			readyToRequest = true;
		}
		eventDelegate (this,iHeatListner.PumpHandleType.handlePumpInfo);
	}

	/**
	 * First drops the parameters not valid for this firmware. Among those that share an index, the
	 * one for older firmware (hi*1000+lo) is then moved 1000 up and removed by the >999 filter.
	 * Example: index 12 for 1.5 (1005) and 2.0 (2000) keeps the 2.0 entry. Original indices must
	 * be below 1000.
	 */
	private void adParams(){
		List<heatParam> forbidden = new ArrayList<heatParam>();
		Iterator<heatParam> parsIterator = pars.iterator();
		while (parsIterator.hasNext()) {
			// перебираем список параметров
			heatParam currentPar = parsIterator.next();
			// проверяем соответствие прошивки
			if (!currentPar.isActual(firmware.pumpVerHi, firmware.pumpVerLo)) forbidden.add(currentPar);
		}
		
		// удаляем запрещенные параметры
		pars.removeAll(forbidden);
		
		heatParam currentPar2;
		heatParam currentPar1;
		        
		// из параметров с одинаковым индексом остаётся тот, что для более новой прошивки
		parsIterator = pars.iterator();
		while (parsIterator.hasNext()) {
			// перебираем список параметров
			currentPar2 = parsIterator.next();
			
			Iterator<heatParam> parsIterator1 = pars.iterator();
			while (parsIterator1.hasNext()) {
				// перебираем список параметров
				currentPar1 = parsIterator1.next();
				// When the versions are equal the outer entry gets marked; once its index has
				// moved, the other entry no longer matches, so exactly one of the pair is kept.
				if ((currentPar2.Index == currentPar1.Index) && (currentPar2 != currentPar1)) {
					if ((currentPar2.fwHi * 1000 + currentPar2.fwLo ) > (currentPar1.fwHi * 1000 + currentPar1.fwLo )	) {
						currentPar1.Index = currentPar1.Index + 1000;		
					} else { 
						currentPar2.Index = currentPar2.Index + 1000;
					}
				}
			}
		}
		forbidden.clear();
		
		parsIterator = pars.iterator();
		while (parsIterator.hasNext()) {
			// перебираем список параметров
			currentPar1 = parsIterator.next();
			if (currentPar1.getIndex() > 999) forbidden.add(currentPar1);
		}
		pars.removeAll(forbidden);		
	}

	
	/**
	 * The registers are decoded into the image first, so that getFromRaw and sensor (4,0) see the
	 * new values. Outlet i takes bit i of that sensor.
	 */
	private void decodeReadInfo(byte[] source) {
		short buff;
		DecodeData(source);
		// инициализация просто переставляет переменные
		currentEvent.getFromRaw(DataValue);
		// состояние выходов берут из значения 4 сенсора
		buff = (short) currentEvent.getSensor(4, 0).getValue();
		for (Iterator<heatOutlet> outletsIterator = outlets.iterator(); outletsIterator.hasNext();) {
			heatOutlet currentOutlet = outletsIterator.next();			
			currentOutlet.setFromRead((byte)(buff >> currentOutlet.getIndex() & 1));
		}
	}
		
	/**
	 * Builds the request packet for a command; commands without a builder return null. The EEPROM
	 * and clock writes clear their pending flags as they are built.
	 */
	byte[] Ask(commandType cmd, byte[] params) {
		switch (cmd) {
		case commandEnterBootModeType:
			break;
		case commandExitBootModeType:
			break;
		case commandFirmwareIntegrityType:
			return commandFirmwareIntegrity();
		case commandLoginType:
			return commandSendLogin();
		case commandNone:
			break;
		case commandReadInfoType:
			return commandReadInfo();
		case commandReadLogType:
			return commandReadLog(params);
		case commandReadParamsType:
			// Read-params packs its start index and count into params[0] and params[1], the same
			// layout that getNextParamTo fills.
			return commandReadParams(params[0], params[1]);
		case commandReadRtcType:
			return commandReadRtc();
		case commandReqVersionBootType:
			return commandReqVerBoot(params[0] == 1);
		case commandReqVersionStdType:
			return commandReqVerStd();
		case commandWriteEEPROMType:
			NeedToPostParams = false;
			return commandWriteEEPROM();
		case commandWriteFlashType:
			return commandWriteFlash(params);
		case commandWriteOutletType:
			return commandOutlets(params);
		case commandWriteParamsType:
			return commandWriteParams(params);
		case commandWriteRtcType:
			rtcToUpdate = false;
			return commandWriteRct(new Date());
		default:
			break;
		}
		return null;
	}
	
	/**
	 * A packet is dropped unless its size byte is greater than packetSizePosition and no greater
	 * than the array length, and the byte at size-1 equals checkSum. Only then is it decoded by
	 * its command byte.
	 */
	void Answer(byte[] newPacket) {
		if (newPacket == null) return;
		if (newPacket.length == 0) return;
		if (newPacket[0] == -3) {  //FD 253 root
			if (newPacket.length <= packetSizePosition
					|| toUnsignedInt(newPacket[packetSizePosition]) <= packetSizePosition
					|| toUnsignedInt(newPacket[packetSizePosition]) > newPacket.length) {
				Log.d("heatCon", "bad packet size");
				return;
			}
			inCmd = commandType.GetValue(newPacket[1]);
			if (newPacket[toUnsignedInt(newPacket[packetSizePosition])-1] == checkSum(newPacket)) { // пакет с неверной CRC отбрасывается
				
			} else {
				Log.d("heatCon", "bad CRC");
				return;
			}
			switch (inCmd) {
				case commandNone:
					break;
				case commandLoginType:
					// only the login service answers a login, a pump reached directly does not
					Login.decode(newPacket);
					directConnect = false;
					eventDelegate (this, iHeatListner.PumpHandleType.handleState);
					break;
				case commandReadInfoType:
					decodeReadInfo(newPacket);
					eventDelegate (this, iHeatListner.PumpHandleType.handleEvent);
					break;
				case commandReadParamsType:
					// Values follow from byte 5 in index order: start 10 and count 3 read bytes 5,
					// 6 and 7 into parameters 10, 11 and 12.
					byte startIndex = newPacket[3];
					byte indexCount = newPacket[4];
					for (int z = startIndex; z < startIndex + indexCount; z++) {
						setParamWithIndex(z, newPacket[z + 5 - startIndex]);
					}	
					eventDelegate (this, iHeatListner.PumpHandleType.handleParam);
					break;
				case commandWriteParamsType:
					// A write confirmation that does not answer a pending write request marks
					// those indices for re-reading. Otherwise it clears their order and notifies
					// the listener.
					if (requestedCommand != commandType.commandWriteParamsType) {
						for (int z = newPacket[3]; z < newPacket[3]+newPacket[4]; z++) 
							setParamOrderWithIndex(z, paramOrder.paramOrderRead);
					} else {
						startIndex = newPacket[3];
						indexCount = newPacket[4];
						for (int z = startIndex; z < startIndex + indexCount; z++) 
							setParamOrderWithIndex(z, paramOrder.paramOrderNone);
						eventDelegate (this, iHeatListner.PumpHandleType.handleParam);
					}
					break;
				case commandReadRtcType:
					// Bit 7 of the seconds byte flags a stopped clock; commandWriteRct keeps this
					// bit clear when setting the time.
					rtcIsStoped = (newPacket[3] & 0x80) == 0x80;
					// значения часов пока не используются
					byte rtcSeconds = newPacket[3];
					byte rtcMinutes = newPacket[4];
					byte rtcHours = newPacket[5];
					byte rtcDay = newPacket[7];
					byte rtcMonth = newPacket[8];
					byte rtcYear = newPacket[9];
					eventDelegate (this,iHeatListner.PumpHandleType.handleState);
					break;
				case commandWriteRtcType:
					break;
				case commandWriteEEPROMType:
					break;
				case commandFirmwareIntegrityType:
					firmware.pumpIntegrity = newPacket[3] == 0x01;
					firmware.checkIntegrity = false;
					break;
				case commandReadLogType:
					heatEvent tempEvent = new heatEvent();
					tempEvent.getFromLog(newPacket);
					eventDelegate (this,iHeatListner.PumpHandleType.handleState);
					break;
				case commandWriteOutletType:
					Iterator<heatOutlet> outletsIterator1 = outlets.iterator();
					while (outletsIterator1.hasNext()) {
						heatOutlet currentOutlet = outletsIterator1.next();
						if (currentOutlet.getIndex() == newPacket[3]) {
							currentOutlet.setFromRead(newPacket[4]);
							break;
						}
					}
					eventDelegate (this,iHeatListner.PumpHandleType.handleState);
					break;
				case commandEnterBootModeType:
					break;
				case commandReqVersionBootType:
					answerVersion(newPacket);
					break;
				case commandExitBootModeType:
					break;
				case commandReqVersionStdType:
					answerVersion(newPacket);
					break;
				case commandWriteFlashType:
					// Sector number in two bytes, low first; byte 5 is the sector status mapped
					// through fwOrder, and unknown codes become OrderNone.
					firmware.currentSector = (newPacket[3] & 0xFF) + newPacket[4] * 256;
					firmware.setSectorOrder(firmware.currentSector, fwOrder.GetValue(newPacket[5]));
					eventDelegate (this, iHeatListner.PumpHandleType.handleState);
					break;
			}
		}
		// Uses the command of the last decoded packet, and frees the caller to send its next
		// request.
		if (requestedCommand == inCmd) {
			readyToRequest = true;			
		}
	}

	// данные идут тройками: номер регистра, младший и старший байт значения
	private void DecodeData(byte[] source) {
		int i = 3;
		// The data stops before the checksum byte. For a size of 10, dataEnd is 9, so the triples
		// start at bytes 3 and 6, and the loop stops when i reaches 9.
		int dataEnd = Math.min(source[packetSizePosition] & 0xFF, source.length) - 1;
		while (i + 2 < dataEnd) {
			// The register number is unsigned 0–255, which always fits the 256-entry DataValue.
			int register = source[i] & 0xFF; 
			DataValue[register] = (short) ((source[i + 1] & 0xFF) + ((source[i + 2] & 0xFF)  * 256));
			i += 3;
		}
	}

	private byte[] commandReadInfo() {
		byte[] result = {-90,(commandType.commandReadInfoType.getByte()),4,0};
		result[packetSizePosition] = (byte) result.length;
		result[3] = checkSum(result);
		return result;
	}
	
	private byte[] commandReadParams(byte startIndex, byte paramsCount) {
		byte[] result = {-90,(commandType.commandReadParamsType.getByte()),6,0,0,0};
		result[packetSizePosition] = (byte) result.length;
		result[3] = startIndex;
		result[4] = paramsCount;
		result[5] = checkSum(result);
		return result;				
	}
	
	private byte[] commandWriteEEPROM() {
		byte[] result = {-90,(commandType.commandWriteEEPROMType.getByte()),5,0x15,0};
		result[packetSizePosition] = (byte) result.length;
		result[4] = checkSum(result);
		return result;
	}
	
	/**
	 * The packet is count+6 bytes long: three header bytes, start, count, the values and the
	 * checksum. Start 20 and count 2 give 8 bytes, with parameters 20 and 21 in bytes 5–6. Each
	 * index in the range must exist in pars.
	 */
	private byte[] commandWriteParams(byte[] params) {
		byte[] result = new byte[params[1] + 6];
		result[0] = -90;
		result[1] = commandType.commandWriteParamsType.getByte();
		result[packetSizePosition] = (byte)result.length;
		result[3] = params[0]; // startIndex
		result[4] = params[1]; //paramsCount
		int pos = result[3];
		for (int i=0; i < params[1]; i++) {
			result[5 + pos-result[3]] = getParamByIndex(pos).value.byteValue();
			pos++;
		}	
		result[result.length-1] = checkSum(result);			
		return result;
	}

	private byte[] commandReadRtc() {
		byte[] result = {-90,(commandType.commandReadRtcType.getByte()),4,0};
		result[packetSizePosition] = (byte) result.length;
		result[3] = checkSum(result);
		return result;				
	}
	
	private byte[] commandReqVerStd() {
		byte[] result = {-90,(commandType.commandReqVersionStdType.getByte()),4,0};
		result[packetSizePosition] = (byte) result.length;
		result[3] = checkSum(result);
		return result;				
	}
	
	/**
	 * Each field is stored as BCD through tens*16+units, so 37 seconds becomes 0x37. The year is
	 * stored as an offset from 2000.
	 */
	private byte[] commandWriteRct(Date rtc) {
		  Calendar calendar = GregorianCalendar.getInstance();
		  calendar.setTime(rtc);
		  byte[] result = {-90,(commandType.commandWriteRtcType.getByte()),11,0,1,2,3,4,5,6,8};
		  result[3] = (byte) (((calendar.get(Calendar.SECOND) / 10) * 16)+(calendar.get(Calendar.SECOND) % 10));
		  result[3] = (byte) (result[3] & 0x7F);
		  result[4] = (byte) (((calendar.get(Calendar.MINUTE) / 10) * 16)+(calendar.get(Calendar.MINUTE) % 10));
		  result[5] = (byte) (((calendar.get(Calendar.HOUR_OF_DAY) / 10) * 16)+(calendar.get(Calendar.HOUR_OF_DAY) % 10));
		  // The weekday is a single digit; Calendar's values 1–7 pass through unchanged.
		  result[6] = (byte) ((calendar.get(Calendar.DAY_OF_WEEK) % 10));
		  result[7] = (byte) (((calendar.get(Calendar.DAY_OF_MONTH) / 10) * 16)+(calendar.get(Calendar.DAY_OF_MONTH) % 10));
		  result[8] = (byte) ((((calendar.get(Calendar.MONTH) + 1) / 10) * 16)+((calendar.get(Calendar.MONTH) + 1) % 10));
		  result[9] = (byte) (((((calendar.get(Calendar.YEAR) - 2000)) / 10) * 16)+((calendar.get(Calendar.YEAR) - 2000) % 10));
		  result[packetSizePosition] = (byte) result.length;
		  result[result.length-1] = checkSum(result);
		  return result;
	}
	
	private byte[] commandReqVerBoot(boolean fullVer) {
		if (fullVer){
			byte[] result = {-90,(commandType.commandReqVersionBootType.getByte()),4,-78, 25, 0};
			result[packetSizePosition] = (byte) result.length;
			result[5] = checkSum(result);
			return result;
		} else {
			byte[] result = {-90,(commandType.commandReqVersionBootType.getByte()),4,0};
			result[packetSizePosition] = (byte) result.length;
			result[3] = checkSum(result);
			return result;
		}
	}
	
	private byte[] commandWriteFlash(byte[] params) {
		byte[] result = new byte[134];
		result[0] = -90;
		result[1] = commandType.commandWriteFlashType.getByte();
		result[3] = params[0];
		result[4] = params[1];
		result[packetSizePosition] = (byte) result.length;
		result[133] = checkSum(result);
		return result;
	}

	/**
	 * params[0] is the outlet index and params[1] its new state; the confirming reply carries the
	 * same pair in bytes 3 and 4.
	 */
	private byte[] commandOutlets(byte[] params) {
		byte[] result = {-90,(commandType.commandWriteOutletType.getByte()),6,0,0,0};
		result[packetSizePosition] = (byte) result.length;
		result[3] = params[0]; // startIndex
		result[4] = params[1]; //paramsValue
		result[5] = checkSum(result);
		return result;
	}

	private byte[] commandFirmwareIntegrity() {
		byte[] result = {-90,(commandType.commandFirmwareIntegrityType.getByte()),4,-78, 25, 0};
		result[packetSizePosition] = (byte) result.length;
		result[5] = checkSum(result);
		return result;
	}
	
	/**
	 * Four bytes are added around the text: three header bytes and the checksum. The length
	 * assumes one byte per character, which ASCII encoding gives.
	 */
	private byte[] commandSendLogin() {
		String LoginStr = Login.getAuthString();
		byte[] result = new byte[LoginStr.length() + 4];
		result[0] = -90;
		result[1] = commandType.commandLoginType.getByte();
		result[packetSizePosition] = (byte) (LoginStr.length() + 4);
		System.arraycopy(LoginStr.getBytes(Charset.forName("US-ASCII")), 0, result, 3, LoginStr.length());
		result[result.length-1] = checkSum(result);
		return result;
	}
	
	private byte[] commandReadLog(byte[] params) {
		byte[] result = {-90,(commandType.commandReadLogType.getByte()),7,0,0,0, 0};
		result[packetSizePosition] = (byte) result.length;
		result[3] = params[0];
		result[4] = params[1];
		result[5] = params[2];
		result[6] = checkSum(result);
		return result;
	}

	/**
	 * Reads a byte as 0–255, so length and register bytes above 127 are not taken as negative.
	 */
	public static int toUnsignedInt(byte x) {
	    return x & 0xff;
	}
}
