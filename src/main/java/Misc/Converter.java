package Misc;

/** The applet only constructs a Converter; it calls nothing on it. */
public class Converter
{
}
