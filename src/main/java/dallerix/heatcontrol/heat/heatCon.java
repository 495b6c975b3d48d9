/*
 * Runs the TCP link to one pump controller on a background thread named PUMP. The constructor
 * builds the Pump model and starts the loop. Each pass sleeps, opens the socket if there is none,
 * passes any received bytes to Pump.Answer, and then, when the previous request is answered or
 * timed out, lets transfert choose the next request, which Pump.Ask encodes and Send writes.
 * readyToRequest, requestTimeout and fromLastRequest are shared with the Pump and pace the
 * requests. Close stops the loop from another thread by setting terminated, clearing localPump and
 * closing the socket.
 */
package dallerix.heatcontrol.heat;

import android.content.Context;

import dallerix.heatcontrol.iHeatListner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Random;
import java.util.Timer;

public class heatCon
{
    /**
     * Milliseconds the loop sleeps on each pass.
     */
    private int communicateTimeout = 100;
    private String netAddress;
    private String aNetAddress;
    private int netPort;
    private int netRequestPeriod;
    private Socket netSocket;
    private OutputStream outputStream;
    private InputStream inputStream;
    byte[] readBuffer = new byte[512];
    private Timer fetchTimer;
    volatile boolean terminated = false;
    public Pump localPump;
    /**
     * Gaps in milliseconds. forService is the minimum time since the last request before a queued
     * command is sent. The constructor replaces forPing with the request period. forRequest is how
     * long to wait for a reply before giving up.
     */
    int forService = 100;
    int forPing = 1000;
    int forRequest = 3000;
    Date fromLastRequest = new Date();
    private iHeatListner evtDelegate ;
    public Object Tag = new Object();
    public Number serialNo;
    public Number firmwareCRC;
    public Date rtcToUpdate;
    boolean initParamRead = false;
    int firstTimeRequestParams;
    int firstTimeRequest;
    int firstTimeSlider;
    Boolean needPostParams;
    byte requestedCommand ;
    Byte verHi;
    Byte verLow;
    Byte verUpdHi;
    Byte verUpdLow;

    byte[] fwData;
    short fwSize;
    short updateStep;
    short prevUpdateStep;
    int prevSector;
    short toBootMode;
    byte[] sectorOrder = new byte[0x10000];
    byte[] paramsWereRead = new byte[256];
    byte[] paramsToWrite = new byte[256];
    byte[] paramsOrder = new byte[256];
    short[] DataValue = new short[256];
    boolean bootMode;
    boolean fwIsOk;
    Thread communicateThread;
    int reconnectTimeout;
    int requestTimeout;
    boolean readyToRequest;
    int timerDividerControl;
    int rnd = new Random().nextInt (1000);
    public iHeatListner getEvtDelegate() {return evtDelegate;}

    /**
     * Also forwards the delegate to the Pump, so localPump must be set; after Close it is null.
     */
    public void setEvtDelegate(iHeatListner evtDelegate) {
        this.evtDelegate = evtDelegate;
        localPump.setEvtDelegate(evtDelegate);
    }

    /**
     * The thread starts last, so the loop sees a Pump that already has its login, number and
     * password set.
     */
    public heatCon(Context contextP, String host, int port, int reqPeriod, int number, String login, String pass)
    {

        forPing = reqPeriod;
        localPump = new Pump(contextP, host, port, forPing);
        localPump.Login.login = login;
        localPump.setNumber(number);
        localPump.Login.password = pass;
        communicateThread = new Thread(Communicate,"PUMP");
        communicateThread.setPriority(Thread.MIN_PRIORITY);
        communicateThread.start();
    }

