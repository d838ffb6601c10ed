/*
 * Two transitions; GeofenceEvent writes them by name and restores them with valueOf.
 */
package br.com.jalvolor.flit.core.event

enum class GeofenceType {
    ENTER, EXIT
}
