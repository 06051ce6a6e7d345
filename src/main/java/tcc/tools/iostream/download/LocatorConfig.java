/*
 * Maps a locator name to its settings. The key is PREFIX + name + suffix, e.g. name file gives
 * fw.download.locator.file.handler. Locator and handler classes are built by reflection on each
 * call, so every request gets fresh instances. Expiration and redirect URL are read straight from
 * PropertyManager, so edits to the settings file apply without a restart.
 */
package tcc.tools.iostream.download;

import tcc.utils.property.PropertyManager;

/**
 * The locators by name, from the settings fw.download.locator.&lt;name&gt;.locator, .handler,
 * .expirationInMins and .redirectURL.
 */
public class LocatorConfig
{
    private static final String PREFIX = "fw.download.locator.";
    private static final long DEFAULT_EXPIRATION_MINS = 60;
    /**
     * Built eagerly and shared; it holds no state of its own.
     */
    private static final LocatorConfig _instance = new LocatorConfig();

    public static LocatorConfig getInstance()
    {
        return _instance;
    }

    public StreamLocator getLocator(String name) throws ReflectiveOperationException
    {
        return (StreamLocator) newInstance(name, ".locator");
    }

    public StreamHandler getHandler(String name) throws ReflectiveOperationException
    {
        return (StreamHandler) newInstance(name, ".handler");
    }

    public long getExpirationInMins(String name)
    {
        // Falls back to 60 minutes when the key is missing or not a whole number.
        return PropertyManager.getLong(PREFIX + name + ".expirationInMins", DEFAULT_EXPIRATION_MINS);
    }

    public String getRedirectURL(String name)
    {
        return PropertyManager.getString(PREFIX + name + ".redirectURL", null);
    }

    private Object newInstance(String name, String suffix) throws ReflectiveOperationException
    {
        String className = PropertyManager.getString(PREFIX + name + suffix, null);
        // Returns null rather than throwing when the name is null or no class is configured. The
        // class needs an accessible no-argument constructor.
        return name == null || className == null ? null : Class.forName(className).newInstance();
    }
}