    private Runnable Communicate = new Runnable()
    {
        @Override
        public void run()
        {
            while (!terminated)
            {
                try { Thread.sleep(communicateTimeout); } catch (InterruptedException e) { e.printStackTrace(); }
                // Close() clears the field from another thread after setting terminated, so each
                // pass works on its own copy.
                Pump localPump = heatCon.this.localPump;
                if (localPump == null) break;
                // A pass that opens a socket still returns false. Serial number and login state
                // are reset so the login handshake starts again on the new link.
                if (!CheckConnect()&&(!terminated))
                {
                    localPump.setConnected(defines.connectState.stateConnecting);
                    if (localPump != null)
                    {
                        localPump.serialNo = null;
                        localPump.Login.state = Pump.hcsState.hcsNone;
                    }
                }
                else if (Recieve())
                {
                    // Recieve also returns true when no bytes were waiting, so this branch runs on
                    // every pass while the stream exists.
                    if (!terminated)
                    {
                        // Both a failed login and an offline pump are reported as stateLoginFail.
                        switch (localPump.Login.state)
                        {
                            case hcsLoginFail:
                                localPump.setConnected(defines.connectState.stateLoginFail);
                                break;
                            case hcsPumpOffline:
                                localPump.setConnected(defines.connectState.stateLoginFail);
                                break;
                            default:
                                break;
                        }
                    }
                    if (localPump != null)
                    {
                        // A request is still outstanding. Once forRequest ms pass without
                        // readyToRequest being set again, the wait ends and a timeout is reported.
                        // For example, a request sent at 0 ms is given up at 3000 ms.
                        if (!localPump.readyToRequest)
                        {
                            Date date = new Date();
                            if (date.getTime() - localPump.requestTimeout.getTime() >= forRequest)
                            {
                                localPump.readyToRequest = true;
                                localPump.setConnected(defines.connectState.stateTimeout);
                            }
                        }
                        else
                        {
                            // Connected is reported once login succeeded or a serial number is
                            // known.
                            if ((localPump.Login.state == Pump.hcsState.hscLoginOk)||(localPump.serialNo != null))
                                localPump.setConnected(defines.connectState.stateConnected);
                            transfert();
                        }

                    }
                }
            }
        }
    };

    public void Close()
    {
        // The delegate is notified before localPump is cleared, so the listener still receives the
        // pump object.
        if (evtDelegate != null)
            evtDelegate.handleEvent(this.localPump, iHeatListner.PumpHandleType.handleTerminate);
        // The loop may be sleeping; it leaves on its next check of terminated or of the cleared
        // pump.
        terminated = true;
        localPump = null;
        CloseConnect();
    }

    private void OpenConnect()
    {
        // Any old socket is closed first. The Socket constructor blocks until connected. On
        // failure the fields are cleared, so CheckConnect tries again on a later pass.
        if (netSocket != null) CloseConnect();

        try
        {
            netSocket = new Socket(localPump.pumpHost, localPump.pumpPort);
            outputStream = netSocket.getOutputStream();
            inputStream = netSocket.getInputStream();
        }
        catch (Exception e)
        {
            CloseConnect();
            System.out.println("init error: " + e);
        }
    }

