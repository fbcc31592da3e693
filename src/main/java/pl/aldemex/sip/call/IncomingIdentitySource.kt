package pl.aldemex.sip.call

/** The header an incoming caller identity was taken from; NONE when none was usable. */
enum class IncomingIdentitySource { NONE, FROM, PAI, RPID }
