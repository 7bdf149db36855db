/*
 * Shows and edits one channel of a remote I/O controller over Modbus TCP from a Swing applet. The
 * constructor places fixed-position widgets. init connects to port 502 of the host the applet came
 * from, picks a unit and channel by writing config registers, loads that channel into bas_cfg with
 * ReadData and paints it with UpdateForm. The Apply button writes the override value and switch
 * back, re-reads the live values and repaints. A one-shot timer then restores the status text
 * after two seconds. CloseAll, run from destroy or when init fails, closes the shared streams
 * recorded in m_flags.
 */
package MonitorChannel;

import Misc.Converter;

import bas_remote.bas_cfg_t;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import modbus.mod_dev_t;
import modbus.mod_ex;
import modbus.mod_rxtx;

public class MonitorChannelJApplet extends javax.swing.JApplet 
{
    private static final long serialVersionUID = 1L;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.JButton BnApply;
    private javax.swing.JCheckBox CkbOverride;
    private javax.swing.JLabel LblChnNum;
    private javax.swing.JLabel LblChnName;
    private javax.swing.JLabel LblChnStatus;
    private javax.swing.JLabel LblChnType;
    private javax.swing.JLabel LblOverrideVal;
    private javax.swing.JLabel LblValue;
    private javax.swing.JRadioButton RbnOverrideOn;
    private javax.swing.JRadioButton RbnOverrideOff;
    private javax.swing.JRadioButton RbnValueOn;
    private javax.swing.JRadioButton RbnValueOff;
    private javax.swing.JTextField EbxValue;
    private javax.swing.JTextField EbxOverrideVal;
    /**
     * Local mirror of the selected channel's settings: ReadData fills it, UpdateForm displays it
     * and the Apply handler edits it before writing.
     */
    bas_cfg_t bas_cfg = new bas_cfg_t();
    bas_cfg_t temp_cfg = new bas_cfg_t();
    Converter conv = new Converter();
    /**
     * Connection object; mex and mod are copied from it only after Connect succeeds, so they stay
     * null if init returns early.
     */
    private mod_dev_t comBas = new mod_dev_t();
    private mod_ex mex;
    private mod_rxtx mod;
    /**
     * One-based while parameters are parsed, then zero-based for the rest of init and for register
     * addressing.
     */
    int cur_unit=1;
    int cur_chn = 1;
    Timer timer;
    static Socket skt;
    static InputStream dis;
    static OutputStream dos;
    /**
     * Bit set of SKT_BIT, DIS_BIT and DOS_BIT marking which static stream objects are still open;
     * static, so shared by every instance of the applet.
     */
    static byte m_flags=0;

private void initComponents()
{
}

