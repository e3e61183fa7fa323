/*
 * Checks ConfigFileParser. populateVector returns 0 on success, or the number of the first bad
 * line; after that, lookups match section and key names whatever their case. Keys before any
 * section belong to default. Lines starting with ; or # are comments, and blank lines and the
 * spaces around a line are ignored.
 */
package oracle.forms.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class ConfigFileParserTest
{
    /**
     * The temp file is removed when the JVM exits. The parse result is asserted before the parser
     * is handed back.
     */
    static ConfigFileParser parse(String text, int expected) throws Exception
    {
        File aFile = File.createTempFile("cfg", ".cfg");
        aFile.deleteOnExit();
        FileWriter aWriter = new FileWriter(aFile);
        aWriter.write(text);
        aWriter.close();
        ConfigFileParser aParser = new ConfigFileParser(aFile.getPath());
        assertEquals(expected, aParser.populateVector());
        return aParser;
    }

    @Test
    public void sectionsCommentsAndNames() throws Exception
    {
        ConfigFileParser aParser = parse("serverArgs=module=a\n; a=comment\n# b=comment\n\n"
                                         + "[sepwin]\n  Separate=true \nPATH=/x=y\n", 0);
        assertEquals("module=a", aParser.getCfgValue("default", "serverargs"));
        assertNull(aParser.getCfgValue("default", "a"));
        assertNull(aParser.getCfgValue("default", "# b"));
        assertEquals("true", aParser.getCfgValue("SEPWIN", "separate"));
        assertNull(aParser.getCfgValue("default", "separate"));
        // Keys come back upper-cased and values as written, with the value taking everything after
        // the first '='.
        assertEquals("[SEPARATE=true, PATH=/x=y]", aParser.getNameEqualValueParams("sepwin").toString());
    }

    @Test
    public void unclosedSectionGivesItsLine() throws Exception
    {
        parse("a=1\n[ok]\nb=2\n[broken\nc=3\n", 4);
    }
}
