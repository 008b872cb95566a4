package portal.domain.application;

/**
 * The operating system an application runs on.
 */
public enum OperatingSystem {
    /**
     * Jackson reads these by constant name, so renaming one changes what requests must send.
     */
    LINUX,
    WINDOWS,
    MAC_OS
}
