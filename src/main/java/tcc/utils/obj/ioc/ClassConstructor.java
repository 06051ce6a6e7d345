package tcc.utils.obj.ioc;

import java.util.Map;

/**
 * Makes beans by the ids of a bean mapping.
 */
public class ClassConstructor
{
    private Map _classNames;
    private ClassLoader _loader;

    ClassConstructor(Map classNames, ClassLoader loader)
    {
        _classNames = classNames;
        _loader = loader;
    }

    /**
     * Returns a new instance of the class mapped to the id, or null for an unknown id.
     */
    public Object getBean(String id)
    {
        String className = (String) _classNames.get(id);
        if (className == null)
        {
            return null;
        }
        try
        {
            // Every call makes a new instance, which needs a public no-argument constructor. The
            // class is initialized on first use.
            return Class.forName(className, true, _loader).newInstance();
        }
        catch (Exception e)
        {
            // Any failure is rethrown unchecked, naming both the id and the class.
            throw new IllegalStateException("Cannot create bean " + id + ": " + className, e);
        }
    }
}
