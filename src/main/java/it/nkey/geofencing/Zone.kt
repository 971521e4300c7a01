/*
 * Immutable zone with a centre point and a radius that toString prints in metres.
 */
package it.nkey.geofencing

data class Zone(
    val id: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Int
) {
    override fun toString(): String = "$name ($latitude, $longitude, ${radius}m)"
}
