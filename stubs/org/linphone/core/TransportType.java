// Stand-in for the Linphone SDK's TransportType.
package org.linphone.core;

public enum TransportType {Udp, Tcp}
