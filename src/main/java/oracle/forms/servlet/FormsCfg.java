package oracle.forms.servlet;

/**
 * One entry of a configuration file: a name and its value in a section.
 */
public class FormsCfg
{
    public String cfgSection;
    public String cfgName;
    public String cfgValue;

    public FormsCfg(String section, String name, String value)
    {
        cfgSection = section;
        cfgName = name;
        cfgValue = value;
    }
}
