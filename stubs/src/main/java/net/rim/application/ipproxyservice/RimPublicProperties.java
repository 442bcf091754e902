/* Stand-in for the gateway host's configuration properties; not part of the product. */
package net.rim.application.ipproxyservice;

/**
 * The host's settings, read here from Java system properties (-Dname=value), else the default.
 */
public final class RimPublicProperties {
    private static final RimPublicProperties INSTANCE = new RimPublicProperties();

    private RimPublicProperties() {
    }

    public static RimPublicProperties getInstance() {
        return INSTANCE;
    }

    public String getProperty(final String name, final String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public int getIntProperty(final String name, final int defaultValue) {
        final String value = System.getProperty(name);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBooleanProperty(final String name, final boolean defaultValue) {
        final String value = System.getProperty(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
