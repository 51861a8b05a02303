package unnamed;

import cx.paopao.paopao.PaoVpnService;

/** Fills the TUN descriptor into the connection config. */
public final class ConfigTemplate {
    private ConfigTemplate() {}

    /** Every PaoVpnService.FD_PLACEHOLDER, its quotes included, becomes the bare fd number. */
    public static String fillTunFd(String config, String fd) {
        return config.replace(PaoVpnService.FD_PLACEHOLDER, fd);
    }
}
