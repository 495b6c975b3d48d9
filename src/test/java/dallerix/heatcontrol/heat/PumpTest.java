package dallerix.heatcontrol.heat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/** The pump's side of the protocol: answer frames, the login, parameter pages and states. */
@RunWith(RobolectricTestRunner.class)
public class PumpTest {

    /**
     * The pump only parses the frames it is given, so the address, port and timeout are never used
     * to open a connection here.
     */
    private final Pump pump = new Pump(RuntimeEnvironment.getApplication(), "127.0.0.1", 1, 1000);

    /** 0xFD, command, length, payload, and the sum of the bytes before it. */
    public static byte[] frame(int command, byte... payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xFD;
        frame[1] = (byte) command;
        // The length counts the whole frame, header and checksum included, so a payload of 4 bytes
        // gives 8.
        frame[2] = (byte) frame.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] += frame[i];
        return frame;
    }

    @Test
    public void answersWithABadChecksumOrSizeAreDropped() {
        byte[] version = frame(0x33, (byte) 21, (byte) 3, (byte) 0xBF, (byte) 0x01);
        // Raising the checksum by one no longer matches the sum of the other bytes.
        version[version.length - 1]++;
        pump.Answer(version);
        byte[] tooLong = frame(0x33, (byte) 21, (byte) 3, (byte) 0xBF, (byte) 0x01);
        // The length byte says 40 while the frame holds only 8 bytes.
        tooLong[2] = 40;
        pump.Answer(tooLong);
        // The serial is still "00000", so neither broken frame was taken.
        assertEquals("00000", pump.toString());

        // The version payload is firmware low, firmware high, then the serial low byte first:
        // 0x01BF is 447, and firmware 3 and 21 read as "03.21".
        pump.Answer(frame(0x33, (byte) 21, (byte) 3, (byte) 0xBF, (byte) 0x01));
        assertEquals("00447", pump.toString());
        assertEquals("03.21", pump.firmware.toString());
    }

    @Test
    public void loginAnswerGivesTheStateAndThePermission() {
        // The first payload byte is the login status, and 1 means the login failed.
        pump.Answer(frame(0x77, (byte) 1));
        assertEquals(Pump.hcsState.hcsLoginFail, pump.Login.state);
        assertFalse(pump.Login.permissionRecieved);

        byte[] text = "<perm>Uo</perm><till>20271231</till><sess>3</sess>".getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[text.length + 1];
        System.arraycopy(text, 0, payload, 1, text.length);
        pump.Answer(frame(0x77, payload));
        assertEquals(Pump.hcsState.hscLoginOk, pump.Login.state);
        assertTrue(pump.Login.permissionRecieved);
        assertEquals("Uo", pump.Login.perm);
        assertTrue(pump.Login.acOutputControl());
        assertEquals(3, pump.Login.sessions);
        assertFalse(pump.isDirectConnect());
    }

    @Test
    public void sensorDataGivesValuesOutletsAndThePumpTime() {
        // house 21.5 °C, outlets 0 and 1 on, 31.12.2026 23:59:58 in BCD
        pump.Answer(frame(0x02, (byte) 0x01, (byte) 0x58, (byte) 0x01, (byte) 0x40, (byte) 0x03, (byte) 0x00,
                (byte) 0x71, (byte) 0x58, (byte) 0x59, (byte) 0x72, (byte) 0x23, (byte) 0x31,
                (byte) 0x73, (byte) 0x12, (byte) 0x26));
        // Register 1 holds 0x0158, which is 344; at 1/16 °C per count that is 21.5 °C.
        assertEquals(21.5, pump.currentEvent.getSensor(0, 1).getValue(), 0);
        // Outlet register 0x40 holds 3, so bit 1 is set and bit 2 is clear.
        assertEquals(1, pump.outlets.get(1).getState());
        assertEquals(0, pump.outlets.get(2).getState());
        // The BCD words give 58 s and 59 min, 23 h and day 31, then month 12 and year 26.
        assertEquals("31.12.2026 23:59:58", pump.currentEvent.getTimeString());
    }

    @Test
    public void parametersAreReadInRunsOfConsecutiveIndexes() {
        byte[] page = new byte[2];
        // The first read run starts at index 1, and page[1] holds its count of 2.
        assertEquals(1, pump.getNextParamTo(page, Pump.paramOrder.paramOrderRead));
        assertEquals(2, page[1]);
        // A page answer carries the start index, the count and then one value per index, so
        // parameter 2 gets 22.
        pump.Answer(frame(0x03, (byte) 1, (byte) 2, (byte) 5, (byte) 22));
        assertEquals(22, pump.getParamByIndex(2).getValue().intValue());
        // With indexes 1 and 2 answered, the next run starts at 33 and holds one index.
        assertEquals(33, pump.getNextParamTo(page, Pump.paramOrder.paramOrderRead));
        assertEquals(1, page[1]);
        // No value is waiting to be written, so the write search returns -1.
        assertEquals(-1, pump.getNextParamTo(page, Pump.paramOrder.paramOrderWrite));
    }

    @Test
    public void aChangedValueIsHeldInItsLimitsAndQueuedUntilThePumpConfirmsIt() {
        heatParam preset = pump.getParamByIndex(2);
        pump.Answer(frame(0x03, (byte) 2, (byte) 1, (byte) 22));
        // Setting the value that was just read queues nothing.
        preset.setValue(22);
        assertEquals(Pump.paramOrder.paramOrderNone, preset.order);
        // 70 is above the limit and is held at 60, which queues a write.
        preset.setValue(70);
        assertEquals(60, preset.getValue().intValue());
        assertEquals(Pump.paramOrder.paramOrderWrite, preset.order);

        byte[] page = new byte[2];
        pump.getNextParamTo(page, Pump.paramOrder.paramOrderWrite);
        byte[] request = pump.Ask(Pump.commandType.commandWriteParamsType, page);
        // The value follows the 3 header bytes, the start index and the count, so it sits at byte
        // 5.
        assertEquals(60, request[5]);
        // a read that crosses the write does not cancel it
        pump.Answer(frame(0x03, (byte) 2, (byte) 1, (byte) 22));
        assertEquals(Pump.paramOrder.paramOrderWrite, preset.order);
        // A 0x04 answer confirms the write only while a write command is the one requested, so
        // that is set first.
        pump.requestedCommand = Pump.commandType.commandWriteParamsType;
        pump.Answer(frame(0x04, (byte) 2, (byte) 1, (byte) 60));
        assertEquals(Pump.paramOrder.paramOrderNone, preset.order);
    }

    @Test
    public void aParameterWithoutMultiOrHiddenIsShownUnscaledAndAlignedValuesRound() throws Exception {
        Element el = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("param");
        el.setAttribute("Index", "7");
        heatParam plain = new heatParam(el);
        // With no Multi attribute, the aligned value is stored as it is.
        assertTrue(plain.Visible);
        plain.setAlignedValue(21);
        assertEquals(21, plain.getValue().intValue());

        el.setAttribute("Multi", "0.1");
        el.setAttribute("MaxValue", "300");
        heatParam tenths = new heatParam(el);
        // With Multi 0.1, 21.5 is stored as 215, which stays under the MaxValue of 300, and reads
        // back as 21.5.
        tenths.setAlignedValue(21.5);
        assertEquals(215, tenths.getValue().intValue());
        assertEquals("21.5", String.format("%.1f", tenths.getAlignedValue()));
    }

    @Test
    public void stateTextFollowsTheConnection() {
        pump.setConnected(defines.connectState.stateConnecting);
        // "Connecting..." while the connection is being made, "Waiting for data" once it is up,
        // "No answer" after a timeout.
        assertEquals("Подключение...", pump.getPumpState());
        pump.setConnected(defines.connectState.stateConnected);
        assertEquals("Ожидание данных", pump.getPumpState());
        pump.setConnected(defines.connectState.stateTimeout);
        assertEquals("Нет ответа", pump.getPumpState());
        // Login status 4 makes the login-fail state read "User blocked".
        pump.Answer(frame(0x77, (byte) 4));
        pump.setConnected(defines.connectState.stateLoginFail);
        assertEquals("Пользователь заблокирован", pump.getPumpState());
        // No version answer came, so there is still no serial.
        assertNull(pump.serialNo);
    }
}
