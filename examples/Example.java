import java.util.Enumeration;
import java.util.Vector;

import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.Version;

/**
 * The library's example: reads the INI settings file named on the command line and prints the
 * toolkit's version line and the settings it found.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Example <settings.ini>");
            System.exit(2);
        }
        System.out.println(Version.getToolkitInfo());
        IniFile ini = new IniFile(args[0]);
        for (Enumeration e = ini.getSectionNames(); e.hasMoreElements(); ) {
            String section = (String) e.nextElement();
            System.out.println("[" + section + "]");
            Vector entries = ini.getSection(section);
            for (int i = 0; i < entries.size(); i++) {
                System.out.println("  " + entries.get(i));
            }
        }
    }
}
