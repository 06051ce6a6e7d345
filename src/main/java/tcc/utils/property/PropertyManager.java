/*
 * Keeps the settings in memory and serves them to all callers. A daemon timer checks the file's
 * modification time every two seconds. When the time has changed, the file is loaded fresh and
 * swapped in whole. Then, for each key that has listeners, the old and new values are compared and
 * the listeners are told of the change. Readers and reload are synchronized on the class, so a
 * caller sees either the old set or the new one.
 */
package tcc.utils.property;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import tcc.utils.log.LogService;

/**
 * Reads the settings file named by the system property "tcc.properties", else the classpath
 * resource "tcc.properties", and reads it again when its modification time changes, telling the
 * listeners of each key whose value changed.
 */
public class PropertyManager
{
    private static final String FILE_PROPERTY = "tcc.properties";
    private static final long CHECK_INTERVAL = 2000L;

    /**
     * Must be declared before _properties, because load reads _file during static initialization.
     */
    private static File _file = locate();
    /**
     * Has no initializer on purpose: load sets it while _properties is being initialized, and an
     * initializer placed here would not undo that. It holds the file time of the last load.
     */
    private static long _lastModified;
    private static Properties _properties = load();
    private static Map _listeners = new Hashtable();

    static
    {
        // The first check runs two seconds after the class loads. The thread is a daemon, so it
        // does not keep the JVM alive.
        new Timer("PropertyManager", true).schedule(new TimerTask()
        {
            public void run()
            {
                reload();
            }
        }, CHECK_INTERVAL, CHECK_INTERVAL);
    }

    public static synchronized String getString(String key, String defaultValue)
    {
        return _properties.getProperty(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue)
    {
        try
        {
            // A missing key gives parseLong(null), which throws, so the default is returned. An
            // unparsable value also gives the default.
            return Long.parseLong(getString(key, null));
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public static synchronized void addPropertyListener(PropertyListener listener, String key)
    {
        List listeners = (List) _listeners.get(key);
        if (listeners == null)
        {
            listeners = new Vector();
            _listeners.put(key, listeners);
        }
        // The same listener added twice is notified twice.
        listeners.add(listener);
    }

    private static File locate()
    {
        String path = System.getProperty(FILE_PROPERTY);
        if (path != null)
        {
            return new File(path);
        }
        URL url = PropertyManager.class.getClassLoader().getResource(FILE_PROPERTY);
        try
        {
            // If there is no resource, url is null and the exception is caught here. A resource
            // inside a JAR also lands here, because it is not a plain file.
            return new File(url.toURI());
        }
        catch (Exception e)
        {
            LogService.err("PropertyManager: no settings file " + url);
            return null;
        }
    }

    private static Properties load()
    {
        Properties properties = new Properties();
        if (_file != null)
        {
            // The time is recorded before reading, so a failed read is not retried until the file
            // changes again.
            _lastModified = _file.lastModified();
            try (InputStream in = new FileInputStream(_file))
            {
                properties.load(in);
            }
            catch (IOException e)
            {
                // On a read error, any keys read before the failure are kept and the rest are
                // empty.
                LogService.trace(e, "PropertyManager: cannot read " + _file);
            }
        }
        return properties;
    }

    private static synchronized void reload()
    {
        // A deleted file reports time 0. That counts as a change, so the reload yields empty
        // settings and listeners are told null.
        if (_file == null || _file.lastModified() == _lastModified)
        {
            return;
        }
        Properties old = _properties;
        _properties = load();
        for (Iterator it = _listeners.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            // Only keys with listeners are compared. Other changes take effect without notice.
            String value = _properties.getProperty(key);
            if (!Objects.equals(value, old.getProperty(key)))
            {
                for (Iterator l = ((List) entry.getValue()).iterator(); l.hasNext();)
                {
                    ((PropertyListener) l.next()).propertyChanged(key, value);
                }
            }
        }
    }
}
