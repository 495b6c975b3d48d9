package dallerix.heatcontrol;

import static dallerix.heatcontrol.heat.PumpTest.frame;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older protocol class: the bytes of its answers are read as unsigned. */
@RunWith(RobolectricTestRunner.class)
public class PumpTest {

    private final Pump pump = new Pump(RuntimeEnvironment.getApplication(), "127.0.0.1", 1, 1000);

    @Test
    public void answerLengthsIndexesAndValuesAbove127AreUnsigned() {
        // sensor data of 43 registers (133 bytes), register 1 at 21.5 °C
        byte[] registers = new byte[43 * 3];
        for (int i = 0; i < 43; i++) registers[3 * i] = (byte) i;
        registers[4] = 0x58;
        registers[5] = 0x01;
        pump.Answer(frame(0x02, registers));
        assertEquals(21.5, pump.currentEvent.Temp[1], 0);

        // a page of 128 parameters from 1: parameter 2 holds 200
        byte[] page = new byte[130];
        page[0] = 1;
        page[1] = (byte) 128;
        page[3] = (byte) 200;
        page[126] = 3;
        pump.Answer(frame(0x03, page));
        assertEquals(200, pump.getParamByIndex(2).Value.intValue());
        assertEquals(3, pump.getParamByIndex(125).Value.intValue());

        pump.Answer(frame(0x53, (byte) 200, (byte) 0, (byte) 0x01));
        assertEquals(Pump.fwOrder.AnswerWrited, pump.firmware.getSectorOrder(200));
    }
}
