package modbus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** One Modbus TCP exchange at a time with the device on skt. */
public class mod_ex
{
    public Socket skt;
    public InputStream dis;
    public OutputStream dos;
    int trans_id = 0;

    /**
     * Sends pdu to the unit with slave address unit_id and returns the reply's PDU, or null on a
     * time-out, an I/O error or an exception reply.
     */
    byte[] Exchange(byte unit_id, byte[] pdu)
    {
        trans_id = (trans_id + 1) & 0xFFFF;
        // MBAP header: transaction id, protocol id 0, length of unit id and PDU, unit id.
        byte[] req = new byte[7 + pdu.length];
        req[0] = (byte) (trans_id >> 8);
        req[1] = (byte) trans_id;
        req[4] = (byte) ((pdu.length + 1) >> 8);
        req[5] = (byte) (pdu.length + 1);
        req[6] = unit_id;
        System.arraycopy(pdu, 0, req, 7, pdu.length);
        try
        {
            dos.write(req);
            dos.flush();
            DataInputStream in = new DataInputStream(dis);
            byte[] hdr = new byte[7];
            in.readFully(hdr);
            byte[] rsp = new byte[((hdr[4] & 0xFF) << 8 | (hdr[5] & 0xFF)) - 1];
            in.readFully(rsp);
            // An exception reply has the top bit of the function code set.
            return (rsp[0] & 0x80) != 0 ? null : rsp;
        }
        catch (IOException io)
        {
            return null;
        }
    }
}
