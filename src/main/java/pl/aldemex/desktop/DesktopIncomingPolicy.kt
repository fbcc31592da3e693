/*
 * Groups the incoming-call settings: do-not-disturb, caller blocking rules, and a second-call
 * policy that defaults to BUSY.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.product.ProductCallBlocking
import pl.aldemex.sip.product.SecondCallPolicy

data class DesktopIncomingPolicy(
    val doNotDisturb: Boolean = false,
    val blocking: ProductCallBlocking = ProductCallBlocking(),
    val secondPolicy: SecondCallPolicy = SecondCallPolicy.BUSY,
)
