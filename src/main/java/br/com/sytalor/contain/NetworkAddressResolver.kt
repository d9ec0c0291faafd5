/*
 * Lists this device's IPv4 addresses on active, non-loopback interfaces and skips loopback and
 * link-local addresses. Any lookup error yields an empty list.
 */
package br.com.sytalor.contain

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

internal object NetworkAddressResolver {
    fun localIpv4Addresses(): List<String> {
        return runCatching {
            (NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList())
                .filter { networkInterface ->
                    networkInterface.isUp && !networkInterface.isLoopback
                }
                .flatMap { networkInterface ->
                    Collections.list(networkInterface.inetAddresses)
                }
                .filterIsInstance<Inet4Address>()
                .filterNot { address ->
                    address.isLoopbackAddress || address.isLinkLocalAddress
                }
                .sortedByDescending { address ->
                    address.isSiteLocalAddress
                }
                .map { address ->
                    address.hostAddress.orEmpty()
                }
                .filter(String::isNotBlank)
                .distinct()
        }.getOrDefault(emptyList())
    }

    /**
     * Returns null when no address qualifies.
     */
    fun preferredLocalIpv4Address(): String? {
        return localIpv4Addresses().firstOrNull()
    }
}
