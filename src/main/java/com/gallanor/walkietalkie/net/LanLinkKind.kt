package com.gallanor.walkietalkie.net

/**
 * Link type in LanDhcpSnapshot.kind, which defaults to UNKNOWN when not given.
 */
enum class LanLinkKind {
    /** DHCP client. */
    DHCP_CLIENT,

    /** Hotspot / tethering host. */
    HOTSPOT_HOST,

    /** USB tethering. */
    USB_TETHER,

    /** Link type not recognised. */
    UNKNOWN,
}
