package MonitorChannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import controller.controller_stub;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import modbus.mod_dev_t;
import modbus.mod_ex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Builds the applet as its host does, against the controller stand-in on port 502. */
public class MonitorChannelJAppletTest
{
    MonitorChannelJApplet applet;
    URL code_base;

    @Before
    public void StartDevice() throws Exception
    {
        // main builds a new Properties and resets the selected unit and channel, so values written
        // by an earlier test never carry into the next one.
        controller_stub.main(new String[] { "stubs/controller/units.properties" });
        code_base = new File(".").toURI().toURL();
    }

    @After
    public void StopDevice() throws Exception
    {
        controller_stub.server.close();
        if (applet != null) applet.destroy();
        // close() returns before the stand-in's accept thread has let go of the port, and the next
        // test binds it again: wait until a connect is refused.
        while (true)
        {
            // A successful connect means the old listener still holds the port, so the loop sleeps
            // 10 ms and probes again. Only a refused connect ends the wait.
            try (Socket probe = new Socket("localhost", 502)) { Thread.sleep(10); }
            catch (ConnectException ce) { break; }
        }
    }

    /** A new applet with code_base and these parameters, after init(). */
    MonitorChannelJApplet Start(String unit_no, String chn_no) throws Exception
    {
        // A parameter the applet asks for that is not one of these two keys comes back as null
        // from params.get.
        Map<String, String> params = Map.of("UnitNo", unit_no, "ChannelNo", chn_no);
        applet = new MonitorChannelJApplet();
        applet.setStub(new AppletStub()
        {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return code_base; }
            public URL getCodeBase() { return code_base; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) {}
        });
        applet.init();
        return applet;
    }

    /**
     * The unchecked cast only fails at the caller's assignment, so a wrong T shows up there as a
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    <T> T Field(String name) throws Exception
    {
        java.lang.reflect.Field field = MonitorChannelJApplet.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(applet);
    }

    String Text(String name) throws Exception
    {
        Object comp = Field(name);
        // Any component that is not a JLabel is cast to JTextField, so a field of another type
        // throws here.
        return comp instanceof JLabel ? ((JLabel) comp).getText() : ((JTextField) comp).getText();
    }

    void ClickApply() throws Exception
    {
        JButton apply = Field("BnApply");
        // dispatchEvent delivers the click on the test thread, so mouse listeners on the button
        // have run before it returns. The assertions straight after ClickApply rely on this.
        apply.dispatchEvent(new MouseEvent(apply, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
    }

    @Test
    public void ConnectFailsWithNoDevice() throws Exception
    {
        // With the listener closed before init, the connect is refused. The later ClickApply
        // checks that Apply without a connection does not throw.
        controller_stub.server.close();
        Start("1", "1");
        assertEquals("Cannot connect to target", Text("EbxValue"));
        ClickApply();
    }

    @Test
    public void ShowsTheSelectedChannelOfTheUnit() throws Exception
    {
        // A page in a subdirectory: the device is the host of its code base.
        code_base = new URL("http://localhost/pages/");
        Start("2", "2");
        assertEquals("2", Text("LblChnNum"));
        assertEquals("OUTPUT: 10V Analog", Text("LblChnType"));
        assertEquals("Damper", Text("LblChnName"));
        assertEquals("Output Value", Text("LblValue"));
        assertEquals("45", Text("EbxValue"));
        assertEquals("80", Text("EbxOverrideVal"));
        assertTrue(((AbstractButton) Field("CkbOverride")).isSelected());
        assertEquals("Status OK", Text("LblChnStatus"));
        assertEquals(Color.BLACK, ((JLabel) Field("LblChnStatus")).getForeground());
    }

    @Test
    public void StatusIsTheLowFourBitsInRed() throws Exception
    {
        Start("1", "2");
        assertEquals("INPUT: Pulse", Text("LblChnType"));
        assertEquals("1250", Text("EbxValue"));
        assertEquals("Input Alarm LOW", Text("LblChnStatus"));
        assertEquals(Color.RED, ((JLabel) Field("LblChnStatus")).getForeground());
    }

    @Test
    public void BinaryAndRelayChannelsShowTheOnOffPair() throws Exception
    {
        Start("2", "3");
        assertEquals("OUTPUT: Relay", Text("LblChnType"));
        assertFalse(((JTextField) Field("EbxValue")).isVisible());
        assertTrue(((AbstractButton) Field("RbnValueOn")).isSelected());
        assertTrue(((AbstractButton) Field("RbnOverrideOn")).isSelected());
        assertFalse(((AbstractButton) Field("CkbOverride")).isSelected());
    }

    @Test
    public void RefusedUnitLeavesThePlaceholdersAndCloses() throws Exception
    {
        // Each expected text equals the component's field name, which shows that nothing replaced
        // the initial text.
        Start("3", "1");
        assertEquals("LblChnType", Text("LblChnType"));
        assertEquals("EbxValue", Text("EbxValue"));
        assertTrue(((mod_ex) Field("mex")).skt.isClosed());
        ClickApply();
    }

    @Test
    public void ApplyWritesTheOverrideThenClearsIt() throws Exception
    {
        Start("2", "2");
        ((JTextField) Field("EbxOverrideVal")).setText("55");
        ClickApply();
        assertEquals("55", controller_stub.regs.getProperty("1.1.610"));
        assertEquals("2", controller_stub.regs.getProperty("1.1.612"));
        assertEquals("Settings Applied", Text("LblChnStatus"));
        // After 2.5 s the status line is back to the channel's status, so the "Settings Applied"
        // message lasts for less than that.
        Thread.sleep(2500);
        assertEquals("Status OK", Text("LblChnStatus"));

        ((AbstractButton) Field("CkbOverride")).setSelected(false);
        ClickApply();
        assertEquals("0", controller_stub.regs.getProperty("1.1.612"));
    }

    @Test
    public void ApplyOnOffPairWritesOneOrZero() throws Exception
    {
        Start("2", "3");
        ((AbstractButton) Field("CkbOverride")).setSelected(true);
        ((AbstractButton) Field("RbnOverrideOff")).setSelected(true);
        ClickApply();
        assertEquals("0", controller_stub.regs.getProperty("1.2.610"));
        assertEquals("2", controller_stub.regs.getProperty("1.2.612"));
    }

    @Test
    public void DestroyClosesTheConnection() throws Exception
    {
        Start("1", "1");
        assertEquals("INPUT: 10K Ohm T3 THM", Text("LblChnType"));
        // StopDevice calls destroy again because applet is still set, so a second destroy must not
        // throw.
        applet.destroy();
        assertTrue(((mod_ex) Field("mex")).skt.isClosed());
    }

    @Test
    public void ExceptionReplyGivesNonzeroWriteAndNullRead() throws Exception
    {
        mod_dev_t dev = new mod_dev_t();
        // The argument 3 is the connect and read timeout in seconds, and 0 means connected.
        assertEquals(0, dev.Connect("localhost", 502, 3));
        // No unit index 7 (03), and no unit has slave address 1 (0B).
        assertEquals(1, dev.mxt.WriteCfgReg(dev.mex, 827, "7"));
        assertNull(dev.mxt.ReadReg(dev.mex, 0, 610));
        assertNull(dev.mxt.ReadReg(dev.mex, 1));
        dev.mex.skt.close();
    }
}
