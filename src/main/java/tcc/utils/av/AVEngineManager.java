/*
 * Holds one definitions path for all scanners. Each scanner takes the value set at the time
 * getScanner is called.
 */
package tcc.utils.av;

public class AVEngineManager
{
    private static String _definitions;

    public static void loadDefinitions(String definitions)
    {
        // Until this is called, scanners get null as their definitions.
        _definitions = definitions;
    }

    public static AVScanner getScanner(String engine)
    {
        return new AVScanner(engine, _definitions);
    }
}
