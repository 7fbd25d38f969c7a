/*
 * Stand-in for the Agora RTC engine's LocalAccessPointConfiguration, written for this library's tests.
 */
package io.agora.rtc2.proxy;

import java.util.ArrayList;

public class LocalAccessPointConfiguration {

    public ArrayList<String> ipList;
    public ArrayList<String> domainList;
    public String verifyDomainName;
    public int mode;
}
