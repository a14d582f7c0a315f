// Stand-in for Paper's API: thrown when configuration text cannot be parsed.
package org.bukkit.configuration;

/** Thrown when a configuration cannot be read from its text form. */
public class InvalidConfigurationException extends Exception {

    /** Creates an exception with a message. */
    public InvalidConfigurationException(String message) {
        super(message);
    }

    /** Creates an exception with a message and a cause. */
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
