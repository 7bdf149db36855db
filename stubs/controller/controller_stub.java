// Stand-in for the building-automation controller, not the controller: a plain Modbus TCP device on port 502 serving the units of a data file. Start: java stubs/controller/controller_stub.java stubs/controller/units.properties
package controller;

import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

public class controller_stub
{
    /** Registers as text: "unit.reg" for a unit's registers, "unit.chn.reg" for a channel's. */
    public static Properties regs;
    public static ServerSocket server;
    static int sel_unit = 0;
    static int sel_chn = 0;
    static final Set<Integer> CFG_REGS = Set.of(827, 830, 836, 837, 838, 839, 855);
    static final Set<Integer> CHN_REGS = Set.of(606, 608, 609, 610, 612);

    /** Loads the data file named by args[0] and serves it on port 502 until the process ends. */
    public static void main(String[] args) throws IOException
    {
        regs = new Properties();
        try (FileReader in = new FileReader(args[0]))
        {
            regs.load(in);
        }
        sel_unit = 0;
        sel_chn = 0;
        ServerSocket srv = new ServerSocket(502);
        server = srv;
        new Thread(() ->
        {
            try
            {
                while (true)
                {
                    Socket skt = srv.accept();
                    new Thread(() -> Serve(skt)).start();
                }
            }
            catch (IOException io) {}
        }).start();
    }

    static void Serve(Socket skt)
    {
        try (skt)
        {
            DataInputStream in = new DataInputStream(skt.getInputStream());
            OutputStream out = skt.getOutputStream();
            while (true)
            {
                byte[] hdr = new byte[7];
                in.readFully(hdr);
                byte[] pdu = new byte[((hdr[4] & 0xFF) << 8 | (hdr[5] & 0xFF)) - 1];
                in.readFully(pdu);
                byte[] rsp = Answer(hdr[6] & 0xFF, pdu);
                hdr[4] = (byte) ((rsp.length + 1) >> 8);
                hdr[5] = (byte) (rsp.length + 1);
                out.write(hdr);
                out.write(rsp);
            }
        }
        catch (IOException io) {}
    }

    /** Index of the unit with this slave address (cfg 830), or -1. */
    static int UnitOf(int unit_id)
    {
        for (int u = 0; regs.containsKey(u + ".830"); u++)
        {
            if (Integer.decode(regs.getProperty(u + ".830")) == unit_id) return u;
        }
        return -1;
    }

    static boolean HasChn(int u, int c)
    {
        return regs.containsKey(u + "." + c + ".838");
    }

    static byte[] Refuse(int fc, int code)
    {
        return new byte[] { (byte) (fc | 0x80), (byte) code };
    }

    static synchronized byte[] Answer(int unit_id, byte[] pdu)
    {
        int fc = pdu[0] & 0xFF;
        int reg = (pdu[1] & 0xFF) << 8 | (pdu[2] & 0xFF);
        if (fc != 0x03 && fc != 0x41 && fc != 0x42) return Refuse(fc, 0x01);
        // Config registers (channel 0xFF) belong to the selected unit and channel, whatever the
        // unit id; everything else to the unit whose slave address is the unit id.
        int chn = fc == 0x03 ? 0 : pdu[3] & 0xFF;
        int u = sel_unit;
        int c = sel_chn;
        if (chn != 0xFF)
        {
            u = UnitOf(unit_id);
            c = chn;
            if (u < 0) return Refuse(fc, 0x0B);
        }
        if (fc == 0x03)
        {
            int val = Integer.decode(regs.getProperty(u + "." + reg, "0"));
            return new byte[] { 0x03, 2, (byte) (val >> 8), (byte) val };
        }
        if (!(chn == 0xFF ? CFG_REGS : CHN_REGS).contains(reg)) return Refuse(fc, 0x02);
        if (!HasChn(u, c)) return Refuse(fc, 0x03);
        if (fc == 0x41)
        {
            String val = reg == 827 ? Integer.toString(sel_unit) : reg == 836 ? Integer.toString(sel_chn)
                : regs.getProperty(u + "." + c + "." + reg, regs.getProperty(u + "." + reg, "0"));
            byte[] txt = val.getBytes(StandardCharsets.US_ASCII);
            byte[] rsp = new byte[2 + txt.length];
            rsp[0] = 0x41;
            rsp[1] = (byte) txt.length;
            System.arraycopy(txt, 0, rsp, 2, txt.length);
            return rsp;
        }
        String val = new String(pdu, 5, pdu[4] & 0xFF, StandardCharsets.US_ASCII);
        if (reg == 827 || reg == 836)
        {
            int idx;
            try { idx = Integer.parseInt(val); }
            catch (NumberFormatException nfe) { return Refuse(fc, 0x03); }
            // A unit is there when its channel 0 is; selecting it selects that channel.
            if (reg == 827 ? !HasChn(idx, 0) : !HasChn(u, idx)) return Refuse(fc, 0x03);
            if (reg == 827) sel_unit = idx;
            sel_chn = reg == 827 ? 0 : idx;
        }
        else
        {
            regs.setProperty(u + "." + c + "." + reg, val);
        }
        System.out.println("write reg " + reg + (chn == 0xFF ? " config" : " unit " + u + " chn " + c) + " = " + val);
        return Arrays.copyOf(pdu, 4);
    }
}