    /**
     * Synchronized because both the loop thread and the caller of Close reach it.
     */
    private synchronized void CloseConnect()
    {
        if (netSocket == null) return;
        try {
            netSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        outputStream = null;
        inputStream = null;
        netSocket = null;
    }

    private boolean CheckConnect()
    {
        if (netSocket == null)
        {
            OpenConnect();
            return false;
        }
        return true;
    }

    private boolean Recieve()
    {
        // Close() may clear these fields from another thread while this one reads.
        Pump localPump = this.localPump;
        InputStream inputStream = this.inputStream;
        if (inputStream == null)
        {
            CloseConnect();
            return false;
        }
        try
        {

            // Reading only what is already available keeps the loop from blocking, so sending
            // continues while the controller is silent.
            if (inputStream.available() > 0)
            {
                int i = inputStream.read(readBuffer, 0, readBuffer.length);
                if (i > 0 && localPump != null)
                {
                    localPump.Answer(readBuffer);
                }
            }
        }
        catch (IOException e)
        {
            CloseConnect();
            return false;
        }
        return true;
    }

    private void Send(Pump.commandType requestedCommand,byte[] data)
    {
        Pump localPump = this.localPump; // Close() may clear the field meanwhile
        if (localPump == null) return;
        byte[] writeBuffer = localPump.Ask(requestedCommand,data);
        // Ask returns null when there is nothing to send, and then the busy state below is not
        // set.
        if (writeBuffer == null) return;
        try
        {
            outputStream.write(writeBuffer, 0, writeBuffer.length);
            fromLastRequest = new Date();
            // Marks the link busy until a reply or a timeout; requestTimeout is the start of the
            // wait measured in the loop.
            localPump.requestedCommand = requestedCommand;
            localPump.readyToRequest = false;
            localPump.requestTimeout = new Date();
        }
        catch (Exception e)
        {
            CloseConnect();
        }
        return;
    }

    /**
     * Picks at most one request per pass, in priority order: entering boot mode, login or version
     * request while no serial number is known, outlet writes, clock write, EEPROM write, parameter
     * write, parameter read. Every branch except the outlets returns once it has sent. When
     * nothing was sent, a status read goes out once forPing ms have passed since the last request
     * and since the last event.
     */
    private void transfert()
    {
        Pump localPump = this.localPump; // Close() may clear the field meanwhile
        if (localPump == null) return;
        Date date = new Date();
        if (date.getTime() - fromLastRequest.getTime() > forService)
        {
            // Nothing is sent while the controller is in boot mode.
            if (localPump.bootMode) return;
            if (localPump.toBootMode == Pump.commandType.commandEnterBootModeType)
            {
                // The boot-mode command goes out only once parameter 125 holds 3. Otherwise the
                // value is set to 3 and the check repeats on a later pass.
                if (localPump.getParamWithIndex(125).value == 3)
                {
                    localPump.toBootMode = Pump.commandType.commandNone;
                    Send(Pump.commandType.commandEnterBootModeType, null);
                    localPump.serialNo = null;
                    localPump.firmware.checkIntegrity = true;
                    return;
                }
                else localPump.getParamWithIndex(125).setValue(3);
            }
            // Without a serial number, login is sent first; after that the version is requested.
            if (localPump.serialNo == null)
            {
                if (localPump.Login.state == Pump.hcsState.hcsNone)
                {
                    Send(Pump.commandType.commandLoginType, null);
                    return;
                }
                else
                {
                    Send(Pump.commandType.commandReqVersionStdType, new byte[]{0});
                    return;
                }
            }
            // Outlets do not return after sending, so several can be written in one pass before
            // the checks below. An outlet that cannot be written, because parameter 125 is not 3
            // or the login lacks output control, has its pending flag dropped.
            for (int i = 0; i < localPump.outlets.size(); i++)
            {
                Pump.heatOutlet outlet = localPump.outlets.get(i);
                if (outlet.toUpdate)
                {
                    if ((localPump.getParamWithIndex(125).getValue() == 3)&&(localPump.Login.acOutputControl()))
                    {
                        byte[] outletState = new byte[2];
                        // Payload is two bytes, index then state, each cut to a byte.
                        outletState[0] = (byte) outlet.getIndex();
                        outletState[1] = (byte) outlet.getState();
                        Send(Pump.commandType.commandWriteOutletType,outletState);
                    }
                    else outlet.toUpdate = false;
                    outlet.waitForSend = false;
                }
            }
            if (localPump.rtcToUpdate)
            {
                Send(Pump.commandType.commandWriteRtcType,null);
                return;
            }
            else if (localPump.NeedToPostParams)
            {
                Send(Pump.commandType.commandWriteEEPROMType,null);
                return;
            }
            else
            {
                // getNextParamTo fills page and returns -1 when nothing is pending. page is cleared
                // before the read search.
                byte[] page =  {0,0};
                if (localPump.getNextParamTo(page, Pump.paramOrder.paramOrderWrite) != -1)
                {
                    Send(Pump.commandType.commandWriteParamsType, page);
                    return;
                }
                page[0] = 0;
                page[1] = 0;
                if (localPump.getNextParamTo(page, Pump.paramOrder.paramOrderRead) != -1)
                {
                    Send(Pump.commandType.commandReadParamsType, page);
                    return;
                }
            }
        }
        // Both gaps must exceed forPing. With forPing 1000, a request 1500 ms ago but an event 400
        // ms ago sends nothing.
        if (new Date().getTime() - fromLastRequest.getTime() > forPing)
        {
            long now;
            long lastEvent;
            try
            {
                now = new Date().getTime();
                lastEvent = localPump.currentEvent.localTime.getTime();
            }
            catch (Exception e)
            {
                // If the event time cannot be read, it is set to now, which postpones the ping by
                // a full period.
                localPump.currentEvent.localTime = new Date();
                return;
            }
            if (now - lastEvent > forPing)
                Send(Pump.commandType.commandReadInfoType, null);
        }
    }
}
