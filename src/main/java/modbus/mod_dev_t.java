package modbus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A Modbus TCP device: the connection to it and the register access on that connection. */
public class mod_dev_t
{
    public mod_ex mex = new mod_ex();
    public mod_rxtx mxt = new mod_rxtx();

    /** Returns 0 once connected, 1 when no socket could be opened within timeout_s seconds. */
    public int Connect(String host, int port, int timeout_s)
    {
        try
        {
            mex.skt = new Socket();
            mex.skt.connect(new InetSocketAddress(host, port), timeout_s * 1000);
            mex.skt.setSoTimeout(timeout_s * 1000);
            mex.dis = mex.skt.getInputStream();
            mex.dos = mex.skt.getOutputStream();
            return 0;
        }
        catch (IOException io)
        {
            return 1;
        }
    }
}
