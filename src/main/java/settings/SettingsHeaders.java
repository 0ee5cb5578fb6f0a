/*
 * Fixed FileSpace values, one per settings header. Each is built from a key string, a value from
 * Strings and a number that rises from 1000 for modules to 21000 for testing.
 */
package settings;

import app.res.Strings;

public class SettingsHeaders {
    /**
     * The header entry passes 0 for both the second and third arguments instead of a Strings
     * value.
     */
    public static final FileSpace header = new FileSpace("header", 0, 0);
    public static final FileSpace modules = new FileSpace("modules", Strings.prefHeaderModules, 1000);
    public static final FileSpace mainUi = new FileSpace("mainUI", Strings.prefHeaderUi, 2000);
    public static final FileSpace mainFileMedia = new FileSpace("mainFileMedia", Strings.prefHeaderFileMedia, 3000);
    public static final FileSpace mainNetwork = new FileSpace("mainNetwork", Strings.prefHeaderNetwork, 4000);
    public static final FileSpace mainApp = new FileSpace("mainApp", Strings.prefHeaderApp, 5000);
    /**
     * The number jumps from 5000 to 10000 here, and from 12000 to 20000 at mainInformation.
     */
    public static final FileSpace mainRoot = new FileSpace("mainRoot", Strings.prefHeaderRoot, 10000);
    public static final FileSpace mainTools = new FileSpace("mainTools", Strings.prefHeaderTools, 11000);
    public static final FileSpace mainLanguage = new FileSpace("mainLanguage", Strings.prefHeaderLanguage, 12000);
    public static final FileSpace mainInformation = new FileSpace("mainInformation", Strings.prefHeaderInformation, 20000);
    public static final FileSpace mainTesting = new FileSpace("mainTesting", Strings.prefHeaderTesting, 21000);
}
