/*
 * Reads the Linux routing table and interface state to describe the desktop's default IPv4
 * network. read() passes /proc/net/route to defaultRoute, looks up the chosen interface, takes its
 * single IPv4 address and classifies the link from sysfs entries. Any failed step returns an
 * all-default instance.
 */
package pl.aldemex.desktop

import java.net.Inet4Address
import java.net.NetworkInterface
import java.nio.file.Files
import java.nio.file.Path

internal data class DesktopNetwork(
    val address: String = "",
    val prefix: Int = 0,
    val source: Int = 0,
    val interfaceName: String = "",
    val gateway: String = "",
) {
    /**
     * toString shows only source, never the address, prefix, interface name or gateway.
     */
    override fun toString(): String = "DesktopNetwork(source=$source)"

    companion object {
        fun read(): DesktopNetwork {
            val route = defaultRoute(
                Files.readAllLines(Path.of("/proc/net/route")),
            ) ?: return DesktopNetwork()
            val iface = NetworkInterface.getByName(route.first) ?: return DesktopNetwork()
            if (!iface.isUp || iface.isLoopback) return DesktopNetwork()
            // singleOrNull gives null for zero or several IPv4 addresses, so both cases yield the
            // default instance.
            val address = iface.interfaceAddresses
                .filter { it.address is Inet4Address }
                .singleOrNull()
                ?: return DesktopNetwork()
            // Without a sysfs device entry, source is always 4.
            val physical = Files.exists(Path.of("/sys/class/net", iface.name, "device"))
            // 1 = wireless, 3 = wired physical, 4 = anything else
            val source = when {
                physical && Files.exists(Path.of("/sys/class/net", iface.name, "wireless")) -> 1
                physical && !iface.isPointToPoint && !iface.isVirtual -> 3
                else -> 4
            }
            return DesktopNetwork(
                address.address.hostAddress,
                address.networkPrefixLength.toInt(),
                source,
                iface.name,
                route.second,
            )
        }

        /** Returns the interface name and hex gateway of the single lowest-metric default route. */
        internal fun defaultRoute(lines: List<String>): Pair<String, String>? {
            val candidates = lines.mapNotNull { line ->
                val fields = line.trim().split(Regex("\\s+"))
                if (
                    fields.size < 8 ||
                    fields[1] != "00000000" ||
                    fields[7] != "00000000"
                ) {
                    return@mapNotNull null
                }
                // Flags parse as hex and the metric as decimal; an unparsable value drops the row.
                val flags = fields[3].toIntOrNull(16) ?: return@mapNotNull null
                val metric = fields[6].toLongOrNull() ?: return@mapNotNull null
                // Route must be up (0x1) and not a reject route (0x200)
                if (metric < 0 || flags and 0x1 == 0 || flags and 0x200 != 0) {
                    return@mapNotNull null
                }
                Triple(fields[0], fields[2], metric)
            }
            val best = candidates.minOfOrNull { it.third } ?: return null
            // distinct merges identical duplicate rows, but a tie between different routes gives
            // null: eth0 and wlan0 both at metric 100 return null, while 100 against 600 returns
            // eth0.
            return candidates.filter { it.third == best }.distinct().singleOrNull()?.let {
                it.first to it.second
            }
        }
    }
}
