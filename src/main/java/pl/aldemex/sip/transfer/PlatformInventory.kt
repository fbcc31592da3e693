/*
 * Holds a snapshot list of platform resources; the input is copied, then wrapped read-only.
 */
package pl.aldemex.sip.transfer

import java.util.Collections

class PlatformInventory(resources: List<PlatformResource>) {
    val resources: List<PlatformResource> = Collections.unmodifiableList(resources.toList())
    override fun toString(): String = "PlatformInventory(resources=${resources.size})"
}
