/*
 * Reads an INI-style file into a list of section, name and value entries, then answers lookups
 * from that list. populateVector must run before the getters, and it can run only once because it
 * closes the reader it wraps. Section and name matching ignore case and the first match wins, so
 * an earlier duplicate hides any later one.
 */
package oracle.forms.servlet;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class ConfigFileParser
{
    private FileReader mcfgFileReader;
    /**
     * Entries are kept in file order, and every lookup scans them in a line.
     */
    private Vector mcfgVector = new Vector(40, 10);

    public ConfigFileParser(String  configFileName) throws FileNotFoundException
    {
        mcfgFileReader = new FileReader(configFileName);
    }

    /* adds data to the cfg vector */
    public void addCfgValue(String section, String cfgName, String cfgValue)
    {
       mcfgVector.addElement(new FormsCfg(section,cfgName,cfgValue));
    }

    /* retrieve the value based on section name and parameter name */
    public String getCfgValue(String section, String cfgName)
    {
       int i;

       for (i = 0; i < mcfgVector.size(); i++)
            if (((FormsCfg) mcfgVector.elementAt(i)).cfgSection.equalsIgnoreCase (section) &&
                ((FormsCfg) mcfgVector.elementAt(i)).cfgName.equalsIgnoreCase (cfgName))
                return ((FormsCfg) mcfgVector.elementAt(i)).cfgValue;

      return null;
    }

   /* returns all the values for a given section as a vector of name=value strings */
    public Vector getNameEqualValueParams(String section)
    {
      Vector toReturn = new Vector();
      int i;

      for (i=0; i < mcfgVector.size(); i++)
      {
          if (((FormsCfg) mcfgVector.elementAt(i)).cfgSection.equalsIgnoreCase(section))
                 toReturn.addElement (
                     (((FormsCfg) mcfgVector.elementAt(i)).cfgName.toUpperCase()) +
                         "=" + ((FormsCfg)mcfgVector.elementAt(i)).cfgValue);
      }

      return toReturn;
    }

    /* we are parsing line by line */
    public int populateVector()
    {
       // Returns 0 on success, or the 1-based number of the failing line: a section header with no
       // ']', or the line reached when reading threw.
       String s;
       int lineNumber = 0;
       // Entries that come before any section header go into the default section.
       String currentSection = "default";

       BufferedReader brCfgFile = new BufferedReader(mcfgFileReader);

       try
       {
            while ((s = brCfgFile.readLine()) != null)
            {
               int i=0,j=0;

               lineNumber ++;
               s = s.trim();
               if (s.length() == 0)
                   continue;

               if (s.charAt(0) == ';' ||
                   s.charAt(0) == '#')
                   continue;

               if (s.charAt(0) == '[')
               {
                  if ((j = s.indexOf(']')) == -1)
                     return lineNumber;

                  i = 1;
                  // Text after ']' is dropped, and the name keeps its inner spaces: '[ web ]'
                  // gives section ' web '.
                  currentSection = s.substring(i,j);
               }
               else
               {
                  i=0;
                  // Lines with no '=' are ignored. Only the whole line is trimmed and the split is
                  // at the first '=', so 'Port = 9000' stores name 'port ' and value ' 9000'.
                  if ((j = s.indexOf('=')) != -1)
                  {
                      String paramName = s.substring(i,j);
                      String paramValue = s.substring(j+1);
                      addCfgValue(currentSection, paramName.toLowerCase(),
                                  paramValue);
                  }
               }
            }
        } catch (IOException ioExc) {
            return lineNumber;
        } finally {
            try
            {
                brCfgFile.close();
            } catch (IOException ioExc) {
            }
        }

        return 0;
    }
}
