package com.pririrex.ServicePlugin;

import com.pririrex.host.NtpServer;

import org.junit.rules.ExternalResource;

/** The NTP stand-in for a test; afterwards the stand-ins' settings are back to stubs/standins.properties */
class NtpServerRule extends ExternalResource {
    private NtpServer m_ntp;

    @Override
    protected void before() throws Throwable {
        m_ntp = NtpServer.start();
    }

    @Override
    protected void after() {
        m_ntp.stop();
        System.clearProperty("standins.settings");
    }
}
