package unnamed;

import kotlin.Unit;

/** Receives the VPN service's state name on every change; see PaoVpnService.Companion.setListener. */
public interface StateListener {
    Unit onState(String state);
}
