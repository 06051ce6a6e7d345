/*
 * Told when a watched settings key changes value.
 */
package tcc.utils.property;

public interface PropertyListener
{
    public void propertyChanged(String key, String value);
}
