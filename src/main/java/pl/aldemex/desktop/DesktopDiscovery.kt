package pl.aldemex.desktop

import java.net.NetworkInterface
import java.nio.file.Files
import java.nio.file.Path

internal fun desktopDiscoveryLan(): String? {
    val active = NetworkInterface.getNetworkInterfaces()?.toList()
        ?.filter { it.isUp && !it.isLoopback } ?: return null
    // Every active interface must be a physical device listed under /sys/class/net.
    if (active.isEmpty() || active.any { it.isPointToPoint || it.isVirtual || !Files.exists(Path.of("/sys/class/net", it.name, "device")) }) return null
    val route = DesktopNetwork.read()
    // Only route sources 1 or 3 qualify, and the route's interface must be active and support
    // multicast.
    if (route.source !in setOf(1, 3) ||
        active.none { it.name == route.interfaceName && it.supportsMulticast() }
    ) return null
    return "${route.interfaceName}:${route.address}/${route.prefix}:${route.gateway}"
}
