/*
 * Builds a ClassConstructor from a classpath XML file. Every bean element, at any depth, maps its
 * id attribute to its class attribute. Any failure, including a missing resource or malformed XML,
 * is turned into IllegalStateException.
 */
package tcc.utils.obj.ioc;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a bean mapping, a classpath XML resource such as
 * &lt;beans&gt;&lt;bean id="..." class="..."/&gt;&lt;/beans&gt;.
 */
public class BeanMappingLoader
{
    public static ClassConstructor getConstructor(String resource)
    {
        ClassLoader loader = BeanMappingLoader.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(resource))
        {
            NodeList beans = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                            .getElementsByTagName("bean");
            // With duplicate ids the later bean wins. A missing attribute is stored as an empty
            // string.
            Map classNames = new Hashtable();
            for (int i = 0; i < beans.getLength(); i++)
            {
                Element bean = (Element) beans.item(i);
                classNames.put(bean.getAttribute("id"), bean.getAttribute("class"));
            }
            // The same class loader is passed on, so bean classes resolve where the mapping was
            // found.
            return new ClassConstructor(classNames, loader);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read bean mapping " + resource, e);
        }
    }
}
