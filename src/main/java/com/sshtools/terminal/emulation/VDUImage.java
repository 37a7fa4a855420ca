package com.sshtools.terminal.emulation;

/**
 * An image a display may show behind the text.
 */
public interface VDUImage {
}
