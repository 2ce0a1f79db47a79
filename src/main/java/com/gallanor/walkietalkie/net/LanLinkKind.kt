package com.gallanor.walkietalkie.net

/**
 * Link type in LanDhcpSnapshot.kind, which defaults to UNKNOWN when not given.
 */
enum class LanLinkKind {
    /** Klient DHCP. */
    DHCP_CLIENT,

    /** Host hotspotu / tetheringu. */
    HOTSPOT_HOST,

    /** Tethering przez USB. */
    USB_TETHER,

    /** Rodzaj łącza nierozpoznany. */
    UNKNOWN,
}
