package modbus;

import java.nio.charset.StandardCharsets;

/**
 * Register access on the device: 0x03 reads a holding register, 0x41 and 0x42 read and write the
 * text of a channel register, or of a config register with channel 0xFF.
 */
public class mod_rxtx
{
    byte slave_addr = 1;

    public void SetSlaveAddress(byte addr)
    {
        slave_addr = addr;
    }

    /** Returns the holding register's value as unsigned decimal text, or null. */
    public String ReadReg(mod_ex mex, int reg)
    {
        byte[] rsp = mex.Exchange(slave_addr, new byte[] { 0x03, (byte) (reg >> 8), (byte) reg, 0, 1 });
        if (rsp == null) return null;
        return Integer.toString((rsp[2] & 0xFF) << 8 | (rsp[3] & 0xFF));
    }

    /** Returns the text of register reg of channel chn, or null. */
    public String ReadReg(mod_ex mex, int chn, int reg)
    {
        byte[] rsp = mex.Exchange(slave_addr, new byte[] { 0x41, (byte) (reg >> 8), (byte) reg, (byte) chn });
        if (rsp == null) return null;
        return new String(rsp, 2, rsp[1] & 0xFF, StandardCharsets.US_ASCII);
    }

    /** Returns 0 when the device took val, 1 otherwise. */
    public int WriteReg(mod_ex mex, int chn, int reg, String val)
    {
        byte[] txt = val.getBytes(StandardCharsets.US_ASCII);
        byte[] pdu = new byte[5 + txt.length];
        pdu[0] = 0x42;
        pdu[1] = (byte) (reg >> 8);
        pdu[2] = (byte) reg;
        pdu[3] = (byte) chn;
        pdu[4] = (byte) txt.length;
        System.arraycopy(txt, 0, pdu, 5, txt.length);
        return mex.Exchange(slave_addr, pdu) == null ? 1 : 0;
    }

    public String ReadCfgReg(mod_ex mex, int reg)
    {
        return ReadReg(mex, 0xFF, reg);
    }

    public int WriteCfgReg(mod_ex mex, int reg, String val)
    {
        return WriteReg(mex, 0xFF, reg, val);
    }

    public boolean StrToBool(String str)
    {
        return str.equals("1") || str.equalsIgnoreCase("true");
    }
}
