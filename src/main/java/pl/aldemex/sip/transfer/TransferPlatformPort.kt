/*
 * Entry points that pass platform inventory, facts and callbacks in, each returning a Boolean to
 * its caller.
 */
package pl.aldemex.sip.transfer

interface TransferPlatformPort {
    fun onInventory(inventory: PlatformInventory): Boolean
    fun onFact(fact: PlatformFact, delivery: PlatformDelivery): Boolean
    fun onCallback(callback: PlatformCallback): Boolean
    fun onCallbackFact(fact: PlatformCallbackFact, delivery: PlatformDelivery): Boolean
}