    /** Creates the applet form */
    public MonitorChannelJApplet() 
    {
        // Null layout: every widget below is placed by its own setBounds rectangle.
        getContentPane().setLayout(null);

        LblChnName = new javax.swing.JLabel();
        LblChnName.setFont(new Font("Lucida Sans", Font.BOLD, 10));
        LblChnName.setText("LblChnName");
        LblChnName.setBounds(40, 70, 180, 20);
        getContentPane().add(LblChnName);

        buttonGroup1 = new javax.swing.ButtonGroup();
        RbnValueOn = new javax.swing.JRadioButton();
        RbnValueOn.setFont(new Font("Luxi Sans", Font.BOLD, 10));
        RbnValueOn.setText("ON");
        RbnValueOn.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // The value radio buttons are disabled so they only display the current binary state; the
        // override pair stays enabled for editing.
        RbnValueOn.setEnabled(false);
        RbnValueOn.setBounds(230, 80, 51, 15);
        buttonGroup1.add(RbnValueOn);
        getContentPane().add(RbnValueOn);

        RbnValueOff = new javax.swing.JRadioButton();
        RbnValueOff.setFont(new Font("Luxi Sans", Font.BOLD, 10));
        RbnValueOff.setText("OFF");
        RbnValueOff.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        RbnValueOff.setEnabled(false);
        RbnValueOff.setBounds(290, 80, 51, 13);
        buttonGroup1.add(RbnValueOff);
        getContentPane().add(RbnValueOff);

        buttonGroup2 = new javax.swing.ButtonGroup();
        RbnOverrideOn = new javax.swing.JRadioButton();
        RbnOverrideOn.setFont(new Font("Luxi Sans", Font.BOLD, 10));
        RbnOverrideOn.setText("ON");
        RbnOverrideOn.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        RbnOverrideOn.setBounds(390, 80, 50, 15);
        buttonGroup2.add(RbnOverrideOn);
        getContentPane().add(RbnOverrideOn);

        RbnOverrideOff = new javax.swing.JRadioButton();
        RbnOverrideOff.setFont(new Font("Luxi Sans", Font.BOLD, 10));
        RbnOverrideOff.setText("OFF");
        RbnOverrideOff.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        RbnOverrideOff.setBounds(460, 80, 50, 15);
        buttonGroup2.add(RbnOverrideOff);
        getContentPane().add(RbnOverrideOff);

        // The placeholder texts set here are replaced by UpdateForm once init has read the
        // channel.
        LblChnStatus = new javax.swing.JLabel();
        LblChnStatus.setFont(new Font("Lucida Sans", Font.BOLD, 10));
        LblChnStatus.setForeground(java.awt.Color.RED);
        LblChnStatus.setText("LblChnStatus");
        LblChnStatus.setBounds(40, 110, 180, 20);
        getContentPane().add(LblChnStatus);

        CkbOverride = new javax.swing.JCheckBox();
        CkbOverride.setBounds(230, 110, 71, 20);
        CkbOverride.setFont(new Font("Luxi Sans", Font.BOLD, 10));
        CkbOverride.setText("Override");
        CkbOverride.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        getContentPane().add(CkbOverride);

        BnApply = new javax.swing.JButton();
        BnApply.setFont(new Font("Luxi Sans", Font.BOLD, 10));
        BnApply.setText("Apply");
        BnApply.setBounds(390, 110, 100, 20);
        // Reacts to mouse clicks only, not to action events such as a keyboard press of the
        // button.
        BnApply.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent e) 
            {
                BnApplyMouseClicked(e);
            }
        });

        getContentPane().add(BnApply);

        LblChnNum = new javax.swing.JLabel();
        LblChnNum.setFont(new java.awt.Font("Dialog", Font.BOLD, 24));
        LblChnNum.setForeground(new java.awt.Color(0, 102, 255));
        LblChnNum.setText("1");
        LblChnNum.setBounds(10, 90, 44, 20);
        getContentPane().add(LblChnNum);

        LblChnType = new javax.swing.JLabel();
        LblChnType.setFont(new Font("Lucida Sans", Font.BOLD, 10));
        LblChnType.setText("LblChnType");
        LblChnType.setBounds(40, 20, 180, 20);
        getContentPane().add(LblChnType);

        LblValue = new javax.swing.JLabel();
        LblValue.setFont(new Font("Lucida Sans", Font.BOLD, 10));
        LblValue.setText("LblValue");
        LblValue.setBounds(230, 20, 120, 20);
        getContentPane().add(LblValue);

        LblOverrideVal = new javax.swing.JLabel();
        LblOverrideVal.setFont(new Font("Lucida Sans", Font.BOLD, 10));
        LblOverrideVal.setText("Override Value");
        LblOverrideVal.setBounds(390, 20, 120, 20);
        getContentPane().add(LblOverrideVal);

        EbxValue = new JTextField();
        EbxValue.setFont(new Font("Lucida Sans", Font.PLAIN, 12));
        EbxValue.setHorizontalAlignment(SwingConstants.CENTER);
        EbxValue.setText("EbxValue");
        EbxValue.setBounds(230, 50, 120, 20);
        getContentPane().add(EbxValue);

        EbxOverrideVal = new JTextField();
        EbxOverrideVal.setFont(new Font("Lucida Sans", Font.PLAIN, 12));
        EbxOverrideVal.setHorizontalAlignment(SwingConstants.CENTER);
        EbxOverrideVal.setText("EbxOverrideVal");
        EbxOverrideVal.setBounds(390, 50, 120, 20);
        getContentPane().add(EbxOverrideVal);

        initComponents();
        
    }
    
    /**
     * Indexed directly by the type code read from config register 838: codes 0 to 12 are inputs
     * and 13 and up are outputs, which is what the "< 13" test in UpdateForm relies on.
     */
    String [] chn_type = {
        "INPUT: Raw Analog",
        "INPUT: 5V Analog",
        "INPUT: 5V Digital",
        "INPUT: 10V Analog",
        "INPUT: Binary",
        "INPUT: 0-20mA",
        "INPUT: 10K Ohm T2 THM",
        "INPUT: 10K Ohm T3 THM",
        "INPUT: Resistance",
        "INPUT: Pulse",
        "INPUT: Modbus Binary",
        "INPUT: Modbus Input Register",
        "INPUT: Modbus Holding Register",
        "OUTPUT: Raw Analog",
        "OUTPUT: 5V Analog",
        "OUTPUT: 5V Digital",
        "OUTPUT: 10V Analog",
        "OUTPUT: 10V Digital",
        "OUTPUT: 0-20mA",
        "OUTPUT: Relay",
        "OUTPUT: Modbus Binary",
        "OUTPUT: Modbus Holding Register"
    };

    /**
     * Indexed by the low four bits returned from GetChnStatus; index 0 is the only non-alarm entry
     * and is shown in black.
     */
    String [] status = {
        "Status OK",
        "Input Shorted",
        "Input Open",
        "Input Alarm LOW",
        "Input Alarm HIGH",
        "Range LOW",
        "Range HIGH",
        "Output Overload"
    };


   static boolean dbug_on = false;
   static String dbug_ip = "192.168.92.68";
   static int dbug_unit = 1;
   static int dbug_chn = 1;
    public void init() 
    {
        String url = getCodeBase().toString().toLowerCase();
        if (dbug_on == true) url = dbug_ip;
        else if (url.startsWith("file")==true) url = "localhost";
        else
        {
           url = url.replace("http://", " ");
           // remove the path after the host
           url = url.substring(0, url.indexOf("/"));
           url = url.trim();
        }

      // A non-zero return means the connection failed; the error is shown in the value box and
      // nothing else is initialised, so the timer stays null.
      if (comBas.Connect(url, 502, 3) != 0)
      {
          EbxValue.setText("Cannot connect to target");
          return;
      }
      mex = comBas.mex;
      mod = comBas.mxt;
      skt = mex.skt; dis = mex.dis; dos = mex.dos;
      // All three bits are set together because the socket and both streams come from the one
      // successful connection.
      m_flags = SKT_BIT | DIS_BIT | DOS_BIT;

        cur_unit = dbug_unit;
        cur_chn = dbug_chn;
        // UnitNo is decoded with Integer.decode, so forms like "0x2" are accepted; a missing
        // parameter keeps dbug_unit and a malformed one falls back to 1.
        String cur_unitString = getParameter("UnitNo");
        if (cur_unitString != null)
        {
            try { cur_unit = Integer.decode(cur_unitString).intValue(); }
            catch (NumberFormatException nfe) { cur_unit = 1; }
        }
        // Converts to zero-based for the device, e.g. UnitNo=3 gives cur_unit 2.
        cur_unit --;


        String cur_chnString = getParameter("ChannelNo");

        if (cur_chnString != null)
        {
            try { cur_chn = Integer.decode(cur_chnString).intValue();  }
            catch (NumberFormatException nfe) { cur_chn = 1; }
        }
        cur_chn --;
        LblChnNum.setText(Integer.toString(cur_chn+1));
        // Saved in bas_cfg so the Apply handler addresses the same channel that init selected.
        bas_cfg.chn_num = cur_chn;

        // Unit and channel must be written to config registers 827 and 836 before the reads below,
        // which then refer to that selection; a failed write closes the connection and stops init.
        if (mod.WriteCfgReg(mex, 827, Integer.toString(cur_unit)) != 0)
        {
            CloseAll();
            return;
        }

        if (mod.WriteCfgReg(mex, 836, Integer.toString(cur_chn)) != 0)
        {
            CloseAll();
            return;
        }

        // The slave address comes back as a string and is narrowed to a byte before every later
        // request uses it.
        String slaveAddress = mod.ReadCfgReg(mex, 830);
        byte node_id = (byte) Integer.decode(slaveAddress).intValue();
        mod.SetSlaveAddress(node_id);

        ReadData();
        UpdateForm();


     // Created but not started here; only the Apply handler starts it, and when it fires it puts
     // the status text back in place of "Settings Applied".
     timer = new Timer( 2000 , new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                 LblChnStatus.setText(status[bas_cfg.chn_status]);
            }
         });
    }

    public void destroy() 
    {
        CloseAll();
    }

    private void CloseAll()
    {

        // Each bit is cleared before its close, so a second call, such as destroy after a failed
        // init, skips objects already closed; close errors are ignored.
        if ((m_flags & DIS_BIT) != 0)
        {
            m_flags &= ~DIS_BIT;
            try { dis.close(); } catch (IOException io) {}
        }
        if ((m_flags & DOS_BIT) != 0)
        {
            m_flags &= ~DOS_BIT;
            try { dos.close(); } catch (IOException io) {}
        }
        if ((m_flags & SKT_BIT) != 0)
        {
            m_flags &= ~SKT_BIT;
            try { skt.close(); } catch (IOException io) {}
        }
    }

    public static final byte SKT_BIT = 1;
    public static final byte DIS_BIT = 2;
    public static final byte DOS_BIT = 4;


    /**
     * Reads holding register 1+chn and keeps the low four bits, so the result is 0 to 15; for
     * example a raw 0x23 gives 3, "Input Alarm LOW".
     */
    int GetChnStatus(int chn)
    {
        int sts = Integer.decode(mod.ReadReg(mex, 1+chn)).intValue();
        sts &= 0xF;
        return sts;
    }
    void ReadData()
    {
        // The type code read first decides which type-specific registers are read in the switch
        // below.
        bas_cfg.chn_type = Integer.decode(mod.ReadCfgReg(mex, 838)).intValue();

        bas_cfg.inp_filter = Integer.decode(mod.ReadCfgReg(mex, 855)).intValue();
        bas_cfg.scl_initial_val = mod.ReadReg(mex, cur_chn, 609);
        switch (bas_cfg.chn_type)
        {
            // Codes 6 and 7 are the thermistor types, which also carry a temperature offset and a
            // Fahrenheit flag.
            case 6:
            case 7:
                bas_cfg.temp_offset = mod.ReadReg(mex, cur_chn, 608);
                bas_cfg.temp_degrees_f = mod.StrToBool(mod.ReadCfgReg(mex, 839));
                break;
            // Code 9, pulse input, also carries a pulse period.
            case 9:
                bas_cfg.pulse_period = mod.ReadReg(mex, cur_chn, 606);
                break;

        }

        bas_cfg.hoa_switch = Integer.decode(mod.ReadReg(mex, cur_chn, 612)).intValue();
        bas_cfg.scl_override_val = mod.ReadReg(mex, cur_chn, 610);
        bas_cfg.chn_name = mod.ReadCfgReg(mex, 837);
        // Inputs take two registers each from 101, outputs one each from 201: channel 3
        // (zero-based) reads 107 and 204.
        bas_cfg.input_val = mod.ReadReg(mex, 101+cur_chn * 2);
        bas_cfg.output_cmd_val = mod.ReadReg(mex, 201 + cur_chn);
        bas_cfg.chn_status = GetChnStatus(cur_chn);
    }

    void UpdateForm()
    {
        LblChnType.setText(chn_type[bas_cfg.chn_type]);
        LblChnName.setText(bas_cfg.chn_name);
        LblChnStatus.setText(status[bas_cfg.chn_status]);
        if (bas_cfg.chn_status  != 0)
        {
            LblChnStatus.setForeground(java.awt.Color.RED);
        }
        else
        {
             LblChnStatus.setForeground(java.awt.Color.BLACK);
        }

        // Only 0 and 2 are handled: 0 clears the override box and 2 ticks it; any other value
        // leaves the box as it was.
        switch (bas_cfg.hoa_switch)
        {
            case 0:
                CkbOverride.setSelected(false);
                break;
            case 2:
                 CkbOverride.setSelected(true);
                 break;
        }

        String io_val;
        // Both branches disable the value box, so the live value is shown but never edited; only
        // the label and the source value differ.
        if (bas_cfg.chn_type < 13)
        {
            LblValue.setText("Input Value");
            EbxValue.setEnabled(false);
            io_val = bas_cfg.input_val;
        }
        else
        {
            LblValue.setText("Output Value");
            EbxValue.setEnabled(false);
            io_val = bas_cfg.output_cmd_val;
        }

        switch (bas_cfg.chn_type)
        {
            default:
                break;
            // Analog-style types (5V, 10V and 0-20mA in and out, thermistors, pulse) show text
            // boxes and hide the radio buttons; types not listed leave all visibility unchanged.
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
            case 9:
            case 16:
            case 18:
                EbxOverrideVal.setText(bas_cfg.scl_override_val);
                EbxValue.setText(io_val);
                LblValue.setVisible(true);
                EbxValue.setVisible(true);
                EbxOverrideVal.setVisible(true);

                RbnValueOn.setVisible(false);
                RbnValueOff.setVisible(false);
                RbnOverrideOn.setVisible(false);
                RbnOverrideOff.setVisible(false);

                break;
            // Binary input and relay output show ON/OFF radios: an override of exactly "1" selects
            // ON, and a value whose first character is '1' selects ON.
            case 4:
            case 19:
                 if (bas_cfg.scl_override_val.equals("1")) RbnOverrideOn.setSelected(true);
                 else RbnOverrideOff.setSelected(true);
                 if (io_val.charAt(0)=='1') RbnValueOn.setSelected(true);
                 else RbnValueOff.setSelected(true);
                 LblValue.setVisible(true);
                 EbxValue.setVisible(false);
                 EbxOverrideVal.setVisible(false);
                 RbnValueOn.setVisible(true);
                 RbnValueOff.setVisible(true);
                 RbnOverrideOn.setVisible(true);
                 RbnOverrideOff.setVisible(true);
                 break;

        }
    }
    
    private void BnApplyMouseClicked(java.awt.event.MouseEvent evt) 
    {
        // init sets the timer last: unset, init stopped early and there is nothing to apply.
        if (timer == null) return;
        // Uses the channel saved by init rather than re-reading the unit or channel parameters.
        int chn_idx = bas_cfg.chn_num;

        if (CkbOverride.isSelected())
        {
           // Code 2 is the switch value that UpdateForm shows as the override box ticked.
           bas_cfg.hoa_switch = 2;
            switch (bas_cfg.chn_type)
            {
                default:
                    break;
                case 1:
                case 3:
                case 5:
                case 6:
                case 7:
                case 9:
                case 16:
                case 18:
                     // Text-box types send the typed text unchanged; binary types send "1" or "0"
                     // from the radio pair; other types keep the override value last read.
                     bas_cfg.scl_override_val = EbxOverrideVal.getText();
                     break;
                case 4:
                case 19:
                     if (RbnOverrideOn.isSelected())  bas_cfg.scl_override_val = "1";
                     else bas_cfg.scl_override_val = "0";
                     break;

            }
            // The override value goes to register 610 and the switch to register 612, the same
            // registers ReadData reads them from.
            mod.WriteReg(mex, chn_idx, 610, bas_cfg.scl_override_val);
            mod.WriteReg(mex, chn_idx, 612, Integer.toString(bas_cfg.hoa_switch));
        }
        else
        {
            bas_cfg.hoa_switch = 0;
            mod.WriteReg(mex, chn_idx, 612, Integer.toString(bas_cfg.hoa_switch));
            // Status is only re-read when the override is cleared; with the override on, the
            // previous status stays in bas_cfg.
            bas_cfg.chn_status = GetChnStatus(chn_idx);
        }
        // Live values are re-read so the form shows the device's state after the write rather than
        // what was sent.
        bas_cfg.input_val = mod.ReadReg(mex, 101+chn_idx * 2);
        bas_cfg.output_cmd_val = mod.ReadReg(mex, 201 + chn_idx);
        UpdateForm();
        // Overwrites the status UpdateForm just set; the timer restores it two seconds later from
        // bas_cfg.chn_status.
        LblChnStatus.setText("Settings Applied");
        timer.setRepeats(false); //make sure the timer only runs once
        timer.start(); 
    }
}
