package bas_remote;

/** The settings and values of one I/O channel of a unit, as the applet reads them. */
public class bas_cfg_t
{
    public int chn_num;
    public int chn_type;
    public int inp_filter;
    public int hoa_switch;
    public int chn_status;
    public boolean temp_degrees_f;
    public String scl_initial_val;
    public String temp_offset;
    public String pulse_period;
    public String scl_override_val;
    public String chn_name;
    public String input_val;
    public String output_cmd_val;
}
